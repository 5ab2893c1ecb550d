package com.facebook.share.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): one photo.
 */
public final class SharePhoto {
	private final Bitmap mBitmap;

	private SharePhoto(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public static final class Builder {
		private Bitmap mBitmap;

		public Builder setBitmap(Bitmap bitmap) {
			mBitmap = bitmap;
			return this;
		}

		public SharePhoto build() {
			return new SharePhoto(mBitmap);
		}
	}
}
