/*
 * Holds the fixed position and length of one laid-out range; through isCode, subclasses say
 * whether it holds a method's code (CodeBlock) or a field's data (DataBlock).
 */
package com.bravetor.soar.optimizer.model.block;

/** A range of the area that is laid out as one piece: the code of a method or the data of a field. */
public abstract class Block {

	private final int address;
	private final int size;

	protected Block(int address, int size) {
		this.address = address;
		this.size = size;
	}

	/** Returns the offset of the block in its section. */
	public int getAddress() {
		return address;
	}

	public int getSize() {
		return size;
	}

	public abstract boolean isCode();
}
