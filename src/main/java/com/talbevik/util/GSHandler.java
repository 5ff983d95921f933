/*
 * getInstance returns one static instance. init must run before any crash, because
 * uncaughtException reads mContext for its log line.
 */
package com.talbevik.util;

import android.content.Context;

/**
 * Logs an uncaught exception, then passes it to the handler that was set before.
 */
public class GSHandler implements Thread.UncaughtExceptionHandler {
	private static final GSHandler instance = new GSHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static GSHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// Skips the swap when this handler is already installed, so a repeated init does not save
		// it as its own fallback and loop on a crash.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		android.util.Log.e("GSHandler", mContext.getPackageName() + " crashed in " + thread.getName(), ex);
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}
