package com.facebook;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt).
 */
public final class FacebookSdk {
	public static String getSdkVersion() {
		// A fixed text, unlike the SDK's version.
		return "stand-in";
	}
}
