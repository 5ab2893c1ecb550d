package com.google.firebase.iid;

/**
 * Stand-in for Firebase Instance ID (a service, not rebuilt): no token is issued here, so the
 * token stays null.
 */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	public String getToken() {
		return null;
	}
}
