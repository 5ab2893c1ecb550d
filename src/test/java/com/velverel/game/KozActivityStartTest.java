package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KozActivityStartTest {
	private ActivityController<KozActivity> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void startCreatesTheSixPluginsAndFillsDeviceInfo() throws Exception {
		controller = Robolectric.buildActivity(KozActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		String[] plugins = { "PluginTalkingData", "PluginFacebook", "PluginWechat", "PluginFirebase",
				"PluginGoogleAnalytics", "PluginApkObb" };
		for (String name : plugins) {
			assertTrue(name, PluginUtils.loadPlugin("com/velverel/plugin/" + name) != null);
		}
		JSONObject info = new JSONObject(VelverelActivity.getDeviceInfo());
		for (String key : new String[] { "deviceId", "country", "language", "model", "version", "name" }) {
			assertTrue(key, info.has(key));
		}
		assertEquals("Empire", info.getString("name"));
	}
}
