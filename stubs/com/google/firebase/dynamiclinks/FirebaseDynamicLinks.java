package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Dynamic Links (a service, not rebuilt): the deep link is the `link` query
 * parameter of the launch intent's data; without one there is no data.
 */
public class FirebaseDynamicLinks {
	private static final FirebaseDynamicLinks sInstance = new FirebaseDynamicLinks();

	public static FirebaseDynamicLinks getInstance() {
		return sInstance;
	}

	public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
		Uri data = intent == null ? null : intent.getData();
		String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
		return Task.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
	}
}
