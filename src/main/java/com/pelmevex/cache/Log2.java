/*
 * Static wrappers over android.util.Log, where several names share one level. debug and logDebug
 * go to d, info and i go to i, warn and logWarning go to w, and logError, error, severe and
 * logException go to e.
 */
package com.pelmevex.cache;

import android.util.Log;

/**
 * Static logging for the ad SDK over android.util.Log. Calls without a tag log under "pelmevex".
 */
public class Log2 {

	private static final String TAG = "pelmevex";

	private Log2() {
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void logDebug(String msg) {
		Log.d(TAG, msg);
	}

	public static void verbose(String msg) {
		Log.v(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static void logWarning(String msg) {
		Log.w(TAG, msg);
	}

	public static void logError(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * The tagged overloads use the caller's tag instead of the fixed one, and every log(...)
	 * variant logs at info level even when given a Throwable.
	 */
	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void log(String msg, Throwable t) {
		Log.i(TAG, msg, t);
	}

	public static void error(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void severe(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void logException(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void log(String tag, String msg, Throwable t) {
		Log.i(tag, msg, t);
	}

	public static void warn(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}
}
