/*
 * Holds the paths and flags of a run as public fields set before generation starts.
 * SoarOptimizer.run fills the image name, output directory and the source, map and post-process
 * flags from the command line. Every other field keeps its default of an empty string or false.
 */
package com.bravetor.soar.optimizer;

import com.is2t.product.ProductContext;

import SOAR2O.lang.annotation.Nullable;

/** The settings of an optimizer run. */
public class OptimizerContext extends ProductContext {

	/** The image to optimize. */
	@Nullable
	public String sharedObjectFilename;
	/** The directory of the outputs, ending with a separator, or empty for the current one. */
	public String outputDirectory = ""; //$NON-NLS-1$
	/** Appended to the name of each output, before its extension. */
	public String outputSuffix = ""; //$NON-NLS-1$
	/** Whether the C header is written. */
	public boolean codeGenerated;
	public boolean recording;
	public boolean emitting;
	public boolean stripSymbols;
	/** Whether the .map file is written. */
	public boolean mapGenerated;
	/** Whether relocations are pointed at the code that runs. */
	public boolean postProcessed;

	/** @param generator the generator that the settings are for */
	public OptimizerContext(AbstractSoarGenerator generator) {
		// the settings are filled in by the start
	}

	/**
	 * Returns the postProcessed field as set on the context, which is false unless someone sets
	 * it.
	 */
	public boolean isPostProcessEnabled() {
		return postProcessed;
	}
}
