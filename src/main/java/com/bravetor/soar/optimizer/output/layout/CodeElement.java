/*
 * Collects what is needed to copy one method's block into the output: the code node, given through
 * setEntryPoint, and the block's entries with their output sizes, given through addEntry. build
 * then appends the code node and writes each recorded size into its symbol. setEntryPoint must run
 * before build, which asserts that the code node is present and covers the whole block.
 */
package com.bravetor.soar.optimizer.output.layout;

import com.bravetor.soar.optimizer.builder.ElfBuilder;
import com.bravetor.soar.optimizer.model.block.BlockEntry;
import com.bravetor.soar.optimizer.model.block.CodeBlock;
import com.bravetor.soar.optimizer.session.MethodLayoutInfo;
import com.is2t.elf.model.ElfSymbol;

import SOAR2O.lang.annotation.Nullable;

import java.util.ArrayList;

/** The header and code of a method, laid out with the sizes its layout info gives its entries. */
public class CodeElement implements LayoutElement {

	private final CodeBlock block;
	private final MethodLayoutInfo info;
	@Nullable
	private LayoutNode code;
	private final ArrayList<BlockEntry> entries = new ArrayList<>();
	private final ArrayList<Integer> sizes = new ArrayList<>();

	public CodeElement(CodeBlock block, MethodLayoutInfo info) {
		this.block = block;
		this.info = info;
	}

	/** Sets the node of the code, whose entry point is the method symbol. */
	public void setEntryPoint(int entryPoint, LayoutNode code) {
		// The entry point equals the header size, units times 16: one unit gives 16.
		assert entryPoint == block.getMethod().getOffset().getUnitCount() << 4;
		this.code = code;
	}

	/** Adds an entry of the block with the size it takes in the output. */
	public void addEntry(BlockEntry entry, int size, LayoutNode node) {
		// The node is only checked against the entry's size; only the entry and its output size
		// are kept.
		assert node.getSize() == entry.getSize();
		entries.add(entry);
		sizes.add(size);
	}

	@Override
	public void build(ElfBuilder builder) {
		LayoutNode code = this.code;
		assert code != null && code.getSize() == info.getSize();
		code.attach(builder);
		for (int i = 0; i < entries.size(); i++) {
			// Relocation entries are skipped; only symbols carry a size.
			if (entries.get(i).element instanceof ElfSymbol) {
				((ElfSymbol) entries.get(i).element).size = sizes.get(i);
			}
		}
	}
}
