package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

/**
 * Stand-in for the Facebook SDK's share dialog (a sign-in service, not rebuilt): link and photo
 * content can be shown, and showing it shares it as the signed-in account, in any mode.
 */
public class ShareDialog {
	public enum Mode {
		AUTOMATIC, NATIVE, WEB, FEED
	}

	private static int sPosts;
	private FacebookCallback<Sharer.Result> mCallback;

	public ShareDialog(Activity activity) {
	}

	public boolean canShow(ShareContent content) {
		return content instanceof ShareLinkContent || content instanceof SharePhotoContent;
	}

	/**
	 * callbackManager and requestCode are ignored, and show answers the callback itself, unlike
	 * the SDK, which reports through CallbackManager.onActivityResult.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback,
			int requestCode) {
		mCallback = callback;
	}

	public void show(ShareContent content) {
		show(content, Mode.AUTOMATIC);
	}

	public void show(final ShareContent content, Mode mode) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mCallback == null) {
					return;
				}
				AccessToken token = AccessToken.getCurrentAccessToken();
				if (token == null) {
					mCallback.onError(new FacebookException("Not signed in"));
				} else if (!canShow(content)) {
					mCallback.onError(new FacebookException("Content cannot be shared"));
				} else {
					mCallback.onSuccess(new Sharer.Result(token.getUserId() + "_" + (++sPosts)));
				}
			}
		});
	}
}
