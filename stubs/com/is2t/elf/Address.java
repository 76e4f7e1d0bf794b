// Stand-in for the ELF library's addresses.
package com.is2t.elf;

import com.is2t.elf.math.NumericValue;

/** An address in the target memory. */
public class Address extends NumericValue {

	public Address(long value) {
		super(value);
	}

	public Address plus(int offset) {
		return new Address(value + offset);
	}

	public Address minus(int offset) {
		return new Address(value - offset);
	}

	public NumericValue difference(Address other) {
		return new NumericValue(value - other.value);
	}

	public boolean isGreaterOrEqual(Address other) {
		return value >= other.value;
	}

	public boolean isLessThan(Address other) {
		return value < other.value;
	}

	public boolean isLessOrEqual(Address other) {
		return value <= other.value;
	}
}
