package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the stand-in answers its
 * callbacks directly, so no activity result is claimed.
 */
public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// Always false, while the SDK's manager claims its own results.
					return false;
				}
			};
		}
	}
}
