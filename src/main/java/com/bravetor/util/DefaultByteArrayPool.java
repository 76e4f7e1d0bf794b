/*
 * Keys a hash map on ByteBuffer wrappers, whose equals and hashCode follow the bytes, so the first
 * array seen with given contents becomes the canonical one.
 */
package com.bravetor.util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

/** A {@link ByteArrayPool} backed by a hash map. */
public class DefaultByteArrayPool implements ByteArrayPool {

	private final HashMap<ByteBuffer, byte[]> arrays = new HashMap<>();

	/** @param wordSize the target word size; the arrays of this pool do not depend on it. */
	public DefaultByteArrayPool(int wordSize) {
		// one pool serves any word size
	}

	@Override
	public byte[] intern(byte[] bytes) {
		// The array passed in backs its own key, so it must not change after interning, or its
		// entry can no longer be found.
		return arrays.computeIfAbsent(ByteBuffer.wrap(bytes), key -> bytes);
	}

	@Override
	public byte[] intern(byte[] bytes, int from, int to) {
		return intern(Arrays.copyOfRange(bytes, from, to));
	}
}
