/*
 * Passes debug and info messages to Android's Log only while the static enabled flag, false by
 * default, is set.
 */
package com.fentedex.ad.cache;

import android.util.Log;

public class AdLog {

	private static boolean enabled = false;
	
	public static void d(String tag, String msg) {
		if (enabled)
			Log.d(tag, msg);
	}
	
	public static void i(String tag, String msg) {
		if (enabled)
			Log.i(tag, msg);
	}
}
