package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt).
 */
public class LoginResult {
	private final AccessToken mAccessToken;

	public LoginResult(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	public Set<String> getRecentlyGrantedPermissions() {
		return mAccessToken.getPermissions();
	}
}
