/*
 * Bridges the game's plugin host to the Facebook SDK for login, profile lookup, friend lists, link
 * or photo sharing, and app-event logging. sendCommand admits one request at a time. It stores the
 * caller's code in curRequestCode and answers any new command with result 2 while that code is
 * non-negative. Each completion path posts 0 for success, 2 for cancel or 4 for error through
 * PluginUtils.onPluginResultAsync, then resets the code to -1. curRequestType decides what
 * doAfterRequest does once login succeeds: 2 fetches friends, 3 fetches the profile and then
 * shares, and anything else returns the profile JSON. callbackManager is created on the Create
 * event and must exist before login, sharing or onActivityResult, because SDK results are
 * delivered through it.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.lib.AlphaProgressDialog;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin {
	private static final String LOG_TAG = "SocialFacebook";
	private static final String TAG_FACEBOOK = "PluginFacebook";
	
	protected static boolean bDebug=false;
	
	private boolean m_loginInited = false;
	/**
	 * Cancelling the loading spinner ends the pending request as a cancel (2) and drops the
	 * spinner reference, so showLoading can build a fresh one.
	 */
	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
			curRequestCode = -1;
			mSpinner = null;
		}
	};
	private CallbackManager callbackManager;
	/**
	 * Activity request code registered for the share dialog; onActivityResult compares incoming
	 * results against it.
	 */
	private int lastRequestCode;
	/**
	 * -1 means idle; any value of 0 or more blocks new commands in sendCommand.
	 */
	private int curRequestCode = -1;
	private Activity mContext = null;
	private ProgressDialog mSpinner = null;
	/**
	 * Caches the whole profile JSON string, not only the id; logout, login cancel and login error
	 * clear it.
	 */
	private String lastUid = null;
	/**
	 * 0 is plain login, 2 is a friend-list fetch waiting for login, 3 is a share waiting for
	 * login.
	 */
	private int curRequestType = 0;
	/**
	 * Share data with "link", "picture" and "backLink" keys, filled by sendCommand and cleared
	 * when a share ends.
	 */
	private Bundle requestInfos = null;
	
	/**
	 * Share dialog mode from changeConfigs; null behaves like "web".
	 */
	private String defaultMode = null;

	public PluginFacebook() {
		mContext = PluginUtils.getInstance().getMainActivity();
	}
	
	public void setDebugMode(boolean isDebug) {
		bDebug = isDebug;
	}
	
	private void shareToFacebook(){
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				ShareContent shareContent = null;
				// No share is attempted when no share data is pending.
				if(requestInfos == null)
					return;
				
				// A link takes precedence; otherwise the "picture" value is read as a local file
				// path and decoded into a photo.
				if(requestInfos.getString("link") != null){
					 ShareLinkContent.Builder contentBuilder = new ShareLinkContent.Builder();
					 contentBuilder.setContentUrl(Uri.parse(requestInfos.getString("link")));
					 shareContent = contentBuilder.build();
				}else{
					Bitmap bitmap = BitmapFactory.decodeFile(requestInfos.getString("picture"));
					SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
					 SharePhotoContent.Builder contentBuilder = new SharePhotoContent.Builder();
					 contentBuilder.addPhoto(photo);
					 shareContent = contentBuilder.build();
				}
				ShareDialog shareDialog = new ShareDialog(mContext);
				
				// If the dialog cannot show this content and a backLink was supplied, a link share
				// replaces it; without a backLink the original content is still passed to show.
				if(!shareDialog.canShow(shareContent)){
					 if(requestInfos.getString("backLink") != null){
						 ShareLinkContent.Builder contentBuilder = new ShareLinkContent.Builder();
						 contentBuilder.setContentUrl(Uri.parse(requestInfos.getString("backLink")));
						 shareContent = contentBuilder.build();
					 }
				}
				// Obtains a request code from PluginUtils (passing 3001) and binds the share
				// callback to it so onActivityResult can route the result.
				lastRequestCode = PluginUtils.getInstance().registerRequestCode(PluginFacebook.this, 3001);
				
				shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

					@Override
					public void onSuccess(Sharer.Result result) {
						MoYuLog.i("onSuccess" + result.getPostId());
						PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
						curRequestCode = -1;
						curRequestType = 0;
						requestInfos = null;
					}

					@Override
					public void onCancel() {
						MoYuLog.i("onCancel");
						PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
						curRequestCode = -1;
						curRequestType = 0;
						requestInfos = null;
					}

					@Override
					public void onError(FacebookException e) {
						MoYuLog.e("onError" + e.toString(), e);
						PluginUtils.onPluginResultAsync(curRequestCode, 4, e.toString());
						curRequestCode = -1;
						curRequestType = 0;
						requestInfos = null;
					}
				}, lastRequestCode);
				// "auto" lets the SDK choose the mode; null or "web" forces WEB, "native" and
				// "feed" force those modes, and any other value leaves the dialog unshown.
				if("auto".equals(defaultMode)){
					shareDialog.show(shareContent);
				}else{
					if(defaultMode == null || "web".equals(defaultMode)){
						shareDialog.show(shareContent, ShareDialog.Mode.WEB);
					}else if("native".equals(defaultMode)){
						shareDialog.show(shareContent, ShareDialog.Mode.NATIVE);
					}else if("feed".equals(defaultMode)){
						shareDialog.show(shareContent, ShareDialog.Mode.FEED);
					}
				}
			}
		});
		
	}
	
	/**
	 * At most one spinner exists at a time; it is cancelable, and cancelling it goes through
	 * mCancelListener.
	 */
	private void showLoading() {
		if (mSpinner == null) {
			mSpinner = new AlphaProgressDialog(mContext);
			mSpinner.show();
			mSpinner.setOnCancelListener(mCancelListener);
			mSpinner.setCancelable(true);
		}
	}

	private void closeLoading() {
		if (mSpinner != null) {
			mSpinner.dismiss();
			mSpinner = null;
		}
	}
	/**
	 * Runs once a token with the needed permissions exists, either right after login succeeds or
	 * directly when the token already covers them.
	 */
	private void doAfterRequest() {
		if(curRequestType == 2){
			PluginFacebookGetFriends();
		}else if(curRequestType == 3){
			// Share path: the profile is fetched first, and shareToFacebook runs only if that
			// succeeds; curRequestCode stays set until the share callback ends it.
			showLoading();
			GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject object, GraphResponse response) {
					if (response.getError() != null) {
						PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
						curRequestCode = -1;
						curRequestType = 0;
						requestInfos = null;
					} else {
						// 登录成功
						lastUid = object.toString();
						shareToFacebook();
					}
					// The spinner closes after both branches.
					closeLoading();
				}
			});
			Bundle parameters = request.getParameters();
			// Both profile requests ask only for these four fields.
			parameters.putString("fields", "id,name,email,picture");
			request.executeAsync();
		}else{
			// 登录成功; a cached profile answers at once and ends the request.
			if(lastUid != null){
				PluginUtils.onPluginResultAsync(curRequestCode, 0, lastUid);
				curRequestCode = -1;
				return;
			}
			// No cached profile, so fetch it; success caches it in lastUid, and the code is reset
			// in either outcome.
			showLoading();
			GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject object, GraphResponse response) {
					if (response.getError() != null) {
						// 登录失败
						MoYuLog.i("loginToFacebook getError");
						PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
					} else {
						// 登录成功
						MoYuLog.i("loginToFacebook" + object.toString());
						lastUid = object.toString();
						
						PluginUtils.onPluginResultAsync(curRequestCode, 0, object.toString());
					}
					curRequestCode = -1;
					closeLoading();
				}
			});
			Bundle parameters = request.getParameters();
			parameters.putString("fields", "id,name,email,picture");
			request.executeAsync();
		}
	}

	private void loginToFacebook() {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				// gaming_profile is always requested; email is added except for shares (type 3),
				// so sharing asks for fewer permissions.
				List<String> permissions = new ArrayList<String>();
				permissions.add("gaming_profile");
				if(curRequestType != 3){
					permissions.add("email");
				}
				Set<String> permissionSet = Collections.unmodifiableSet(new HashSet<String>(permissions));
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				MoYuLog.i("loginToFacebook()");
				// LoginManager is a shared singleton, so the login callback is registered only
				// once per plugin instance; later logins reuse it.
				if(!m_loginInited){
					m_loginInited = true;
				    LoginManager.getInstance().registerCallback(callbackManager,
					        new FacebookCallback<LoginResult>() {
					            @Override
					            public void onSuccess(LoginResult loginResult) {
					            	doAfterRequest();
					            }

					            @Override
					            public void onCancel() {
					            	lastUid = null;
					            	PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
					            	curRequestCode = -1;
					            	curRequestType = 0;
					            	requestInfos = null;
					            }

					            @Override
					            public void onError(FacebookException exception) {
					            	MoYuLog.e(exception.toString(), exception);
									lastUid = null;
					            	PluginUtils.onPluginResultAsync(curRequestCode, 4, exception.toString());
					            	curRequestCode = -1;
					            	curRequestType = 0;
					            	requestInfos = null;
					            }
					        });
				}
				// If the current token already holds every wanted permission, the login dialog is
				// skipped.
				if (accessToken != null && accessToken.getPermissions().containsAll(permissionSet)) {
					// 已经登录
					doAfterRequest();
				} else {
					MoYuLog.i("logInWithReadPermissions(mContext, permissions)");
						LoginManager.getInstance().logInWithReadPermissions(mContext, permissionSet);
				}
			}
		});
	}
	
	/**
	 * Logout always reports success (0), even when no token exists.
	 */
	private void logoutFacebook(){
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				lastUid = null;
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				if (accessToken != null) {
					LoginManager.getInstance().logOut();
				}
				PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
	        	curRequestCode = -1;
			}
		});
	}


	@Override
	public String getPluginInfo() {
		
		return "Brief:Android Facebook Plugin; " + "PluginVersion:0.1; " + "SDK Version:"+FacebookSdk.getSdkVersion()+"; " + "Platform:Android; " + "Programmer:devteam";
	}

	@Override
	public void changeConfigs(JSONObject jsonCfg) {
		// A getString failure is only printed and leaves the previous mode in place.
		if (jsonCfg != null && jsonCfg.has("defaultMode")) {
			try {
				defaultMode = jsonCfg.getString("defaultMode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void sendCommand(int requestCode, int commandType, JSONObject paramJson) {
		// A second command while one is pending is rejected as a cancel (2) and does not disturb
		// the pending one.
		if (curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(requestCode, 2, null);
			return;
		}
		MoYuLog.i("PluginFacebook sendCommand ");
		curRequestCode = requestCode;

        String ctype;
        JSONObject params;
		// Event reports post success (0) after the try block, so they report 0 even when parsing
		// threw.
		if(commandType == 3){// event report
			try {
				ctype = paramJson.getString("ctype");
				params = paramJson.getJSONObject("params");
		           AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
				   Bundle parameter = new Bundle();
		        switch(ctype){
		        case "tutorial":
		            parameter.putString("fb_content_id", params.optString("gid"));
		            parameter.putString("fb_success",params.optString("finish"));
		            logger.logEvent("fb_mobile_tutorial_completion",parameter);
		            break;
		        case "baseachieved":
		        	parameter.putString("fb_level", params.optString("level"));
		        	logger.logEvent("fb_mobile_level_achieved",parameter);
		        	break;
		        case "prebuy":
		            parameter.putString("fb_content_id", params.optString("itemId"));
		            logger.logEvent("fb_mobile_initiated_checkout",parameter);
		            break;
		        case "overbuy":
		        	// getInt throws if "success" is missing, which skips both the purchase and the
		        	// payment-info events. With success 1, a purchase is logged first, and
		        	// add_payment_info is logged in every case that gets this far.
		        	int success = params.getInt("success");
		        	if(success == 1){
		        		parameter.putString("fb_content_id",params.optString("itemId"));
			        	logger.logPurchase(BigDecimal.valueOf(params.optDouble("price")), Currency.getInstance(params.optString("currency")), parameter);
		        	}
		            parameter.putInt("fb_success",params.optInt("success"));
		            logger.logEvent("fb_mobile_add_payment_info",parameter);
		            break;
		        // All four registration types share one event, with the method taken from "pf".
		        case "ggregistration":
		        case "fbregistration":
		        case "wcregistration":
		        case "c47registration":
		            parameter.putString("fb_registration_method", params.optString("pf"));
		            logger.logEvent("fb_mobile_complete_registration",parameter);
		            break;
		        default:
		        	
					// ctypes and fbTypes are parallel arrays, e.g. "login" becomes
					// "fb_custom_loginloading"; an unmatched ctype keeps its name and goes to
					// onEvent.
					String[] ctypes = {"register","login","userinfo","dayretention","onlinereward","dailypoints","goldnums"};
					String[] fbTypes = {"register","fb_custom_loginloading","fb_custom_active","dayretention","fb_custom_3onlinereward","fb_custom_350dailytask","Kgoldnumber"};
					int idx = StaticUtil.indexOfObject(ctypes, ctype);
					if(idx != -1){
						ctype = fbTypes[idx];
					}
					switch(idx){
					// "register" is mapped but sends nothing.
					case 0:
						break;
					case 3:
						statRetention(params);
						break;
					case 6:
						statGoldNums(params);
						break;
					default:
						onEvent(params, ctype);
					}
		        }
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
			curRequestCode = -1;
		} else if (commandType == 1) {// share
			
			// "url" becomes the link, "image" the picture path, and "backUrl" is kept only when an
			// image was given.
			Bundle parameters = new Bundle();
			try {
				if(paramJson.has("url")){
					parameters.putString("link", paramJson.getString("url"));
				}
				if(paramJson.has("image")){
					parameters.putString("picture", paramJson.getString("image"));
					if(paramJson.has("backUrl")){
						parameters.putString("backLink", paramJson.getString("backUrl"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Marks the request as a share and stashes its data, then starts login after a 500 ms
			// pause on a new thread; loginToFacebook itself moves the work to the UI thread.
			curRequestType = 3;
			requestInfos = parameters;
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					loginToFacebook();
					
				}
				
			}).start();
			
		}else if (commandType == 4) {// login, logout or friend list
			// Resets the type so a plain login returns the profile.
			curRequestType = 0;
			if(paramJson != null){
				try {
					// logout is checked before getFriends; an "rtype" key changes nothing, and any
					// other input falls through to login.
					if(paramJson.has("logout") && paramJson.getBoolean("logout")){
						MoYuLog.i("logoutFacebook()");
						logoutFacebook();
						return;
					} else if(paramJson.has("getFriends") && paramJson.getBoolean("getFriends")){
						MoYuLog.i("PluginFacebookGetFriends()");
						PluginFacebookGetFriends();
						return;
					} else if(paramJson.has("rtype")){
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			loginToFacebook();
		}
	}

	public void statGoldNums(JSONObject param){
		// For gold "10" the event name is "fb_custom_10Kgoldnumber".
		String eventname = String.format("%s%s%s", "fb_custom_",param.optString("gold"),"Kgoldnumber");
		onEvent(param, eventname);
	}
	
	public void statRetention(JSONObject param){
		// For day "3" the event name is "fb_custom_3dayretention".
		String eventname = String.format("%s%s%s", "fb_custom_",param.optString("day"),"dayretention");
		onEvent(param, eventname);
	}
	
	public void onEvent(JSONObject paramJson, String eventId){
		Bundle parameters = new Bundle();
		// Every value is converted to a string with optString before logging.
		for (Iterator<String> iter = paramJson.keys(); iter.hasNext();) {
        	   String keyname = iter.next();
        	   String keyvalue = paramJson.optString(keyname);
        	   parameters.putString(keyname,keyvalue);
		}
		AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
		logger.logEvent(eventId,parameters);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The callback manager must see the result first so SDK callbacks fire. Afterwards a
		// share-dialog result with no data is treated as a cancel, but only if a callback has not
		// already ended the request.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		if(requestCode == lastRequestCode){
			if(data == null && curRequestCode >= 0){
				PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
				curRequestCode = -1;
			}
			return;
		}
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle info) {
		switch (lifeCycle) {
		case Create:
			PluginFacebookInit();
			break;
		default:
			break;
		}
	}
	private void PluginFacebookInit(){
		MoYuLog.i("PluginFacebookInit()");
		// Must run on Create, before any login, share or onActivityResult call uses
		// callbackManager.
		callbackManager = CallbackManager.Factory.create();
	}
	private void PluginFacebookGetFriends() {
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Without a token, the type is set to 2 and login starts; doAfterRequest then calls this
		// method again once logged in.
		if (accessToken != null) {
			GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
				@Override
				public void onCompleted(JSONArray array, GraphResponse response) {
					// On error code 4 is posted; the pending state is cleared either way.
					if (response.getError() != null) {
						MoYuLog.i("PluginFacebookGetFriends getError");
						PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
					} else {
						MoYuLog.i("PluginFacebookGetFriends success" + array.toString());
						PluginUtils.onPluginResultAsync(curRequestCode, 0, array.toString());
					}
					curRequestType = 0;
					curRequestCode = -1;
				}
			});
			Bundle parameters = request.getParameters();
			// Only id, name and picture are requested for each friend.
			parameters.putString("fields", "id,name,picture");
			request.executeAsync();

		} else {
			curRequestType = 2;
			loginToFacebook();
		}
	}

	@Override
	public int getPluginFunc() {

		return 26;
	}
}
