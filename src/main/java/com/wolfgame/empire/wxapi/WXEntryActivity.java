package com.wolfgame.empire.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWechat;

/**
 * The activity WeChat answers to: its intent goes to the loaded PluginWechat, which handles the
 * answer, then the activity finishes.
 */
public class WXEntryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the plugin cannot be loaded, the intent goes unhandled.
		PluginWechat plugin = (PluginWechat) PluginUtils.loadPlugin("com/velverel/plugin/PluginWechat");
		if (plugin != null) {
			plugin.handleIntent(getIntent(), plugin);
		}
		// The activity finishes in every case, so it never stays on screen.
		finish();
	}
}
