/*
 * Pairs a symbol or relocation of the image with its offset and size, both relative to the start
 * of the block that holds it. element is public, and CodeElement writes the output size into it
 * when it is a symbol.
 */
package com.bravetor.soar.optimizer.model.block;

import com.is2t.elf.model.TableEntry;

/** A symbol or a relocation inside a code block. */
public class BlockEntry {

	public final TableEntry element;
	private final int offset;
	private final int size;

	public BlockEntry(TableEntry element, int offset, int size) {
		this.element = element;
		this.offset = offset;
		this.size = size;
	}

	/** Returns the offset of the entry in its block. */
	public int getOffset() {
		return offset;
	}

	public int getSize() {
		return size;
	}
}
