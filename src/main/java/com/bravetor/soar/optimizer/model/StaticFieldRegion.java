/*
 * Marks a field region as static; it adds no state of its own, only the override that makes
 * isStatic return true.
 */
package com.bravetor.soar.optimizer.model;

import com.bravetor.soar.optimizer.model.type.FieldRef;
import com.is2t.elf.model.ElfSymbol;

/** A static field of a class. */
public class StaticFieldRegion extends FieldRegion {

	public StaticFieldRegion(FieldRef reference, ElfSymbol symbol) {
		super(reference, symbol);
	}

	@Override
	public boolean isStatic() {
		return true;
	}
}
