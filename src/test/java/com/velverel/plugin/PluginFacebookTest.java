/*
 * Checks the Facebook plugin's login, friends, logout, share and event-logging commands, where
 * command 4 is login with optional getFriends or logout flags, 1 is share and 3 logs events. Each
 * answer is read with result(requestCode), whose first element is a status: 0 for success, 2 for
 * busy and 4 for failure in these tests. Graph answers depend on the device account added before
 * start, so removing that account makes later requests fail. The access token is cleared before
 * each start, so every test begins signed out.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.velverel.lib.AlphaProgressDialog;
import com.velverel.testing.GameTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PluginFacebookTest extends GameTest {
	private final Account account = new Account("player@example.com", "com.google");
	private InterfacePlugin facebook;

	@Override
	protected void beforeStart() {
		AccessToken.setCurrentAccessToken(null);
		// Adds one Google account whose friends user data is exactly what the friends test expects
		// back.
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(am).addAccount(account);
		am.setUserData(account, "friends", "[{\"id\":\"7\",\"name\":\"Lancelot\"}]");
	}

	@Override
	public void startGame() throws Exception {
		super.startGame();
		// The plugin is looked up only after the game has started.
		facebook = (InterfacePlugin) plugin("PluginFacebook");
	}

	@Test
	public void loginAnswersMeWhileTheSpinnerShows() throws Exception {
		facebook.sendCommand(1, 4, json("{}"));
		Object[] answer = result(1);
		assertEquals(0, answer[0]);
		JSONObject me = json((String) answer[1]);
		// The name is the part of the account email before the @.
		assertEquals("player", me.getString("name"));
		assertEquals("player@example.com", me.getString("email"));
		assertTrue(me.has("id") && me.has("picture"));
		boolean spinner = false;
		// The loop passes if an AlphaProgressDialog was shown at any point, even if it has since
		// closed.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			spinner |= d instanceof AlphaProgressDialog;
		}
		assertTrue(spinner);
	}

	@Test
	public void friendsSignInFirstThenLogout() throws Exception {
		// No login precedes this request, yet it answers 0, so the friends request signs in by
		// itself.
		facebook.sendCommand(1, 4, json("{\"getFriends\":true}"));
		assertEquals("[0, [{\"id\":\"7\",\"name\":\"Lancelot\"}]]", java.util.Arrays.toString(result(1)));
		facebook.sendCommand(2, 4, json("{\"logout\":true}"));
		assertEquals(0, result(2)[0]);
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void shareLinkAndImage() throws Exception {
		facebook.sendCommand(1, 1, json("{\"url\":\"https://game.example\"}"));
		assertEquals(0, result(1)[0]);
		File image = new File(activity.getCacheDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Shares an 8x8 PNG written to the cache dir, passing its path as image together with
		// backUrl.
		facebook.sendCommand(2, 1, json("{\"backUrl\":\"https://game.example\"}").put("image", image.getPath()));
		assertEquals(0, result(2)[0]);
	}

	@Test
	public void shareWithATokenLackingPermissionSignsInFirst() throws Exception {
		// This token lacks gaming_profile, so the share succeeds only after a sign-in that adds
		// it.
		AccessToken.setCurrentAccessToken(new AccessToken(account, Collections.singleton("email")));
		facebook.sendCommand(1, 1, json("{\"url\":\"https://game.example\"}"));
		assertEquals(0, result(1)[0]);
		assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("gaming_profile"));
	}

	@Test
	public void graphErrorFailsTheShare() throws Exception {
		facebook.sendCommand(1, 4, json("{}"));
		result(1);
		// Removing the account after a successful login makes the share's graph request fail with
		// 4.
		shadowOf(AccountManager.get(activity)).removeAllAccounts();
		facebook.sendCommand(2, 1, json("{\"url\":\"https://game.example\"}"));
		assertEquals(4, result(2)[0]);
	}

	@Test
	public void graphErrorsFailLoginAndFriends() throws Exception {
		facebook.sendCommand(1, 4, json("{}"));
		result(1);
		facebook.sendCommand(2, 4, json("{\"logout\":true}"));
		result(2);
		// A token holding both permissions is set, so the failures below come from the graph
		// requests rather than from a missing sign-in.
		AccessToken.setCurrentAccessToken(new AccessToken(account, new HashSet<String>(Arrays.asList("gaming_profile", "email"))));
		shadowOf(AccountManager.get(activity)).removeAllAccounts();
		facebook.sendCommand(3, 4, json("{}"));
		assertEquals(4, result(3)[0]);
		facebook.sendCommand(4, 4, json("{\"getFriends\":true}"));
		assertEquals(4, result(4)[0]);
	}

	@Test
	public void secondRequestWhilePendingIsBusy() throws Exception {
		facebook.sendCommand(1, 4, json("{}"));
		facebook.sendCommand(2, 4, json("{}"));
		// The second login, sent while the first is pending, is answered 2 right away, and the
		// first still completes with 0.
		assertEquals(2, result(2)[0]);
		assertEquals(0, result(1)[0]);
	}

	private List<String> events(int from) {
		List<String> all = AppEventsLogger.getLoggedEvents();
		// Returns a view of the logged events from index from onward.
		return all.subList(from, all.size());
	}

	@Test
	public void eventsAreLoggedUnderTheirFacebookNames() throws Exception {
		int from = AppEventsLogger.getLoggedEvents().size();
		String[][] cases = { { "login", "{\"a\":\"1\"}" }, { "register", "{}" }, { "goldnums", "{\"gold\":\"5\"}" },
				{ "dayretention", "{\"day\":\"7\"}" }, { "baseachieved", "{\"level\":\"3\"}" },
				{ "overbuy", "{\"success\":1,\"itemId\":\"gem\",\"price\":0.99,\"currency\":\"USD\"}" } };
		int code = 10;
		for (String[] c : cases) {
			facebook.sendCommand(code, 3, json("{}").put("ctype", c[0]).put("params", json(c[1])));
			assertEquals(0, result(code++)[0]);
		}
		// Six commands log six events: register adds none and overbuy adds both fb_mobile_purchase
		// and fb_mobile_add_payment_info.
		assertEquals("[fb_custom_loginloading, fb_custom_5Kgoldnumber, fb_custom_7dayretention, fb_mobile_level_achieved,"
				+ " fb_mobile_purchase, fb_mobile_add_payment_info]", events(from).toString());
		assertEquals("1", AppEventsLogger.getLoggedParams(from).getString("a"));
		// Index from + 4 is fb_mobile_purchase, which carries the currency under fb_currency.
		assertEquals("USD", AppEventsLogger.getLoggedParams(from + 4).getString("fb_currency"));
	}
}
