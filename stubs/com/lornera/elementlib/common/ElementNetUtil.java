// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session cookie ("name=value"), kept under SP_MAIN_COOKIE in the app's one preferences file
 * "wuliubao" (the same file as the app's light DB). ServerDataManager sends it as "Cookie".
 */
public class ElementNetUtil {

	public static final String PREFS_NAME = "wuliubao";
	public static final String SP_MAIN_COOKIE = "SP_MAIN_COOKIE";

	/** Stores the cookie; null or "" removes it (local logout). */
	public static void setCookie(Context context, String cookie) {
		if (context == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE).edit();
		if (cookie == null || cookie.length() == 0) {
			editor.remove(SP_MAIN_COOKIE);
		} else {
			editor.putString(SP_MAIN_COOKIE, cookie);
		}
		editor.commit();
	}

	/** The stored cookie, or null. */
	public static String getCookie(Context context) {
		if (context == null) {
			return null;
		}
		String cookie = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(
				SP_MAIN_COOKIE, null);
		return cookie == null || cookie.length() == 0 ? null : cookie;
	}
}
