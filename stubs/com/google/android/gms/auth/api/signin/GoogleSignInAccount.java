package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): the signed-in account.
 */
public class GoogleSignInAccount {
	private final String mId;
	private final String mDisplayName;

	GoogleSignInAccount(String id, String displayName) {
		mId = id;
		mDisplayName = displayName;
	}

	public String getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
