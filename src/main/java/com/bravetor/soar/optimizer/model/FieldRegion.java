/*
 * Marks a member as an instance field: LayoutSection keeps it out of its method lists, and Loader
 * makes it a data block, not a code block.
 */
package com.bravetor.soar.optimizer.model;

import com.bravetor.soar.optimizer.model.type.FieldRef;
import com.is2t.elf.model.ElfSymbol;

/** An instance field of a class. */
public class FieldRegion extends MemoryRegion {

	public FieldRegion(FieldRef reference, ElfSymbol symbol) {
		super(reference, symbol);
	}

	@Override
	public boolean isStatic() {
		return false;
	}
}
