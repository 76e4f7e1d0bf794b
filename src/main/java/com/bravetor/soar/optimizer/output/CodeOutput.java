/*
 * One text output of the build: getExtension names the file's suffix, and write puts the text into
 * the given writer.
 */
package com.bravetor.soar.optimizer.output;

import java.io.IOException;
import java.io.OutputStreamWriter;

/** A text file written next to the object file. */
public interface CodeOutput {

	/** Returns the extension of the file, with its dot. */
	String getExtension();

	void write(OutputStreamWriter writer) throws IOException;
}
