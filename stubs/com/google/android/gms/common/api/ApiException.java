package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (a host, not rebuilt): a failed call with its status code.
 */
public class ApiException extends Exception {
	private final int mStatusCode;

	public ApiException(int statusCode, String message) {
		super(statusCode + ": " + message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
