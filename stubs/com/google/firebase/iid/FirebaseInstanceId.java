package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID (a service, not rebuilt): issues a token made for this
 * install, kept for the app's life.
 */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
	private final String mToken = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	public String getToken() {
		return mToken;
	}
}
