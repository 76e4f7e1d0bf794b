/*
 * Uses the base builder unchanged, so every append is padded to the full alignment it requests,
 * where the compact builder caps it at 2 bytes.
 */
package com.bravetor.soar.optimizer.builder;

import com.bravetor.soar.optimizer.AbstractSoarGenerator;
import com.is2t.elf.model.ElfFile;

/** A builder that keeps each block at the alignment it asks for. */
public class StandardElfBuilder extends ElfBuilder {

	public StandardElfBuilder(AbstractSoarGenerator generator, ElfFile elf) {
		super(generator, elf);
	}
}
