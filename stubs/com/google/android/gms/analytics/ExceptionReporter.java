package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (a Play services host API, not rebuilt): sends an uncaught
 * exception as a fatal exception hit, then passes it on to the handler it wraps.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker mTracker;
	private final Thread.UncaughtExceptionHandler mOriginalHandler;
	private final StandardExceptionParser mParser;

	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
		mTracker = tracker;
		mOriginalHandler = originalHandler;
		mParser = new StandardExceptionParser(context, null);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		mTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(mParser.getDescription(t != null ? t.getName() : null, e)).setFatal(true).build());
		if (mOriginalHandler != null) {
			mOriginalHandler.uncaughtException(t, e);
		}
	}
}
