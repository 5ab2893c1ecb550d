package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt).
 */
public class LoginResult {
	/**
	 * Has no getters, unlike the SDK's LoginResult.
	 */
	private final AccessToken mAccessToken;

	public LoginResult(AccessToken accessToken) {
		mAccessToken = accessToken;
	}
}
