// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.common;

import android.util.Log;

/**
 * Debug log with a global switch (islog).
 */
public class Logger {

	public static boolean islog = true;

	public static void I(String tag, String msg) {
		if (!islog) {
			return;
		}
		try {
			Log.i(tag == null ? "Logger" : tag, String.valueOf(msg));
		} catch (Throwable ignored) {
		}
	}
}
