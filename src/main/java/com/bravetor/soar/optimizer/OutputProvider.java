/*
 * Separates the optimizer from the file system: inputs are read whole as byte arrays, outputs are
 * opened as streams by path, and getName gives the base for the output names.
 */
package com.bravetor.soar.optimizer;

import SOAR2O.lang.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;

/** Reads the input files of a run and opens its output files. */
public interface OutputProvider {

	OutputStream openOutput(String path) throws IOException;

	/** Returns the content of the named file, or {@code null} when it cannot be read. */
	@Nullable
	byte[] readInput(String name);

	/** Returns the name of the outputs, without directory or extension. */
	String getName();
}
