// Stand-in for the product framework's error handler: prints each error and records the failure.
package com.is2t.product.error;

/** Collects the errors of a run; any error fails it. */
public class ErrorHandler {

	private boolean failed;

	public void fail(Throwable error) {
		report(error);
	}

	public void report(Throwable error) {
		System.err.println("error: " + error.getMessage()); //$NON-NLS-1$
		failed = true;
	}

	public void report(String source, Throwable error) {
		System.err.println(source + ": error: " + error.getMessage()); //$NON-NLS-1$
		failed = true;
	}

	public boolean hasFailed() {
		return failed;
	}
}
