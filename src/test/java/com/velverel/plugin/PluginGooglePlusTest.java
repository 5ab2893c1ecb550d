/*
 * Tests the Google sign-in plugin, whose login command 4 starts a sign-in screen for a result.
 * answer() takes that screen and delivers a chosen result back to the activity. beforeStart
 * installs the Play services package and adds a device account, and load fetches the plugin and
 * sets SenderId. Without Play services, login fails with code 1, or with the click flag it shows a
 * dialog that leads to the store and then to sign-in.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.velverel.testing.GameTest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class PluginGooglePlusTest extends GameTest {
	private InterfacePlugin google;

	@Override
	protected void beforeStart() {
		install("com.google.android.gms");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("player@example.com", "com.google"));
	}

	private void load() throws Exception {
		google = (InterfacePlugin) plugin("PluginGooglePlus");
		google.changeConfigs(json("{\"SenderId\":\"1234\"}"));
	}

	/** Answers the next screen started for a result, and gives its intent. */
	private Intent answer(int resultCode, Intent data) {
		// Consumes the started screen, so successive calls answer the screens in launch order.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		return started.intent;
	}

	@Test
	public void loginAnswersTheDeviceAccountThenLogoutAndSignout() throws Exception {
		load();
		google.sendCommand(1, 4, json("{}"));
		// The result built for the device account makes login answer with the name "player".
		Intent signIn = answer(Activity.RESULT_OK, GoogleSignInClient.signInScreenResult(activity));
		assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
		Object[] login = result(1);
		assertEquals(0, login[0]);
		assertEquals("player", json((String) login[1]).getString("name"));
		google.sendCommand(2, 4, json("{\"logout\":true}"));
		assertEquals(0, result(2)[0]);
		google.sendCommand(3, 4, json("{\"signout\":true}"));
		assertEquals(0, result(3)[0]);
	}

	@Test
	public void signInAnswerWithoutAnAccountFails() throws Exception {
		load();
		google.sendCommand(1, 4, json("{}"));
		// An OK result with no account data fails with status 4 and code 2.
		answer(Activity.RESULT_OK, new Intent());
		assertEquals("[4, {\"code\":2}]", Arrays.toString(result(1)));
	}

	@Test
	public void tokenCommands() throws Exception {
		load();
		// Command 3 with no flag answers 1 with code 2, while init and delete both answer 4.
		google.sendCommand(1, 3, json("{}"));
		assertEquals("[1, {\"code\":2}]", Arrays.toString(result(1)));
		google.sendCommand(2, 3, json("{\"init\":true}"));
		assertEquals(4, result(2)[0]);
		google.sendCommand(3, 3, json("{\"delete\":true}"));
		assertEquals(4, result(3)[0]);
	}

	@Test
	public void withoutPlayServicesLoginFailsOrOffersTheFix() throws Exception {
		// Removed before load, so the plugin starts up without Play services.
		shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
		load();
		google.sendCommand(1, 4, json("{}"));
		assertEquals("[4, {\"code\":1}]", Arrays.toString(result(1)));

		google.sendCommand(2, 4, json("{\"click\":true}"));
		idle();
		AlertDialog fix = (AlertDialog) ShadowDialog.getLatestDialog();
		fix.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Reinstalled before the store screen is answered, so the sign-in that follows can
		// succeed.
		install("com.google.android.gms");
		Intent store = answer(Activity.RESULT_OK, null);
		assertEquals("market://details?id=com.google.android.gms", store.getDataString());
		idle();
		answer(Activity.RESULT_OK, GoogleSignInClient.signInScreenResult(activity));
		assertEquals(0, result(2)[0]);
	}
}
