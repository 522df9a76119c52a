// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.common;

import android.util.Log;

/**
 * Error log. Callers often pass a response body or null as the tag, so the tag is used as a log
 * tag only when it looks like one; otherwise it goes into the message. Never throws.
 */
public class LogTool {

	private static final String DEFAULT_TAG = "LogTool";

	public static void e(String tag, Throwable e) {
		try {
			String logTag = DEFAULT_TAG;
			StringBuilder msg = new StringBuilder();
			if (tag != null && tag.length() > 0 && tag.length() <= 64 && tag.trim().equals(tag)
					&& tag.indexOf('\n') < 0) {
				logTag = tag;
			} else {
				msg.append(String.valueOf(tag)).append('\n');
			}
			msg.append(e == null ? "null" : Log.getStackTraceString(e));
			Log.e(logTag, msg.toString());
		} catch (Throwable ignored) {
			// logging must never reach the caller
		}
	}
}
