/*
 * Pairs the memory layout being linked with the builder that receives it, and passes the builder's
 * open, end and release on through begin, end and dispose. The test creates one with a null
 * builder, and on such a context those three calls throw NullPointerException.
 */
package com.bravetor.soar.optimizer.session;

import com.bravetor.soar.optimizer.builder.ElfBuilder;
import com.bravetor.soar.optimizer.model.MemoryLayout;

/** One link of a memory layout into a builder. */
public class LinkContext {

	private final MemoryLayout state;
	private final ElfBuilder builder;

	public LinkContext(MemoryLayout state, ElfBuilder builder) {
		this.state = state;
		this.builder = builder;
	}

	public MemoryLayout getState() {
		return state;
	}

	public ElfBuilder getBuilder() {
		return builder;
	}

	/** Opens the builder on the area's section. */
	public void begin() {
		builder.open();
	}

	/** Ends the writes: the built bytes become the section's data. */
	public void end() {
		builder.end();
	}

	/** Releases what only the link needed. */
	public void dispose() {
		builder.release();
	}
}
