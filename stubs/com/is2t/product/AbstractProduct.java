// Stand-in for the product framework: a product with its context, error handler and log level.
package com.is2t.product;

import com.is2t.product.error.ErrorHandler;

import SOAR2O.lang.annotation.Nullable;

/** A product that generates its output from a context. */
public abstract class AbstractProduct {

	protected final ErrorHandler errorHandler = new ErrorHandler();

	@Nullable
	private ProductContext context;

	/** Log levels that are printed, as a mask; the start sets it. */
	private int logLevel;

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public ProductContext getContext() {
		ProductContext context = this.context;
		if (context == null) {
			context = this.context = createContext();
		}
		return context;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public boolean isLogEnabled(int levelMask, boolean withStackTrace) {
		return (levelMask & logLevel) != 0;
	}

	protected abstract ProductContext createContext();

	public abstract void generate();

	public abstract int getMinVersion();

	public abstract int getMaxVersion();
}
