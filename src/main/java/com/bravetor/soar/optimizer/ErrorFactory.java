/*
 * Builds the exceptions that the optimizer reports, each with a message that names the path, value
 * or member concerned. File and value problems give an IllegalStateException, and a member whose
 * static-ness does not match gives an IllegalArgumentException.
 */
package com.bravetor.soar.optimizer;

import com.bravetor.soar.optimizer.model.type.MemberRef;

/** Creates the errors of the optimizer, each naming the file or value concerned. */
public class ErrorFactory {

	public RuntimeException cannotWrite(String path) {
		return new IllegalStateException("cannot write " + path); //$NON-NLS-1$
	}

	public RuntimeException fileNotFound(String path) {
		return new IllegalStateException("file not found: " + path); //$NON-NLS-1$
	}

	public RuntimeException missingValue(String name) {
		return new IllegalStateException("missing " + name); //$NON-NLS-1$
	}

	/**
	 * The member's toString supplies the name, so the message is that reference followed by "is
	 * static".
	 */
	public RuntimeException unexpectedStatic(MemberRef member) {
		return new IllegalArgumentException(member + " is static"); //$NON-NLS-1$
	}

	public RuntimeException expectedStatic(MemberRef member) {
		return new IllegalArgumentException(member + " is not static"); //$NON-NLS-1$
	}
}
