/*
 * Reads, writes and clears string values in the private shared-preferences file named
 * configuration. With a null key, getString returns null and putString returns false without
 * touching storage. commit's result is not checked, so putString reports only whether the key was
 * non-null.
 */
package com.almero.app.serviceid.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

	public static String getString(Context context, String key) {
		String value = null;

		if (key != null) {
			SharedPreferences pref = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
			value = pref.getString(key, null);
		}

		return value;
	}

	public static void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	public static boolean putString(Context context, String key, String value) {
		boolean ret = false;

		if (key != null) {
			SharedPreferences pref = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			editor.putString(key, value);
			editor.commit();

			ret = true;
		}

		return ret;
	}
}
