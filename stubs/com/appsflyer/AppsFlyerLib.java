/*
 * Calls are only recorded in memory and nothing is sent, unlike the AppsFlyer SDK, which reports
 * installs and events to AppsFlyer's servers.
 */
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK (an analytics service, not rebuilt): records init, the ids it is
 * given, tracking and each event with its values.
 */
public class AppsFlyerLib {
	private static final AppsFlyerLib sInstance = new AppsFlyerLib();
	private final List<String> mCalls = new ArrayList<String>();
	private final List<Map<String, Object>> mEventValues = new ArrayList<Map<String, Object>>();
	private String mDevKey;

	public static AppsFlyerLib getInstance() {
		return sInstance;
	}

	private synchronized void record(String call, Map<String, Object> values) {
		mCalls.add(call);
		mEventValues.add(values);
	}

	public void setAndroidIdData(String androidId) {
		record("androidId:" + androidId, null);
	}

	public void setImeiData(String imei) {
		record("imei:" + imei, null);
	}

	public void setCustomerUserId(String id) {
		record("customerUserId:" + id, null);
	}

	public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
		mDevKey = devKey;
		record("init:" + devKey, null);
		return this;
	}

	public void startTracking(Application application) {
		if (mDevKey == null) {
			throw new IllegalStateException("init must be called before startTracking");
		}
		record("startTracking", null);
	}

	public void sendDeepLinkData(Activity activity) {
		record("deepLink:" + activity.getIntent().getDataString(), null);
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		record("event:" + eventName, eventValues == null ? null : new HashMap<String, Object>(eventValues));
	}

	public synchronized List<String> getCalls() {
		return new ArrayList<String>(mCalls);
	}

	public synchronized Map<String, Object> getValues(int index) {
		return mEventValues.get(index);
	}
}
