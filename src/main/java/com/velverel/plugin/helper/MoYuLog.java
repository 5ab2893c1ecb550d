package com.velverel.plugin.helper;

import android.util.Log;

/**
 * The plugins' log, under one tag.
 */
public class MoYuLog {
	/**
	 * Every plugin message uses this one tag, so filtering by it shows them all.
	 */
	private static final String TAG = "MoYuLog";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
