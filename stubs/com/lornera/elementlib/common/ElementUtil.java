// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.common;

import android.content.Context;

import java.util.regex.Pattern;

public class ElementUtil {

	/** Mainland mobile number: 11 digits starting with 13-19. */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	/** The app's versionCode, or 0 if it cannot be read. */
	@SuppressWarnings("deprecation")
	public static int getCurrentVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			LogTool.e("ElementUtil", e);
			return 0;
		}
	}
}
