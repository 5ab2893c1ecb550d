package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics (a Play services host API, not rebuilt): keeps the values set on
 * it and records each hit it sends, merged with them.
 */
public class Tracker {
	private final Map<String, String> mValues = new HashMap<String, String>();
	private final List<Map<String, String>> mSentHits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		mValues.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		mValues.put(key, value);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		set("&ate", enabled ? "1" : "0");
	}

	public void enableAutoActivityTracking(boolean enabled) {
		set("&aat", enabled ? "1" : "0");
	}

	/**
	 * Keeps each hit in memory; the real tracker dispatches it instead.
	 */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mValues);
		hit.putAll(params);
		mSentHits.add(hit);
	}

	public synchronized List<Map<String, String>> getSentHits() {
		return new ArrayList<Map<String, String>>(mSentHits);
	}
}
