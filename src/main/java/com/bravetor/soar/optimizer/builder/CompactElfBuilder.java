/*
 * Caps every alignment request at 2 bytes, so blocks are packed tighter than they ask; for
 * example, a request for 16 pads only to an even offset.
 */
package com.bravetor.soar.optimizer.builder;

import com.bravetor.soar.optimizer.AbstractSoarGenerator;
import com.is2t.elf.model.ElfFile;

/** A builder that packs blocks at 2-byte alignment, all that Thumb code needs. */
public class CompactElfBuilder extends ElfBuilder {

	public CompactElfBuilder(AbstractSoarGenerator generator, ElfFile elf) {
		super(generator, elf);
	}

	@Override
	public void align(int alignment) {
		super.align(Math.min(alignment, 2));
	}
}
