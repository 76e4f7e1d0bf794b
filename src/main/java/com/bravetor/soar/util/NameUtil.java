/*
 * A growable byte buffer with a chainable append, plus toName, which reads each byte as one
 * ISO-8859-1 character so that no byte is lost or replaced.
 */
package com.bravetor.soar.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Converts names between bytes and strings; an instance is a buffer that builds a name. */
public class NameUtil extends ByteArrayOutputStream {

	/** Returns the name that the bytes of a symbol spell. */
	public static String toName(byte[] name) {
		return new String(name, StandardCharsets.ISO_8859_1);
	}

	public NameUtil append(byte b) {
		write(b);
		return this;
	}
}
