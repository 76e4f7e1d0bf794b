/*
 * Interns byte arrays by content, so equal contents share one array and can be compared with ==.
 */
package com.bravetor.util;

/** Gives one canonical array for each content, so that names compare by identity. */
public interface ByteArrayPool {

	byte[] intern(byte[] bytes);

	/** Interns the bytes from {@code from} (inclusive) to {@code to} (exclusive). */
	byte[] intern(byte[] bytes, int from, int to);
}
