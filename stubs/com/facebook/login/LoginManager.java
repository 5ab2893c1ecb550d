package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's login (a sign-in service, not rebuilt): signs the device's first
 * account in with the asked permissions, keeping those it had, and tells the registered callback
 * on the main thread.
 */
public class LoginManager {
	private static final LoginManager sInstance = new LoginManager();
	private FacebookCallback<LoginResult> mCallback;

	public static LoginManager getInstance() {
		return sInstance;
	}

	/**
	 * The callbackManager argument is ignored and the callback is kept directly, unlike the SDK,
	 * where the login result comes back through CallbackManager.onActivityResult.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public void logInWithReadPermissions(final Activity activity, final Collection<String> permissions) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Account[] accounts = AccountManager.get(activity).getAccounts();
				if (accounts.length == 0) {
					if (mCallback != null) {
						mCallback.onError(new FacebookException("No account on this device"));
					}
					return;
				}
				Set<String> granted = new HashSet<String>(permissions);
				AccessToken current = AccessToken.getCurrentAccessToken();
				if (current != null && current.getAccount().equals(accounts[0])) {
					granted.addAll(current.getPermissions());
				}
				AccessToken token = new AccessToken(accounts[0], granted);
				AccessToken.setCurrentAccessToken(token);
				GraphRequest.setContext(activity);
				if (mCallback != null) {
					mCallback.onSuccess(new LoginResult(token));
				}
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
