package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): photos to share.
 */
public final class SharePhotoContent extends ShareContent {
	private final List<SharePhoto> mPhotos;

	private SharePhotoContent(List<SharePhoto> photos) {
		mPhotos = photos;
	}

	public static final class Builder {
		private final List<SharePhoto> mPhotos = new ArrayList<SharePhoto>();

		public Builder addPhoto(SharePhoto photo) {
			mPhotos.add(photo);
			return this;
		}

		public SharePhotoContent build() {
			return new SharePhotoContent(new ArrayList<SharePhoto>(mPhotos));
		}
	}
}
