package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging (a service, not rebuilt): keeps the auto-init flag.
 */
public class FirebaseMessaging {
	private static final FirebaseMessaging sInstance = new FirebaseMessaging();
	private boolean mAutoInitEnabled;

	public static FirebaseMessaging getInstance() {
		return sInstance;
	}

	public void setAutoInitEnabled(boolean enable) {
		mAutoInitEnabled = enable;
	}
}
