// Stand-in for the utility library's byte reader.
package com.is2t.util;

/** Reads numbers from byte arrays. */
public class ByteReader {

	/** Reads an unsigned number of {@code size} bytes at {@code offset}. */
	public static long readLong(byte[] bytes, int offset, int size, boolean littleEndian) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			int b = bytes[offset + (littleEndian ? size - 1 - i : i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}
}
