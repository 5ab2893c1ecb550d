/*
 * Connects the game's plugin host to the AppsFlyer SDK for install attribution and event tracking.
 * On the activity Create event it passes the device ANDROID_ID to the SDK, initialises it with the
 * app id, starts tracking and sends deep-link data. The app id comes from resources in the
 * constructor, and a changeConfigs override only takes effect if it arrives before Create.
 * sendCommand takes command type 3, maps game event names to AppsFlyer names, and routes them to
 * helpers that build event names or payloads; all of them end in trackEvent. The conversion
 * listener's callbacks are empty.
 */
package com.velverel.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.wolfgame.empire.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginAppsflyer implements InterfacePlugin {
	private static final String TAG_APPSFLYER = "PluginAppsflyer";
	private boolean inited = false;
	private int curRequestCode = -1;
	private Activity mContext = null;
	private String appId = null;
	
	public PluginAppsflyer() {
		// PluginUtils must already hold the main activity, since the next line reads resources
		// from it.
		mContext = PluginUtils.getInstance().getMainActivity();
		appId = mContext.getResources().getString(R.string.af_app_id);
	}
	
	@Override
	public void changeConfigs(JSONObject jsonCfg) {
		// Only a present "appId" key replaces the resource value; a config without it keeps the
		// current id.
		if (jsonCfg.has("appId")) {
			this.appId = jsonCfg.optString("appId");
		}
	}

	@Override
	public void setDebugMode(boolean isDebug) {
		// do no thing
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle info) {
		switch (lifeCycle) {
		case Create:
			MoYuLog.i("PluginTalkingDataInit" );
			
			AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
				@Override
				public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
				}

				@Override
				public void onInstallConversionFailure(String errorMessage) {
				}

				@Override
				public void onAppOpenAttribution(Map<String, String> conversionData) {
				}

				@Override
				public void onAttributionFailure(String errorMessage) {
				}
			};
			// Any failure reading or passing the id is swallowed so that SDK initialisation below
			// still runs.
			try {
				String android_id = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
						Settings.Secure.ANDROID_ID);
				AppsFlyerLib.getInstance().setAndroidIdData(android_id);
			} catch (Exception e) {
			}
			try {
				// This block runs only when READ_PHONE_STATE is granted; otherwise the step is
				// skipped silently.
				if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					AppsFlyerLib.getInstance().setImeiData(deviceId);
				}
			}catch(Exception e){
			}
			
			// init must precede startTracking and sendDeepLinkData; a failure here is only printed
			// and Create continues.
			try{
				AppsFlyerLib.getInstance().init(appId, conversionListener, mContext);
				AppsFlyerLib.getInstance().startTracking(mContext.getApplication());
				AppsFlyerLib.getInstance().sendDeepLinkData(mContext);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void sendCommand(int requestCode, int commandType, JSONObject paramJson) {
		String ctype;
		JSONObject params;
		try {
			if (commandType == 3) {// event report
				if (paramJson.has("ctype")) {
					ctype = paramJson.getString("ctype");
					// ctypes and afTypes are parallel arrays matched by index, e.g. "prebuy" is
					// index 5 and becomes "af_initiated_checkout", then reaches the default
					// branch. An unknown ctype keeps its own name with idx -1 and also goes to
					// onEvent.
					String[] ctypes = {"register","login","userinfo","tutorial","dayretention","prebuy","overbuy","baseachieved","onlinereward","dailypoints","goldnums"};
					String[] afTypes = {"register","af_loginloading","af_activate","af_tutorial_completion","dayretention","af_initiated_checkout","af_purchase","baseachieved","af_3onlinereward","af_350dailytask","Kgoldnumber"};
					int idx = StaticUtil.indexOfObject(ctypes, ctype);
					if(idx != -1){
						ctype = afTypes[idx];
					}
					// A missing "params" object throws JSONException, which the outer catch
					// prints, and no event is sent.
					params = paramJson.getJSONObject("params");
					switch(idx){
					// "register" is mapped but deliberately sends nothing.
					case 0:
						break;
					case 2:
						setUserInfos(params);
						break;
					case 4:
						statRetention(params);
						break;
					case 6:
						statPurchase(params);
						break;
					case 7:
						statBaseAchieved(params);
						break;
					case 10:
						statGoldNums(params);
						break;
						default:
							onEvent(params, ctype);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setUserInfos(JSONObject params){
		AppsFlyerLib.getInstance().setCustomerUserId(params.optString("uid"));
		onEvent(params, "af_activate");
	}
	
	public void statPurchase(JSONObject params){
		// optInt gives 0 for a missing key, so a purchase is tracked only when "success" is
		// exactly 1.
		if(params.optInt("success") == 1){
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_revenue",params.optDouble("price"));
			eventValue.put("af_content_id",params.optString("itemId"));// 产品的ID
			eventValue.put("af_currency",params.optString("currency"));
			AppsFlyerLib.getInstance().trackEvent(mContext, "af_purchase", eventValue);
		}
	}
	
	public void statBaseAchieved(JSONObject params){
		// For level "5" the event name is "af_level_5baseachieved".
		String eventname = String.format("%s%s%s", "af_level_",params.optString("level"),"baseachieved");// level
		onEvent(params, eventname);
	}
	
	public void statGoldNums(JSONObject param){
		// For gold "10" the event name is "af_10Kgoldnumber".
		String eventname = String.format("%s%s%s", "af_",param.optString("gold"),"Kgoldnumber");
		onEvent(param, eventname);
	}
	
	public void statRetention(JSONObject param){
		// For day "3" the event name is "af_3dayretention".
		String eventname = String.format("%s%s%s", "af_",param.optString("day"),"dayretention");
		onEvent(param, eventname);
	}
	
	public void onEvent(JSONObject paramJson, String eventId){
		Map<String, Object> eventValue = null;
		try {
			eventValue = new HashMap<String, Object>();
			// Copies every key with its raw JSON value; if reading fails midway, the partly filled
			// map is still tracked.
			for (Iterator<String> iter = paramJson.keys(); iter.hasNext();) {
	        	   String keyname = iter.next();
	        	   Object keyvalue = paramJson.get(keyname);
	        	   eventValue.put(keyname,keyvalue);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (eventId != null) {
			AppsFlyerLib.getInstance().trackEvent(mContext, eventId, eventValue);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	@Override
	public int getPluginFunc() {
		return 8;
	}
	@Override
	public String getPluginInfo() {
		
		return TAG_APPSFLYER;
	}
}
