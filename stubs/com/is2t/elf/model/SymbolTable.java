// Stand-in for the ELF library: the symbols or relocations of a section, by offset.
package com.is2t.elf.model;

/** A table of entries ordered by offset. */
public class SymbolTable {

	public TableEntry[] entries;

	public SymbolTable(TableEntry[] entries) {
		this.entries = entries;
	}
}
