/*
 * Wraps an ElfSymbol so that maps and sets treat two symbols as the same key only when they are
 * one object, whatever their names or values. hashCode uses the identity hash so that it agrees
 * with equals.
 */
package com.bravetor.soar.optimizer.support;

import com.is2t.elf.model.ElfSymbol;

import SOAR2O.lang.annotation.Nullable;

/** A map key that compares symbols by identity. */
public class SymbolKey {

	private final ElfSymbol symbol;

	public SymbolKey(ElfSymbol symbol) {
		this.symbol = symbol;
	}

	public ElfSymbol getSymbol() {
		return symbol;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		return obj instanceof SymbolKey && ((SymbolKey) obj).symbol == symbol;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(symbol);
	}
}
