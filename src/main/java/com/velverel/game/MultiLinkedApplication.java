package com.velverel.game;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.wolfgame.empire.R;

public class MultiLinkedApplication extends Application {
	private Tracker mTracker;

	/**
	 * The tracker is made on first use and kept for the life of the process.
	 */
	public synchronized Tracker getDefaultTracker() {
		// Synchronized so that two threads asking at the same time still share one tracker.
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
		}
		return mTracker;
	}
}
