package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/**
 * Stand-in for Google Analytics (a Play services host API, not rebuilt): describes an exception
 * by its root cause's class, where it was thrown and the thread.
 */
public class StandardExceptionParser {

	/**
	 * Ignores the packages the real parser uses to pick a frame.
	 */
	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
		StackTraceElement[] trace = cause.getStackTrace();
		if (trace != null && trace.length > 0) {
			StackTraceElement e = trace[0];
			sb.append(" (@").append(e.getClassName()).append(':').append(e.getMethodName()).append(':')
					.append(e.getLineNumber()).append(')');
		}
		if (threadName != null) {
			sb.append(" {").append(threadName).append('}');
		}
		return sb.toString();
	}
}
