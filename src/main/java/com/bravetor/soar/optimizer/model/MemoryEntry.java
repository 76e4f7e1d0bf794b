/*
 * A virtual method, which Loader builds from a virtual-signature symbol and LayoutSection lists
 * among a class's entries. After Loader.process it may carry the ELF type of the relocation found
 * at the start of its code; otherwise relocation stays null.
 */
package com.bravetor.soar.optimizer.model;

import com.bravetor.soar.optimizer.model.type.MethodRef;
import com.is2t.elf.model.ElfSymbol;

import SOAR2O.lang.annotation.Nullable;

/** A virtual method of a class. */
public class MemoryEntry extends MemoryRegion {

	/** The relocation at the first code word of the method. */
	public static class Relocation {
		private final int kind;

		public Relocation(int kind) {
			this.kind = kind;
		}

		/** Returns the ELF type of the relocation. */
		public int getKind() {
			return kind;
		}
	}

	@Nullable
	public Relocation relocation;

	public MemoryEntry(MethodRef reference, ElfSymbol symbol) {
		super(reference, symbol);
	}

	@Override
	public boolean isStatic() {
		return false;
	}

	@Nullable
	public Relocation getRelocation() {
		return relocation;
	}
}
