/*
 * Logs through android.util.Log under the single tag VividRuntime. Several methods are aliases
 * that write at the same level.
 */
package com.norratro.utils.android;

import android.util.Log;

/**
 * アプリのログ出力です。
 */
public final class Logger2 {
	private static final String TAG = "VividRuntime";

	/**
	 * log and debug both write at debug level, and trace and verbose both write at verbose level.
	 */
	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void trace(String msg) {
		Log.v(TAG, msg);
	}

	public static void verbose(String msg) {
		Log.v(TAG, msg);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void debug(Throwable t) {
		// The Throwable overloads log an empty message together with the stack trace.
		Log.d(TAG, "", t);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void info(Throwable t) {
		Log.i(TAG, "", t);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	/**
	 * Same as warn, just as logError matches error.
	 */
	public static void logWarning(String msg) {
		Log.w(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void error(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void logError(String msg) {
		Log.e(TAG, msg);
	}

	public static void logError(Throwable t) {
		Log.e(TAG, "", t);
	}

	public static void logError(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}
