/*
 * Maps a descriptor byte to its position in CODES: 'I' sits at 10, which PrimitiveType.of turns
 * into INT, and a byte not in CODES gives -1.
 */
package com.bravetor.soar.util;

/** The type codes of the descriptor characters. */
public class TypeTags {

	/** Descriptor characters by code: 'L' (object) is 3, the primitive types run from 4 to 11. */
	private static final String CODES = "?V[LZCFDBSIJ"; //$NON-NLS-1$

	/** Returns the code of a descriptor character, -1 for an unknown one. */
	public static byte fromDescriptor(byte descriptor) {
		return (byte) CODES.indexOf(descriptor);
	}
}
