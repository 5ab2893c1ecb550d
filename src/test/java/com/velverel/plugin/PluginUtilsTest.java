/*
 * Checks the request-code registry in PluginUtils, the routing of activity results and lifecycle
 * events to plugins, and plugin loading and unloading. Recorder is loaded through its class path
 * NAME and appends every result and lifecycle event it receives to heard, which the tests then
 * inspect.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.velverel.testing.GameTest;

import org.json.JSONObject;
import org.junit.Test;

public class PluginUtilsTest extends GameTest {

	/** A plugin that notes what reaches it. */
	public static class Recorder implements InterfacePlugin {
		/**
		 * Entries are space-terminated, such as "result2020 " or "Pause ".
		 */
		final StringBuilder heard = new StringBuilder();

		public String getPluginInfo() {
			return "Recorder";
		}

		public int getPluginFunc() {
			return 0;
		}

		public void sendCommand(int requestCode, int command, JSONObject params) {
		}

		public void changeConfigs(JSONObject configs) {
		}

		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			heard.append("result").append(requestCode).append(' ');
		}

		public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle savedInstanceState) {
			heard.append(lifeCycle).append(' ');
		}

		public void setDebugMode(boolean isDebug) {
		}
	}

	/**
	 * Slash-separated class path, with $ naming the nested Recorder class.
	 */
	private static final String NAME = "com/velverel/plugin/PluginUtilsTest$Recorder";

	@Test
	public void requestCodesAreTheFirstFreeAndResultsGoToTheirOwnerOnce() {
		PluginUtils utils = PluginUtils.getInstance();
		Recorder owner = new Recorder();
		assertEquals(2020, utils.registerRequestCode(owner, 2020));
		// 2020 is already held, so the next free code, 2021, is returned.
		assertEquals(2021, utils.registerRequestCode(owner, 2020));
		assertTrue(utils.onActivityResult(2020, 0, null));
		assertEquals("result2020 ", owner.heard.toString());
		// Delivering the 2020 result released that code, so it can be registered again.
		assertEquals(2020, utils.registerRequestCode(owner, 2020));
	}

	@Test
	public void unclaimedResultsReachEveryLifecyclePluginAndUnloadSparesIt() {
		// Registered for lifecycle before loading, so Recorder receives 4242 even though no owner
		// claims it and onActivityResult returns false.
		PluginUtils.getInstance().registerLifeCycle(NAME);
		Recorder lifecycle = (Recorder) PluginUtils.loadPlugin(NAME);
		assertFalse(PluginUtils.getInstance().onActivityResult(4242, 0, null));
		assertTrue(lifecycle.heard.toString().contains("result4242"));
		PluginUtils.unloadPlugin(lifecycle);
		// Unloading a lifecycle plugin keeps it, so the same instance is loaded again.
		assertSame(lifecycle, PluginUtils.loadPlugin(NAME));
	}

	@Test
	public void loadedPluginsGetLifecycleAndUnloadDestroysThem() {
		Recorder loaded = (Recorder) PluginUtils.loadPlugin(NAME);
		controller.pause();
		assertTrue(loaded.heard.toString().endsWith("Pause "));
		// An ordinary plugin gets Destroy on unload, and the next load makes a new instance.
		PluginUtils.unloadPlugin(loaded);
		assertTrue(loaded.heard.toString().endsWith("Destroy "));
		assertNotSame(loaded, PluginUtils.loadPlugin(NAME));
		// Resumes the activity that this test paused.
		controller.resume();
	}

	@Test
	public void notifyDownStackMarksTheReturn() {
		PluginUtils.notifyDownStack();
		assertTrue(activity.getIntent().getBooleanExtra("isDownStack", false));
	}
}
