/*
 * Connects game commands to the WeChat open SDK for sharing, login and payment, and reports each
 * outcome through PluginUtils.onPluginResultAsync with a numeric status. sendCommand accepts one
 * request at a time and keeps its code in curRequestCode, where -1 means idle; the paths that
 * finish a request report the result and set it back to -1. Share, auth and pay requests go to the
 * SDK on the UI thread, and WeChat's answer arrives in onResp. onResp either finishes the request
 * or, after a successful auth, swaps the returned code for user data at loginUrl on a background
 * thread. pluginWeiXinInit, run on Create, must come before any request, since every send path
 * uses api and registerFlag.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.velverel.plugin.helper.MoYuLog;
import com.velverel.plugin.weiXinUtil.Util;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wolfgame.empire.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWechat implements InterfacePlugin, IWXAPIEventHandler {
	private static final String REFRESH_TOKEN = "refresh_token";
	/**
	 * Sent as the "func" form field of the order request in getDataForServer.
	 */
	private static final String PayFunc = "wechat";
	private static final String TAG_WEI_XIN = PluginWechat.class.getSimpleName();

	/**
	 * Volatile because it is read and written from the UI thread, worker threads and SDK
	 * callbacks.
	 */
	private volatile int curRequestCode = -1;
	/**
	 * Field initializers run when the plugin is constructed, so PluginUtils must already hold the
	 * main activity, and appId is read from its resources at the same time.
	 */
	private Activity mContext = PluginUtils.getInstance().getMainActivity();
	/**
	 * Both share paths send to this timeline scene, and nothing in the class changes it.
	 */
	private int mTargetScene = SendMessageToWX.Req.WXSceneTimeline;

	private String appId = mContext.getResources().getString(R.string.wei_xin_app_id);

	private IWXAPI api;
	private JSONObject shareParams;
	/**
	 * True from a successful auth send until the login exchange ends, so that Resume does not
	 * cancel while WeChat or the login server is still working.
	 */
	private volatile Boolean isLogin = false;
	/**
	 * True while a sent share awaits onResp, which also stops Resume from cancelling it.
	 */
	private Boolean isShare = false;
	private String generateUrl = null;
	private String loginUrl = null;
	private int clientId;
	/**
	 * Stays false until registerApp succeeds, and judgeSupport rejects every share, login and pay
	 * while it is false.
	 */
	private Boolean registerFlag = false;
	private boolean firstRefresh = false;

	@Override
	public int getPluginFunc() {
		return 18;
	}

	@Override
	public String getPluginInfo() {
		return "PluginWechat";
	}
	@Override
	public void setDebugMode(boolean isDebugMode) {
	}
	
	@Override
	public void changeConfigs(JSONObject configs){
		MoYuLog.i(configs + "");
		// Only keys present in configs are overwritten, so a partial config keeps the values set
		// earlier.
		if (configs.has("generateUrl")){
			generateUrl = configs.optString("generateUrl");
		}
		if (configs.has("clientId")){
			clientId = configs.optInt("clientId");
		}
		if (configs.has("loginUrl")){
			loginUrl = configs.optString("loginUrl");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void sendCommand(int requestCode, int command, JSONObject params) {
		MoYuLog.i("params:" + params + requestCode);
		// If there is no response yet, skip the new request
		if (curRequestCode >= 0) {
			// The busy reply uses the new requestCode with status 2 and leaves the pending request
			// untouched.
			PluginUtils.onPluginResultAsync(requestCode, 2, null);
			return;
		}
		curRequestCode = requestCode;
		
		// Command 1 shares, 4 logs in and 0 fetches and pays an order. A share with both "url" and
		// "text" wins over an "image" share.
		if (command == 1) {
			MoYuLog.i("share" + params);
			shareParams = params;
			if (params.has("url") && params.has("text")) {
				shareUrl(params);
			} else if (params.has("image")) {
				new Thread() { // 不卡顿
					@Override
					public void run() {
						try {
							// The worker waits 300 ms and then reads the shareParams field set
							// just above.
							Thread.sleep(300);
							shareImage(shareParams);
						} catch (InterruptedException e) {
						}
					}
				}.start();
			} else {
				onError("JSON Error");
			}
		} else if(command == 4){
			// A logout request is answered here and sends no login request.
			if (params != null)
				try {
					if (params.has("logout") && params.getBoolean("logout")) {
						PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
						curRequestCode = -1;
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			// Auth is requested when params is null, when "logout" is absent or false, or when
			// reading it throws.
			sendOAuthRequest();
		} else if(command == 0){
			getDataForServer(params);
		}
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle event, Bundle bundle) {
		switch (event) {
		case Create:
			pluginWeiXinInit(mContext);
			break;
		case Resume:
			MoYuLog.i("onResume" + curRequestCode);
			// If there is no response, cancel login/share
			if (curRequestCode >= 0 && !isLogin && !isShare) {
				PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
				curRequestCode = -1;
			}
			break;
		default:
			break;
		}
	}

	public Boolean pluginWeiXinInit(Activity activity) {
		// The SDK is created with signature checking on, and the registerApp result decides
		// registerFlag.
		api = WXAPIFactory.createWXAPI(activity, appId, true);
		registerFlag = api.registerApp(appId);
		MoYuLog.i(registerFlag.toString());
		return registerFlag;
	}

	public Boolean handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
		// The SDK sends a matching intent to eventHandler's onReq or onResp, so api must already
		// exist.
		Boolean result = api.handleIntent(intent, eventHandler);
		MoYuLog.i(result.toString());
		return result;
	}

	/**
	 * 分享图片到微信
	 * 
	 */
	private void shareImage(JSONObject params) {
		// judgeSupport has already reported and reset the request when it returns false.
		if (!judgeSupport())
			return;
		try {
				Bitmap bmp = Util.getSDCardImg(params.getString("image"));
				WXImageObject imgObj = new WXImageObject(bmp);
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
	
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = msg;
				req.scene = mTargetScene;
				
				// sendReq runs on the UI thread. A failed send reports status 4 at once, while a
				// successful one sets isShare so Resume waits for onResp.
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean result = api.sendReq(req);
						if (result == false) {
							PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
							curRequestCode = -1;
							MoYuLog.i("share failed");
						} else {
							isShare = true;
						}
						MoYuLog.i(result + "");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				curRequestCode = -1;
			}
	}

	/**
	 * 分享链接到微信
	 * 
	 */
	private void shareUrl(JSONObject params) {
		try {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = params.getString("url");
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title =  params.getString("text");
			// optString yields an empty string rather than null when "image" is missing, so the
			// bundled logo asset is used whenever no bitmap is loaded.
			String thumbImgPath = params.optString("image");
			Bitmap thumbBmp = null;
			if(thumbImgPath != null){
				thumbBmp = Util.getSDCardImg(thumbImgPath);
			}
			if(thumbBmp == null){
				thumbBmp = getImageFromAssetsFile("res/creator/PlistFiles/Common_02/icon_logo_weixin.png");
			}
			if(thumbBmp != null){
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			}
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = mTargetScene;
			
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean result = api.sendReq(req);
					if (result == false) {
						onError(null);
						MoYuLog.i("share url failed");
					}
					// isShare follows the send result, and a failed send has already been reported
					// by onError.
					isShare = result;
					MoYuLog.i(result + "");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			onError("JSON Error");
		}
	}
	
	/**
	 * Returns null when the asset cannot be opened or decoded, and the share then goes out without
	 * a thumbnail.
	 */
	private Bitmap getImageFromAssetsFile(String fileName) { 
	    Bitmap image = null; 
	    AssetManager am = mContext.getResources().getAssets();
	    try { 
	        InputStream is = am.open(fileName); 
	        image = BitmapFactory.decodeStream(is); 
	        is.close(); 
	    } catch (IOException e) { 
	        e.printStackTrace(); 
	    }
	     return image; 

	} 

	/**
	 * 请求认证
	 * 
	 */
	private void sendOAuthRequest() {
		if (!judgeSupport())
			return;
		
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "koa";
		// isLogin takes the send result, so a successful send keeps Resume from cancelling the
		// login.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean result = api.sendReq(req);
				if (result == false) {
					onError(null);
				}
				isLogin = result;
				MoYuLog.i(result+""+curRequestCode);
			}
		});
	}
	
	/**
	 * POSTs the order fields to generateUrl on a new thread, parses the reply as JSON and then
	 * hands it to pay on the UI thread.
	 */
	private void getDataForServer(JSONObject params) {
		if (!judgeSupport())
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String product,uid,sid,plat,ext,lan;
				HttpPost httpPost;
				try {
					// All six keys are required. A missing one throws JSONException and is
					// reported as "JSON format error".
					product = params.getString("product");
					uid = params.getString("uid");
					sid = params.getString("sid");
					plat = params.getString("plat");
					ext = params.getString("ext");
					lan = params.getString("lan");
					httpPost = new HttpPost(generateUrl);
					try {
						List<NameValuePair> data = new ArrayList<NameValuePair>();
						data.add(new BasicNameValuePair("clientId", String.valueOf(clientId)));
						data.add(new BasicNameValuePair("func", PayFunc));
						data.add(new BasicNameValuePair("product", product));
						data.add(new BasicNameValuePair("uid", uid));
						data.add(new BasicNameValuePair("sid", sid));
						data.add(new BasicNameValuePair("plat", plat));
						data.add(new BasicNameValuePair("lan", lan));
						data.add(new BasicNameValuePair("ext", ext));
						httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						onError("{\"reason\":\"Http Param error\"}");
						return;
					}
						
					DefaultHttpClient httpClient = new DefaultHttpClient();
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						// BasicResponseHandler returns the body and throws on a status of 300 or
						// more. That failure, network errors and a body that is not JSON all end
						// in "Http Request error".
						final String orderInfo = httpClient.execute(httpPost, responseHandler);
						final JSONObject orderParams = new JSONObject(orderInfo);
						
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MoYuLog.i("orderInfo" + orderInfo);
								pay(orderParams);
							}
						});
					} catch (Exception  e) {
						onError("{\"reason\":\"Http Request error\"}");
					} finally {
						// The connection manager is shut down on success and on failure alike.
						httpClient.getConnectionManager().shutdown();
					}
				} catch (JSONException e) {
					onError("{\"reason\":\"JSON format error\"}");
				}
			}
		}).start();
				
	}
	
	/**
	 * private-server支付
	 * 
	 */
	private void pay(JSONObject data) {
		try {
			
			PayReq req = new PayReq();
			// Every field except "ext" must be in the server reply, or the request ends with "JSON
			// Error".
			req.appId = data.getString("appid");			
			req.partnerId = data.getString("partnerid");
			req.prepayId = data.getString("prepayid");
			req.nonceStr = data.getString("noncestr");
			req.timeStamp = data.getString("timestamp");
			req.packageValue = data.getString("package");
			req.sign = data.getString("sign");
			req.extData = data.optString("ext"); // optional
			
			// A successful send leaves curRequestCode set, and onResp finishes the request with a
			// type 5 response.
			boolean result = api.sendReq(req);
			if(result == false){
				onError(null);
				MoYuLog.i("pay failed");
			}
			MoYuLog.i("正常拉起支付"+result);
		} catch (JSONException e) {
			e.printStackTrace();
			onError("JSON Error");
			MoYuLog.i("pay failed");
		}
	}

	private void onError(String message) {
		// Failure reports status 4 with the optional message and frees the slot for the next
		// sendCommand.
		PluginUtils.onPluginResultAsync(curRequestCode, 4, message);
		curRequestCode = -1;
		MoYuLog.i("onError_"+message);
	}

	/**
	 * 判断微信的几个状态
	 * 
	 */
	private Boolean judgeSupport() {
		// Each failed check reports status 4, resets the request and shows a toast on the UI
		// thread.
		if (!registerFlag) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
			curRequestCode = -1;
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, "微信应用注册失败，请检查配置！", Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}

		if (!api.isWXAppInstalled()) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
			curRequestCode = -1;
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, "暂不支持微信功能", Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}
		return true;
	}
	
	private String buildTransaction(final String type) {
		// Builds the type prefix followed by the current millisecond time, for example "img" then
		// the millis, or only the millis when type is null.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	public void onReq(BaseReq req) {
		MoYuLog.i(curRequestCode+"");
	}

	public void onResp(BaseResp resp) {
		// Any response ends a pending share, and a login unless its code is still to be exchanged,
		// so a later Resume may cancel again.
		isShare = false;
		// isLogin stays true only for a successful auth response (type 1), because the login
		// exchange is still pending.
		isLogin = resp.errCode == BaseResp.ErrCode.ERR_OK && resp.getType() == 1;
		MoYuLog.i(curRequestCode+"");
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			// Auth denied and unknown errors report status 4, a user cancel reports 2 and an
			// unsupported request reports 1, each passing WeChat's errStr.
			PluginUtils.onPluginResultAsync(curRequestCode, 4, resp.errStr);
			curRequestCode = -1;
			MoYuLog.i("resp auth denied");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			PluginUtils.onPluginResultAsync(curRequestCode, 2, resp.errStr);
			curRequestCode = -1;
			MoYuLog.i("resp cancel");
			break;
		case BaseResp.ErrCode.ERR_OK:
			// 2: message sent to WeChat, 5: payment, 1: auth
			if (resp.getType() == 2 || resp.getType() == 5) {
				PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
				curRequestCode = -1;
				MoYuLog.i("resp ok");
			} else if (resp.getType() == 1) {
				// curRequestCode is left set here, and getLoginMessage reports the result and
				// resets it later.
				getLoginMessage(((SendAuth.Resp)resp).code);
			}
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			PluginUtils.onPluginResultAsync(curRequestCode, 1, resp.errStr);
			curRequestCode = -1;
			MoYuLog.i("resp unsupport");
			break;
		default:
			PluginUtils.onPluginResultAsync(curRequestCode, 4, resp.errStr);
			curRequestCode = -1;
			MoYuLog.i("resp unknow error");
			break;
		}
	}

	/**
	 * private-server获取微信登录用户信息
	 * 
	 */
	private void getLoginMessage(String code) {
		// code and clientId are appended to loginUrl without URL encoding.
		final String url = loginUrl + "?code=" + code +"&clientId="+clientId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String loginInfo = Util.executeHttpGet(url);
				// A null response becomes an empty string, which fails to parse and is reported
				// through onError as "JSON Error".
				loginInfo = loginInfo == null?"":loginInfo;
				try {
					JSONObject loginMessage = new JSONObject(loginInfo);
					// Success requires "code" to equal 0, and then "id" and "name" must both be
					// present. The caller receives {"id":"<id>","name":"<name>"}, escaped as JSON.
					if(loginMessage.has("code") && (loginMessage.getInt("code") == 0)){
						// A missing "id" or "name" throws JSONException and is reported as "JSON
						// Error".
						String username = String.format("{\"id\":%s,\"name\":%s}", 
								JSONObject.quote(loginMessage.getString("id")),JSONObject.quote(loginMessage.getString("name")));

						PluginUtils.onPluginResultAsync(curRequestCode, 0, username);
						MoYuLog.i("login success"+username+curRequestCode);

						curRequestCode = -1;
						isLogin = false;
					} else {
						// A nonzero or missing "code" reports the server's "errmsg", or an empty
						// string when it is absent, with status 4.
						String error = loginMessage.optString("errmsg");
						PluginUtils.onPluginResultAsync(curRequestCode, 4, error);		
						curRequestCode = -1;
						isLogin = false;
						MoYuLog.i("getLoginMessage failed:"+error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onError("JSON Error");
					isLogin = false;
				}
			}
		}).start();
	}
}
