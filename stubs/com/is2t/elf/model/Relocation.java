// Stand-in for the ELF library's relocation.
package com.is2t.elf.model;

/** A relocation: ELF type, symbol and addend (0 for REL). */
public class Relocation extends TableEntry {

	public final int type;
	public ElfSymbol symbol;
	public final int addend;

	public Relocation(int offset, int type, ElfSymbol symbol, int addend) {
		this.offset = offset;
		this.type = type;
		this.symbol = symbol;
		this.addend = addend;
	}
}
