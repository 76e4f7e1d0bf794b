/*
 * compute resolves, for every method, the method whose code a call reaches. It records that pair
 * in targets for getTarget and PostProcessor, and sets the method's link target to that method's
 * code block. It then removes every code block that no method reaches, while data blocks stay. The
 * map lives until release, so getTarget works only between compute and release.
 */
package com.bravetor.soar.optimizer.linker;

import com.bravetor.soar.optimizer.AbstractSoarGenerator;
import com.bravetor.soar.optimizer.model.MemoryLayout;
import com.bravetor.soar.optimizer.model.MemoryRegion;
import com.bravetor.soar.optimizer.model.block.CodeBlock;
import com.bravetor.soar.optimizer.session.LinkContext;
import com.bravetor.util.ObjectMap;

import java.util.IdentityHashMap;

/** Links each method to the code that a call to it runs, and drops the code that nothing runs. */
public class Layout {

	private final AbstractSoarGenerator generator;
	/** The method whose code each method runs, while the link lasts. */
	private final ObjectMap<MemoryRegion, MemoryRegion> targets = new ObjectMap<>();

	public Layout(AbstractSoarGenerator generator) {
		this.generator = generator;
	}

	public void compute(LinkContext linkerSession) {
		MemoryLayout state = linkerSession.getState();
		IdentityHashMap<CodeBlock, Boolean> run = new IdentityHashMap<>();
		for (MemoryRegion method : state.getMethods()) {
			MemoryRegion target = generator.resolveCall(state, method);
			targets.put(method, target);
			CodeBlock block = target.block;
			method.getLink().target = block;
			if (block != null) {
				run.put(block, Boolean.TRUE);
			}
		}
		// Blocks are compared by identity, so a code block is kept only if it is the very block
		// some target owns.
		state.getBlocks().removeIf(block -> block.isCode() && !run.containsKey(block));
	}

	/** Returns the method whose code the given method runs, as {@code resolveCall} found it. */
	public MemoryRegion getTarget(MemoryRegion method) {
		MemoryRegion target = targets.get(method);
		assert target != null;
		return target;
	}

	public void release() {
		targets.clear();
	}
}
