/*
 * Gives callers across the package static logging calls; every argument, including strings
 * concatenated just to pass in, is discarded.
 */
package com.fentedex.netmaster.utils;

// Logging is disabled; all methods are no-ops.
public class LogUtils {

	public static void d(String header, String msg) {
	}

	public static void e(String header, String msg) {
	}

	public static void js(Object msg) {
	}

	public static void debug(String header, String msg) {
	}

	public static void error(String header, String msg) {
	}

	public static void print(String msg) {
	}
}
