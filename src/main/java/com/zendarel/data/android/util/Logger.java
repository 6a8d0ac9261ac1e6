/*
 * Writes messages to the Android log under a tag, by default AppData, and drops those below a
 * static minimum level.
 */
package com.zendarel.data.android.util;

import android.util.Log;

/**
 * log object
 */
public class Logger {

	/** log level **/
	private static int logLevel = Log.VERBOSE;

	public static void setLogLevel(int logLevel) {
		Logger.logLevel = logLevel;
	}

	public static void verbose(String msg) {
		verbose("AppData", msg);
	}

	public static void verbose(String tag, String msg) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(tag, msg);
		}
	}

	public static void debug(String msg) {
		if (isLoggable(Log.DEBUG)) {
			Log.d("AppData", msg);
		}
	}

	public static void error(String msg) {
		error("AppData", msg);
	}

	public static void error(String tag, String msg) {
		if (isLoggable(Log.ERROR)) {
			Log.e(tag, msg);
		}
	}

	/**
	 * check the log level
	 * 
	 * @param level level
	 * @return if true output log
	 */
	private static boolean isLoggable(int level) {
		// Android levels rise from VERBOSE (2) to ERROR (6); with the level set to DEBUG, verbose
		// output is dropped while debug and error pass.
		return logLevel <= level;
	}
}
