package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): what a sign-in asks for.
 */
public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);
	final boolean requestEmail;

	private GoogleSignInOptions(boolean requestEmail) {
		this.requestEmail = requestEmail;
	}

	public static final class Builder {
		private boolean mRequestEmail;

		public Builder(GoogleSignInOptions options) {
			mRequestEmail = options.requestEmail;
		}

		public Builder requestEmail() {
			mRequestEmail = true;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(mRequestEmail);
		}
	}
}
