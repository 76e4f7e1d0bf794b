/*
 * Holds a class path as one byte array per part and gives it value semantics. equals and hashCode
 * go through deepEquals and deepHashCode, so two names with equal parts match even when they are
 * different arrays.
 */
package com.bravetor.soar.optimizer.model.type;

import SOAR2O.lang.annotation.Nullable;

import java.util.Arrays;

/** A class name, as the parts of its path. */
public class ClassName implements ParameterType, TypeSignature {

	private final byte[][] parts;

	public ClassName(byte[][] parts) {
		this.parts = parts;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		return obj instanceof ClassName && Arrays.deepEquals(parts, ((ClassName) obj).parts);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(parts);
	}

	@Override
	public String toString() {
		StringBuilder name = new StringBuilder();
		for (byte[] part : parts) {
			// Adds a '/' before every part but the first: parts java, lang and String give
			// java/lang/String.
			name.append(name.length() == 0 ? "" : "/").append(new String(part)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return name.toString();
	}
}
