/*
 * Base for Robolectric tests that start the game activity and check what it sent to the native
 * side. Before each test, startGame clears the recorded native calls, lets a subclass prepare the
 * device through beforeStart, sets up the activity and idles the main looper; after each test the
 * activity goes through pause, stop and destroy. Tests then block in waitFor or result, which keep
 * idling the looper so posted work and answers from background threads are delivered.
 */
package com.velverel.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.velverel.game.KozActivity;
import com.velverel.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.natives.NativeCalls;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as the README's start does, and reads what reached the native side.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected ActivityController<KozActivity> controller;
	protected KozActivity activity;

	/** The intent that launches the game. */
	protected Intent launchIntent() {
		return null;
	}

	/** Device set-up that must come before the game starts. */
	protected void beforeStart() throws Exception {
	}

	@Before
	public void startGame() throws Exception {
		// Recorded native calls are static, so clearing them stops an earlier test's answer from
		// matching a reused request code.
		NativeCalls.clear();
		Application app = RuntimeEnvironment.getApplication();
		// Makes a bindService for the advertising ID action in the com.google.android.gms package
		// connect to an AdvertisingIdService in this process.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
				new ComponentName("com.google.android.gms", "AdIdService"), new AdvertisingIdService(app));
		// Runs after the binding is registered and before the activity exists, so device state it
		// changes is in place when the game starts.
		beforeStart();
		controller = Robolectric.buildActivity(KozActivity.class, launchIntent()).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void stopGame() {
		// Lifecycle order is kept, and the idle afterwards runs work that the teardown posted.
		controller.pause().stop().destroy();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Runs main-looper work, giving background threads time, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten-second deadline; the condition is checked first, so one already true costs no sleep,
		// and each 20 ms sleep gives background threads time before queued main-looper tasks run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; native calls: " + NativeCalls.all());
			}
			Thread.sleep(20);
			idle();
		}
	}

	protected static List<NativeCalls.Call> calls(String name) {
		List<NativeCalls.Call> out = new ArrayList<NativeCalls.Call>();
		for (NativeCalls.Call c : NativeCalls.all()) {
			if (c.name.equals(name)) {
				out.add(c);
			}
		}
		return out;
	}

	/** Waits for the plugin's answer to requestCode: [retCode, result]. */
	protected static Object[] result(final int requestCode) throws Exception {
		final Object[][] found = new Object[1][];
		waitFor(() -> {
			for (NativeCalls.Call c : calls("onPluginResult")) {
				// args are [requestCode, retCode, result]; equals against the boxed int matches
				// only an Integer code, and a later match in the same pass overwrites an earlier
				// one.
				if (c.args[0].equals(requestCode)) {
					found[0] = new Object[] { c.args[1], c.args[2] };
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static JSONObject json(String text) throws Exception {
		return new JSONObject(text);
	}

	protected static Object plugin(String name) {
		return PluginUtils.loadPlugin("com/velverel/plugin/" + name);
	}
}
