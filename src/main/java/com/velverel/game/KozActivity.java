/*
 * Prepares the game activity on creation. It drops any client left in NetController slot 0,
 * registers six plugin classes with PluginUtils by their slash-separated paths, and only then
 * calls the base onCreate.
 */
package com.velverel.game;

import android.os.Bundle;

import com.velverel.koz.NetController;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

public class KozActivity extends VelverelActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The static slot array outlives an activity, so a connection left from an earlier
		// instance in the same process is closed here before setup.
		NetController.destroyInstance(0);
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginTalkingData");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFacebook");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginWechat");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFirebase");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginGoogleAnalytics");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginApkObb");
		
		super.onCreate(savedInstanceState);
	}
}
