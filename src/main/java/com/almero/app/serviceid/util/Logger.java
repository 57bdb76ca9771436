/*
 * Sends Android info and error logs only while one static flag, off by default, is set, and
 * prefixes each message so this app's output can be filtered.
 */
package com.almero.app.serviceid.util;

import android.util.Log;

public class Logger {
	public static boolean enabled = false;
	private static String TAG_PREFIX = "[VEGAID] ";	
	public static void info(String tag, String msg) {
		if (enabled) {
			Log.i(tag, TAG_PREFIX + msg);
		}
	}

	public static void setEnabled(boolean enabled) {
		Logger.enabled = enabled;
	}

	public static void error(String tag, String msg) {
		if (enabled) {
			Log.e(tag, TAG_PREFIX + msg);
		}
	}	
}
