package com.velverel.lib;

import android.app.Activity;
import android.content.Intent;

/**
 * Holds the activity that would host an image pick. Nothing starts a pick yet, so results are
 * not claimed.
 */
public class ImagePicker {
	private static final ImagePicker sInstance = new ImagePicker();
	private Activity mActivity;

	public static ImagePicker getInstance() {
		return sInstance;
	}

	/**
	 * Only the latest activity is kept; a later init replaces it.
	 */
	public void init(Activity activity) {
		mActivity = activity;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
