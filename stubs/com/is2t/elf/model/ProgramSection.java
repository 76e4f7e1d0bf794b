// Stand-in for the ELF library: a section with bytes and its relocations.
package com.is2t.elf.model;

import com.is2t.elf.Address;
import com.is2t.elf.Section;

import SOAR2O.lang.annotation.Nullable;

/** A section holding data, with its relocation table when it has one. */
public class ProgramSection extends Section {

	public byte[] data;
	@Nullable
	public SymbolTable rela;
	/** Whether the relocations were read from RELA (with addends) rather than REL. */
	public boolean withAddends;

	public ProgramSection(byte[] name, int type, int flags, Address address, byte[] data, int alignment) {
		super(name, type, flags, address, data.length, alignment);
		this.data = data;
	}

	@Override
	public int getSize() {
		return data.length;
	}
}
