package com.tendcloud.tenddata;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TalkingData game analytics SDK (an analytics service, not rebuilt): records
 * init, sessions and each event with its values; the other TDGA classes record through it.
 */
public class TalkingDataGA {
	private static final List<String> sCalls = new ArrayList<String>();
	private static final List<Map<String, Object>> sValues = new ArrayList<Map<String, Object>>();

	static void record(String call, Map<String, Object> values) {
		synchronized (sCalls) {
			sCalls.add(call);
			sValues.add(values);
		}
	}

	public static void init(Context context, String appId, String channelId) {
		record("init:" + appId + ":" + channelId, null);
	}

	public static void onResume(Context context) {
		record("onResume", null);
	}

	public static void onPause(Context context) {
		record("onPause", null);
	}

	public static void onEvent(String eventId, Map<String, Object> eventData) {
		record("event:" + eventId, eventData == null ? null : new HashMap<String, Object>(eventData));
	}

	public static List<String> getCalls() {
		synchronized (sCalls) {
			return new ArrayList<String>(sCalls);
		}
	}

	public static Map<String, Object> getValues(int index) {
		synchronized (sCalls) {
			return sValues.get(index);
		}
	}
}
