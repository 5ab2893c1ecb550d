/*
 * Forwards game analytics from native code to the TalkingData Game Analytics SDK. The constructor
 * reads the app and channel ids from resources through the main activity. The Create lifecycle
 * starts the SDK once, and Resume and Pause are passed on for session tracking. sendCommand with
 * command 3 reads "ctype" and "params": "userinfo" updates the account, and other names are sent
 * as custom events. The reward, item and mission methods map fixed JSON keys onto the matching SDK
 * calls.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.VelverelActivity;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAAccount.AccountType;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;
import com.wolfgame.empire.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData implements InterfacePlugin {
	
	private static final String TAG_TALKING_DATA = "PluginTalkingData";
	
	/**
	 * Set before init so a repeated Create does not start the SDK a second time.
	 */
	private boolean inited = false;
	private Activity mContext;
	private TDGAAccount mAccount = null ;
	private String appId;
	private String channelId;
	
	private int curRequestCode = -1;

	public PluginTalkingData() {
		// Needs PluginUtils.onCreate to have stored the activity; otherwise getResources fails
		// here.
		mContext = PluginUtils.getInstance().getMainActivity();
		appId = mContext.getResources().getString(R.string.talking_data_app_id);
		channelId = mContext.getResources().getString(R.string.talking_data_channel_id);
	}
	
	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle savedInstanceState) {
		switch (lifeCycle) {
		case Create:
			PluginTalkingDataInit();
			MoYuLog.i("PluginTalkingDataInit");
			break;
		case Resume:
			TalkingDataGA.onResume(mContext);
			MoYuLog.i("TalkingDataGA.onResume(mContext);");
			break;
		
		case Pause:
			TalkingDataGA.onPause(mContext);
			MoYuLog.i("TalkingDataGA.onPause(mContext);");
			break;
		default:
			break;
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void changeConfigs(JSONObject jsonobj) {
		
	}
	
	public void PluginTalkingDataInit() {
		if (!inited) {
			inited = true;
			TalkingDataGA.init(mContext, appId, channelId);
		}
	}


	@Override
	public void sendCommand(int requestCode, int commandId, JSONObject params) {
		// Other command ids are ignored. A missing "ctype" or "params" throws JSONException, which
		// is caught, and nothing is reported.
		if (commandId == 3) {
			try {
				String ctype = params.getString("ctype");
				int index = StaticUtil.indexOfObject(new String[]{"register","userinfo"}, ctype);
				JSONObject value = params.getJSONObject("params");
				// The code treats index 1 as "userinfo" and -1 as a custom event; index 0
				// ("register") takes neither branch and is dropped.
				if(index == -1) {
					onEvent(value, ctype);
				} else if( index == 1 ) {
					setUserInfos(value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * optString gives "" and optInt gives 0 for a missing key. The account is created only on the
	 * first call, so later calls change just the level and ignore uid, sid and ltype.
	 */
	public void setUserInfos(JSONObject value) {
		String userId = value.optString("uid");
		String gameServer = value.optString("sid");
		String accountType = value.optString("ltype");
		int level = value.optInt("level");
		TDGAAccount account = mAccount;
		if (account == null) {
			account = TDGAAccount.setAccount(userId);
			mAccount = account;
			account.setGameServer(gameServer);
			// An ltype not listed here leaves the account type unset.
			switch (accountType) {
			case "Anonymous":
				account.setAccountType(AccountType.TYPE3);
				break;
			case "facebook":
				account.setAccountType(AccountType.TYPE1);
				break;
			case "gamecenter":
				account.setAccountType(AccountType.TYPE2);
				break;
			case "c47":
				account.setAccountType(AccountType.TYPE4);
				break;
			case "type4":
				account.setAccountType(AccountType.TYPE5);
				break;
			case "type5":
				account.setAccountType(AccountType.TYPE6);
				break;
			case "type7":
				account.setAccountType(AccountType.TYPE7);
				break;
			default:
				break;
			}
		}
		
		
		account.setLevel(level);
	}
	
	// 接收奖励
		public void onReward( JSONObject value ) {
			try {
				// A missing "number" or "reason" throws, is caught, and nothing is reported.
				double count = value.getDouble("number");
				String ways = value.getString("reason");
				TDGAVirtualCurrency.onReward(count, ways);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 购买
		public void onPurchase( JSONObject value ) {
			try {
				// All three keys are required; if any one is missing, nothing is reported.
				String id = value.getString("item");
				int count = value.getInt("itemNumber");
				double price = value.getDouble("itemPrice");
				TDGAItem.onPurchase(id, count, price);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 使用
		public void onUse( JSONObject value ) {
			try {
				String id = value.getString("item");
				int count = value.getInt("itemNumber");
				TDGAItem.onUse(id, count);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// 开始 Begin 任务失败 Failed 完成 Completed
		public void onGameTask( JSONObject value ) {

			try {
				// A missing "taskType" throws, and an unknown value is ignored. missionId falls
				// back to "", but "Failed" also requires "cause".
				switch (value.getString("taskType")) {
				case "Begin":
					TDGAMission.onBegin( value.optString("missionId"));
					break;
				case "Failed":
					TDGAMission.onFailed(  value.optString("missionId"), value.getString("cause"));
					break;
				case "Completed":
					TDGAMission.onCompleted( value.optString("missionId"));
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * @param params
		 *            参数 自定义参数字典
		 * @param eventName
		 *            事件名称
		 */
		public void onEvent( JSONObject params, String eventName ) {
			// If copying throws partway, the keys copied so far are still sent.
			Map<String, Object> map = null;
			try {
				map = new HashMap<>();
				Iterator<String> keys = params.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					map.put(key, params.get(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// "hideLogo" is handled here as a splash-hide request and is not reported as an event.
			if ("hideLogo".equals(eventName)) {
				VelverelActivity.hideSplash();
			} else if( eventName != null) {
				TalkingDataGA.onEvent(eventName, map);
			}
		}
		
		@Override
		public void setDebugMode(boolean value) {
			
		}
		
		
		@Override
		public int getPluginFunc() {
			return 8;
		}

		@Override
		public String getPluginInfo() {
			return TAG_TALKING_DATA;
		}


}
