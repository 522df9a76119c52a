// Stand-in for Umeng's com.umeng.analytics.MobclickAgent: page statistics are not collected here (no-ops).
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/**
	 * Does nothing in this stub, unlike Umeng, whose onResume and onPause record sessions for its
	 * statistics.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
