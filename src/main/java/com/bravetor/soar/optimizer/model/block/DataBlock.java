/*
 * A block with no owner and no entries, whose isCode is always false.
 */
package com.bravetor.soar.optimizer.model.block;

/** The bytes of a field in the area. */
public class DataBlock extends Block {

	public DataBlock(int address, int size) {
		super(address, size);
	}

	@Override
	public boolean isCode() {
		return false;
	}
}
