package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Analytics (an analytics service, not rebuilt): records each logged event
 * with its parameters, and the user properties.
 */
public class FirebaseAnalytics {
	private static FirebaseAnalytics sInstance;
	private final List<String> mEvents = new ArrayList<String>();
	private final List<Bundle> mParams = new ArrayList<Bundle>();
	private final Map<String, String> mUserProperties = new HashMap<String, String>();

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}

	/**
	 * Events stay in memory; the real SDK uploads them and can't list them.
	 */
	public synchronized void logEvent(String name, Bundle params) {
		mEvents.add(name);
		mParams.add(params == null ? new Bundle() : new Bundle(params));
	}

	public synchronized void setUserProperty(String name, String value) {
		mUserProperties.put(name, value);
	}

	public synchronized List<String> getLoggedEvents() {
		return new ArrayList<String>(mEvents);
	}

	public synchronized Bundle getLoggedParams(int index) {
		return mParams.get(index);
	}

	public synchronized String getUserProperty(String name) {
		return mUserProperties.get(name);
	}

	public synchronized Map<String, String> getUserProperties() {
		return new TreeMap<String, String>(mUserProperties);
	}
}
