/*
 * Keeps one shared handler that logs any uncaught exception with the thread's name and then passes
 * it to the default handler that init recorded. Until init has recorded one, the exception is only
 * logged.
 */
package com.lornera.wuliubao.common;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception and hands it on to the handler that was the default before init.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = MyCrashHandler.class.getSimpleName();
	private static final MyCrashHandler INSTANCE = new MyCrashHandler();

	private Thread.UncaughtExceptionHandler defaultHandler;

	private MyCrashHandler() {
	}

	public static MyCrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skips recording itself, so a repeated init after this instance has become the default
		// cannot make uncaughtException forward to itself without end.
		if (current != this) {
			defaultHandler = current;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
