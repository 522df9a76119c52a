// Stand-in for JPush's cn.jpush.android.api.JPushInterface: no push service here. deliver hands this app a push
// as the service would, unless push is stopped (kept in the app's preferences); setAlias answers success (0); other calls are no-ops.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static volatile String alias;

	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Empty here; in the JPush SDK, init starts its push service.
	 */
	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void resumePush(Context context) {
		state(context).edit().putBoolean("stopped", false).commit();
	}

	/**
	 * Here this is only a flag in the "jpush" preferences, read by deliver; the JPush SDK stops
	 * its push service.
	 */
	public static void stopPush(Context context) {
		state(context).edit().putBoolean("stopped", true).commit();
	}

	private static SharedPreferences state(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	/**
	 * A push for this app arrives: unless push is stopped, broadcasts action (ACTION_MESSAGE_RECEIVED or
	 * ACTION_NOTIFICATION_RECEIVED), category the package, with the push's extras (JSON) as EXTRA_EXTRA, to
	 * the app's receivers.
	 */
	public static void deliver(Context context, String action, String extras) {
		if (state(context).getBoolean("stopped", false))
			return;
		String app = context.getPackageName();
		context.sendBroadcast(new Intent(action).addCategory(app).setPackage(app).putExtra(EXTRA_EXTRA, extras));
	}

	/** Remembers the alias and answers the callback with 0 (success) on the main thread, after this call returns. */
	public static void setAlias(Context context, final String newAlias, final TagAliasCallback callback) {
		alias = newAlias;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(0, newAlias, null);
				}
			});
		}
	}

	/** The alias last given to setAlias (null if none). */
	public static String getAlias() {
		return alias;
	}
}
