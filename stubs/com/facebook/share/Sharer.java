package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt).
 */
public interface Sharer {
	final class Result {
		private final String mPostId;

		public Result(String postId) {
			mPostId = postId;
		}

		public String getPostId() {
			return mPostId;
		}
	}
}
