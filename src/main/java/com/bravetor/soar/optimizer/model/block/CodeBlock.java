/*
 * Ties a method's code range to the MemoryRegion that owns it and to the entries found inside it.
 * isCode is always true, which lets block lists that mix code and field data tell the two apart.
 */
package com.bravetor.soar.optimizer.model.block;

import com.bravetor.soar.optimizer.model.MemoryRegion;

/** The header and code of a method, with the symbols and relocations inside. */
public class CodeBlock extends Block {

	private final MemoryRegion method;
	private final BlockEntry[] entries;

	public CodeBlock(MemoryRegion method, int address, int size, BlockEntry[] entries) {
		super(address, size);
		this.method = method;
		this.entries = entries;
	}

	@Override
	public boolean isCode() {
		return true;
	}

	public MemoryRegion getMethod() {
		return method;
	}

	public BlockEntry[] getEntries() {
		return entries;
	}
}
