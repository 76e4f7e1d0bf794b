// Stand-in for the ELF library: an ELF32 little-endian object in memory.
package com.is2t.elf.model;

import com.is2t.elf.Section;

import java.util.ArrayList;

/** An ELF file: header values, sections and symbols. */
public class ElfFile {

	public int type;
	public int machine;
	public int flags;
	public final ArrayList<Section> sections = new ArrayList<>();
	public final ArrayList<ElfSymbol> symbols = new ArrayList<>();
}
