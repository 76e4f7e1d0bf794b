// Stand-in for the ELF library: a position that a builder keeps for itself.
package com.is2t.elf.model;

import com.is2t.elf.Section;

/** A local position in a section, with a size. */
public class Label extends ElfSymbol {

	public Label(byte[] name, Section section, int offset, int size) {
		super(name, section, offset, size, (byte) 0);
	}
}
