package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): a link to share.
 */
public final class ShareLinkContent extends ShareContent {
	private final Uri mContentUrl;

	private ShareLinkContent(Uri contentUrl) {
		mContentUrl = contentUrl;
	}

	public static final class Builder {
		private Uri mContentUrl;

		public Builder setContentUrl(Uri contentUrl) {
			mContentUrl = contentUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(mContentUrl);
		}
	}
}
