package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in (a sign-in service, not rebuilt). Its sign-in screen answers with
 * the device's Google account: the host that plays the device calls signInScreenResult for the
 * intent that getSignInIntent made.
 */
public class GoogleSignInClient {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	static final String EXTRA_ID = "googleSignInAccountId";
	static final String EXTRA_NAME = "googleSignInAccountName";

	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
	}

	public Intent getSignInIntent() {
		return new Intent(ACTION_SIGN_IN);
	}

	/**
	 * The sign-in screen's answer: the first Google account on the device, or none.
	 */
	public static Intent signInScreenResult(Context context) {
		Intent data = new Intent();
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length > 0) {
			String name = accounts[0].name;
			data.putExtra(EXTRA_ID, String.valueOf(name.hashCode() & 0x7fffffffL));
			data.putExtra(EXTRA_NAME, name.contains("@") ? name.substring(0, name.indexOf('@')) : name);
		}
		return data;
	}

	/**
	 * Completes without effect; the real client signs the account out.
	 */
	public Task<Void> signOut() {
		return Task.forResult(null);
	}

	public Task<Void> revokeAccess() {
		return Task.forResult(null);
	}
}
