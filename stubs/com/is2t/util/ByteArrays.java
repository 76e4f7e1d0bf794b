// Stand-in for the utility library's byte array helpers.
package com.is2t.util;

/** Searches in byte arrays. */
public class ByteArrays {

	/** Returns the index of the first {@code value} at or after {@code from}, or -1. */
	public static int indexOf(byte[] bytes, int from, byte value) {
		for (int i = from; i < bytes.length; i++) {
			if (bytes[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
