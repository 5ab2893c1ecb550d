package com.facebook;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt).
 */
public class GraphResponse {
	/**
	 * Keeps only the error, with no getJSONObject as in the SDK.
	 */
	private final FacebookRequestError mError;

	GraphResponse(FacebookRequestError error) {
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}
}
