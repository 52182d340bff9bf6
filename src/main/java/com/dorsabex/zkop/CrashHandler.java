/*
 * Logs every uncaught exception under its tag and then passes it on to the handler that was the
 * default before init, so the usual crash behaviour still follows.
 */
package com.dorsabex.zkop;

import android.content.Context;
import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	static String TAG = "ZKOPCrashHandler";
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		// The service may be created again in the same process: install only once.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			// The previous default is kept so the chain goes on; when there was none it stays null
			// and the exception is only logged.
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
