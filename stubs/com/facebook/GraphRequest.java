package com.facebook;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API (a sign-in service, not rebuilt): "me" and "friends"
 * answer from the signed-in device account, off the main thread, with the callback on it; a
 * token whose account has left the device is refused. The friends are the JSON array in the
 * account's "friends" user data, empty by default.
 */
public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public interface GraphJSONArrayCallback {
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private static Context sContext;
	private final AccessToken mToken;
	private final GraphJSONObjectCallback mMeCallback;
	private final GraphJSONArrayCallback mFriendsCallback;
	private final Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback me, GraphJSONArrayCallback friends) {
		mToken = token;
		mMeCallback = me;
		mFriendsCallback = friends;
	}

	public static void setContext(Context context) {
		sContext = context.getApplicationContext();
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback, null);
	}

	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
		return new GraphRequest(accessToken, null, callback);
	}

	public Bundle getParameters() {
		return mParameters;
	}

	/**
	 * Unlike the SDK, which sends the request over the network to the Graph API, the answer here
	 * is built locally on a new thread from the device's AccountManager, and the callback is
	 * posted to the main looper.
	 */
	public void executeAsync() {
		new Thread(new Runnable() {
			public void run() {
				JSONObject me = null;
				JSONArray friends = null;
				FacebookRequestError error = null;
				try {
					if (mToken == null || mToken != AccessToken.getCurrentAccessToken()) {
						throw new FacebookException("An active access token must be used to query information about the current user.");
					}
					if (!Arrays.asList(AccountManager.get(sContext).getAccounts()).contains(mToken.getAccount())) {
						throw new FacebookException("Error validating access token: the account is no longer on this device.");
					}
					if (mMeCallback != null) {
						me = me();
					} else {
						String data = AccountManager.get(sContext).getUserData(mToken.getAccount(), "friends");
						friends = new JSONArray(data == null ? "[]" : data);
					}
				} catch (Exception e) {
					error = new FacebookRequestError(e.getMessage());
				}
				final JSONObject meAnswer = me;
				final JSONArray friendsAnswer = friends;
				final GraphResponse response = new GraphResponse(error);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (mMeCallback != null) {
							mMeCallback.onCompleted(meAnswer, response);
						} else {
							mFriendsCallback.onCompleted(friendsAnswer, response);
						}
					}
				});
			}
		}).start();
	}

	private JSONObject me() throws Exception {
		String name = mToken.getAccount().name;
		List<String> fields = Arrays.asList(mParameters.getString("fields", "id,name").split(","));
		JSONObject me = new JSONObject();
		me.put("id", mToken.getUserId());
		if (fields.contains("name")) {
			me.put("name", name.contains("@") ? name.substring(0, name.indexOf('@')) : name);
		}
		if (fields.contains("email") && mToken.getPermissions().contains("email")) {
			me.put("email", name);
		}
		if (fields.contains("picture")) {
			me.put("picture", new JSONObject().put("data", new JSONObject()
					.put("url", "https://graph.facebook.com/" + mToken.getUserId() + "/picture")));
		}
		return me;
	}
}
