/*
 * Maps type codes 4 to 11 onto the constants by position, code minus 4: 4 is BOOLEAN and 10 is
 * INT. Any other code throws ArrayIndexOutOfBoundsException.
 */
package com.bravetor.soar.optimizer.model.type;

/** The primitive types, in the order of their type codes (4 to 11). */
public enum PrimitiveType implements ParameterType {
	BOOLEAN, CHAR, FLOAT, DOUBLE, BYTE, SHORT, INT, LONG;

	/** Returns the primitive type of a type code of {@code TypeTags}. */
	public static PrimitiveType of(byte code) {
		return values()[code - 4];
	}
}
