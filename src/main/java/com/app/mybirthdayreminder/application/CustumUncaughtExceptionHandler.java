package com.app.mybirthdayreminder.application;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default before.
 */
public class CustumUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	public CustumUncaughtExceptionHandler(Context context) {
		previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("tag", "Uncaught exception in " + thread.getName(), ex);
		if (previous != null)
			previous.uncaughtException(thread, ex);
	}
}
