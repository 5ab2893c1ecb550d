package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Stand-in for Firebase Dynamic Links (a service, not rebuilt): the deep link that opened the app.
 */
public class PendingDynamicLinkData {
	private final Uri mLink;

	PendingDynamicLinkData(Uri link) {
		mLink = link;
	}

	public Uri getLink() {
		return mLink;
	}
}
