/*
 * Copies one field's bytes into the output by attaching its node. The block is only checked
 * against the node's size and is not kept.
 */
package com.bravetor.soar.optimizer.output.layout;

import com.bravetor.soar.optimizer.builder.ElfBuilder;
import com.bravetor.soar.optimizer.model.block.DataBlock;

/** The data of a field, laid out as it is. */
public class DataElement implements LayoutElement {

	private final LayoutNode node;

	/** @param block the data block that the node covers */
	public DataElement(DataBlock block, LayoutNode node) {
		assert block.getSize() == node.getSize();
		this.node = node;
	}

	@Override
	public void build(ElfBuilder builder) {
		node.attach(builder);
	}
}
