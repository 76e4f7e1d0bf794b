/*
 * Reads from a method's own block the sizes its CodeElement lays out with: the whole block, the
 * entry point past the header, and each entry's size, which stays as it is in the image.
 */
package com.bravetor.soar.optimizer.session;

import com.bravetor.soar.optimizer.model.MemoryRegion;
import com.bravetor.soar.optimizer.model.block.BlockEntry;
import com.bravetor.soar.optimizer.model.block.CodeBlock;

/** The sizes with which a method's block is laid out. */
public class MethodLayoutInfo {

	private final CodeBlock block;
	private final int entryPoint;

	public MethodLayoutInfo(LinkContext linkerSession, MemoryRegion method) {
		CodeBlock block = method.block;
		// The method must have code, and its block must still be in the layout's block list; the
		// session is used only for this check.
		assert block != null && linkerSession.getState().getBlocks().contains(block);
		this.block = block;
		// Header units times 16: a method with a one-unit header starts 16 bytes into its block.
		this.entryPoint = method.getOffset().getUnitCount() << 4;
	}

	/** Returns the size of the block: the header and the code. */
	public int getSize() {
		return block.getSize();
	}

	/** Returns the offset of the method symbol in the block, after its header. */
	public int getEntryPoint() {
		return entryPoint;
	}

	/** Returns the size of an entry in the output: the same as in the image. */
	public int getEntrySize(BlockEntry entry) {
		return entry.getSize();
	}
}
