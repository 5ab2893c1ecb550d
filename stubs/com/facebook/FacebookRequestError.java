package com.facebook;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt).
 */
public final class FacebookRequestError {
	private final String mMessage;

	FacebookRequestError(String message) {
		mMessage = message;
	}

	public String toString() {
		return "{FacebookRequestError: " + mMessage + "}";
	}
}
