// Stand-in for the ELF library: an entry of a symbol or relocation table.
package com.is2t.elf.model;

/** A table entry at an offset in its section. */
public abstract class TableEntry {

	public int offset;
}
