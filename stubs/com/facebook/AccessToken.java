package com.facebook;

import android.accounts.Account;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the device's account, signed in
 * with the permissions it was granted.
 */
public final class AccessToken {
	private static AccessToken sCurrent;
	private final Account mAccount;
	private final Set<String> mPermissions;

	public AccessToken(Account account, Set<String> permissions) {
		mAccount = account;
		mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static synchronized void setCurrentAccessToken(AccessToken token) {
		sCurrent = token;
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}

	public Account getAccount() {
		return mAccount;
	}

	public String getUserId() {
		// Derived from the account name, not issued by Facebook.
		return String.valueOf(mAccount.name.hashCode() & 0x7fffffffL);
	}
}
