// Stand-in for the ELF library's numbers: a long value compared by value and printed in hex.
package com.is2t.elf.math;

import SOAR2O.lang.annotation.Nullable;

/** A number read from or written to an ELF file. */
public class NumericValue {

	protected final long value;

	public NumericValue(long value) {
		this.value = value;
	}

	public int intValue() {
		return (int) value;
	}

	public boolean isEqualTo(NumericValue other) {
		return value == other.value;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		return obj instanceof NumericValue && ((NumericValue) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return "0x" + Long.toHexString(value); //$NON-NLS-1$
	}
}
