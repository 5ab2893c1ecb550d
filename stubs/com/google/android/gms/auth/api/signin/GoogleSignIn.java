package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in (a sign-in service, not rebuilt).
 */
public class GoogleSignIn {
	/** Status code of a sign-in that ended without an account. */
	public static final int SIGN_IN_FAILED = 12500;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		if (data == null || !data.hasExtra(GoogleSignInClient.EXTRA_ID)) {
			return Task.forException(new ApiException(SIGN_IN_FAILED, "no account in the sign-in answer"));
		}
		return Task.forResult(new GoogleSignInAccount(data.getStringExtra(GoogleSignInClient.EXTRA_ID),
				data.getStringExtra(GoogleSignInClient.EXTRA_NAME)));
	}
}
