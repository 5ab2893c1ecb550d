package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * What every plugin offers to PluginUtils and to the native game that loads it by name.
 */
public interface InterfacePlugin {

	/**
	 * The activity events passed to onLifeCycle.
	 */
	enum ActivityLifeCycle {
		Create, Start, Resume, Pause, Stop, Destroy, Save
	}

	String getPluginInfo();

	int getPluginFunc();

	/**
	 * The launcher line "PluginWallet.sendCommand 1 3 {}" passes requestCode 1, command 3 and
	 * empty params.
	 */
	void sendCommand(int requestCode, int command, JSONObject params);

	void changeConfigs(JSONObject configs);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle savedInstanceState);

	void setDebugMode(boolean isDebug);
}
