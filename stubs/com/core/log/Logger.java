// Stand-in for the logging library's logger interface.
package com.core.log;

import SOAR2O.lang.annotation.Nullable;

/** Receives log messages for a level mask. */
public interface Logger {

	void log(int levelMask, @Nullable String str, boolean withStackTrace);

	default void log(int levelMask, String str) {
		log(levelMask, str, false);
	}
}
