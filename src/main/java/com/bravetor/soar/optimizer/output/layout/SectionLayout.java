/*
 * Holds the bytes taken out of a section, together with the symbols and relocations over them.
 * bytes[0] sits at section offset offset, which LayoutNode subtracts to find the node an entry
 * lies in. As the root model it starts at 0 and is its own section layout.
 */
package com.bravetor.soar.optimizer.output.layout;

import com.is2t.elf.model.TableEntry;

/** The bytes of the area taken out of its section, with the symbols and relocations inside. */
public class SectionLayout implements LayoutModel {

	public final byte[] bytes;
	/** The symbols, at their offsets in the section. */
	public final TableEntry[] symbols;
	/** The relocations, at their offsets in the section. */
	public final TableEntry[] relocations;
	/** The offset in the section where the bytes were taken from. */
	public final int offset;

	public SectionLayout(byte[] bytes, TableEntry[] symbols, TableEntry[] relocations, int offset) {
		this.bytes = bytes;
		this.symbols = symbols;
		this.relocations = relocations;
		this.offset = offset;
	}

	@Override
	public int getStart() {
		return 0;
	}

	@Override
	public SectionLayout getSectionLayout() {
		return this;
	}
}
