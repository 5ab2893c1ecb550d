/*
 * Drives the Firebase, Google Analytics, AppsFlyer and TalkingData plugins through their commands
 * and callbacks, then checks what each SDK recorded. Each test first notes how many calls, events
 * or hits the SDK already holds. It then compares only the entries added after that mark, so
 * entries from game start or earlier tests do not count. The activity is launched from a
 * dynamic-link intent so that the Firebase test can check which link gets opened.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tendcloud.tenddata.TalkingDataGA;
import com.velverel.game.MultiLinkedApplication;
import com.velverel.lib.VelverelActivity;
import com.velverel.testing.GameTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AnalyticsPluginsTest extends GameTest {

	@Override
	protected Intent launchIntent() {
		// The invite URL is encoded into the link parameter, and the Firebase test expects the
		// decoded inner URL as the data of the next started activity.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.page.link/?link="
				+ Uri.encode("https://game.example/invite?invitation_id=9")));
	}

	/**
	 * Builds {"ctype":...,"params":{...}} with request code 1 and command 3, and params is parsed
	 * into a nested object. The Google Analytics test instead passes eventParams as a plain
	 * string.
	 */
	private void send(InterfacePlugin plugin, String ctype, String params) throws Exception {
		plugin.sendCommand(1, 3, json("{}").put("ctype", ctype).put("params", json(params)));
	}

	/**
	 * Copies the tail from index start into a snapshot, so entries added later do not change it;
	 * for example, ten entries with start 7 give the last three.
	 */
	private static <T> List<T> from(List<T> all, int start) {
		return new ArrayList<T>(all.subList(start, all.size()));
	}

	@Test
	public void firebaseOpensTheDynamicLinkAndMapsEvents() throws Exception {
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://game.example/invite?invitation_id=9", view.getDataString());
		assertTrue(json(VelverelActivity.getDeviceInfo()).getString("fireBaseToken").length() > 0);
		FirebaseAnalytics fa = FirebaseAnalytics.getInstance(activity);
		// This mark excludes events already logged while the game started.
		int start = fa.getLoggedEvents().size();
		InterfacePlugin firebase = (InterfacePlugin) plugin("PluginFirebase");
		send(firebase, "login", "{\"a\":\"1\"}");
		send(firebase, "register", "{}");
		send(firebase, "userinfo", "{\"uid\":\"u7\"}");
		send(firebase, "goldnums", "{\"gold\":\"5\"}");
		send(firebase, "dayretention", "{\"day\":\"7\"}");
		send(firebase, "fbregistration", "{\"pf\":\"fb\"}");
		send(firebase, "overbuy", "{\"success\":1,\"itemId\":\"gem\"}");
		// Seven commands yield only six events, because userinfo sets the uid user property
		// instead of logging an event.
		assertEquals("[GP_custom_loginloading, GP_custom_active, GP_custom_5Kgoldnumber, GP_custom_7dayretention,"
				+ " GP_fbregistration, ecommerce_purchase]", from(fa.getLoggedEvents(), start).toString());
		assertEquals("u7", fa.getUserProperty("uid"));
		// Index start + 4 is the fifth new event, GP_fbregistration, whose params carry the pf
		// value under the fbregistration key.
		assertEquals("fb", fa.getLoggedParams(start + 4).getString("fbregistration"));
	}

	@Test
	public void googleAnalyticsSendsEachEventsHit() throws Exception {
		Tracker tracker = ((MultiLinkedApplication) activity.getApplication()).getDefaultTracker();
		int start = tracker.getSentHits().size();
		// Each row pairs an eventName with its eventParams string, and each row is expected to
		// produce exactly one hit, in order.
		String[][] events = { { "sendAdvertise", "{\"screenName\":\"s\",\"campaignUrl\":\"https://g.example/?utm_source=fb\"}" },
				{ "sendExceptionOne", "{\"description\":\"d\",\"isFatal\":\"true\"}" },
				{ "sendExceptionTwo", "{\"exception\":\"boom\"}" },
				{ "customDimension", "{\"screenName\":\"s\",\"dimensionIndex\":\"2\",\"dimensionName\":\"v\"}" },
				{ "customMetric", "{\"screenName\":\"s\",\"metricIndex\":\"1\",\"metricValue\":\"5\"}" },
				{ "sendEvent", "{\"category\":\"c\",\"action\":\"a\"}" },
				{ "sendEvent", "{\"category\":\"c\",\"action\":\"a\",\"label\":\"l\",\"value\":\"3\"}" },
				{ "sentNonInteractionEvent", "{\"categoryId\":\"c\",\"actionId\":\"a\"}" },
				{ "sendScreen", "{\"screenName\":\"home\"}" },
				{ "sendSocialIntercourse", "{\"socialNetwork\":\"fb\",\"socialAction\":\"like\"}" },
				{ "sendUserId", "{\"userId\":\"u1\",\"category\":\"c\",\"action\":\"a\"}" },
				{ "sendUserTiming", "{\"category\":\"c\",\"value\":\"100\",\"variable\":\"load\"}" },
				{ "sendPurchase", "{\"name\":\"gem\",\"price\":\"0.99\",\"transactionId\":\"t1\",\"category\":\"c\",\"action\":\"buy\"}" } };
		InterfacePlugin ga = (InterfacePlugin) plugin("PluginGoogleAnalytics");
		for (String[] e : events) {
			ga.sendCommand(1, 3, json("{}").put("eventName", e[0]).put("eventParams", e[1]));
		}
		List<Map<String, String>> hits = from(tracker.getSentHits(), start);
		List<String> types = new ArrayList<String>();
		for (Map<String, String> h : hits) {
			types.add(h.get("&t"));
		}
		// Thirteen commands give thirteen hits; sendAdvertise, customDimension, customMetric and
		// sendScreen all come out as screenview hits.
		assertEquals("[screenview, exception, exception, screenview, screenview, event, event, event, screenview, social,"
				+ " event, timing, event]", types.toString());
		// The campaign source is read from the utm_source parameter of campaignUrl.
		assertEquals("fb", hits.get(0).get("&cs"));
		assertTrue(hits.get(2).get("&exd").startsWith("Exception"));
		assertEquals("v", hits.get(3).get("&cd2"));
		// The first sendEvent has no label, so its hit carries no &el field at all, while the
		// second one passes value 3 through as &ev.
		assertFalse(hits.get(5).containsKey("&el"));
		assertEquals("3", hits.get(6).get("&ev"));
		assertEquals("u1", hits.get(10).get("&uid"));
		assertEquals("purchase", hits.get(12).get("&pa"));
	}

	@Test
	public void appsflyerStartsAtCreateAndMapsEvents() throws Exception {
		AppsFlyerLib af = AppsFlyerLib.getInstance();
		// Calls logged before this mark are ignored; the startup calls this test checks come after
		// it, from the Create lifecycle event.
		int start = af.getCalls().size();
		InterfacePlugin appsflyer = (InterfacePlugin) plugin("PluginAppsflyer");
		appsflyer.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, null);
		send(appsflyer, "login", "{}");
		send(appsflyer, "register", "{}");
		send(appsflyer, "baseachieved", "{\"level\":\"3\"}");
		send(appsflyer, "overbuy", "{\"success\":1,\"price\":0.99,\"itemId\":\"gem\",\"currency\":\"USD\"}");
		send(appsflyer, "overbuy", "{\"success\":0}");
		send(appsflyer, "userinfo", "{\"uid\":\"u7\"}");
		List<String> calls = from(af.getCalls(), start);
		// Among the new calls, index 1 is the init with the app id and index 2 is startTracking;
		// the calls at indexes 0 and 3 are not checked.
		assertEquals("init:APPSFLYER_APP_ID", calls.get(1));
		assertEquals("startTracking", calls.get(2));
		// The six commands leave five entries from index 4 on, and only one af_purchase appears
		// although overbuy is sent twice.
		assertEquals("[event:af_loginloading, event:af_level_3baseachieved, event:af_purchase, customerUserId:u7,"
				+ " event:af_activate]", calls.subList(4, calls.size()).toString());
		// Index start + 6 is the af_purchase call, whose af_revenue keeps the price as the double
		// 0.99.
		assertEquals(0.99, af.getValues(start + 6).get("af_revenue"));
	}

	@Test
	public void talkingDataMakesTheAccountOnceAndRecordsEvents() throws Exception {
		int start = TalkingDataGA.getCalls().size();
		PluginTalkingData td = (PluginTalkingData) plugin("PluginTalkingData");
		// The second userinfo adds only a level call for the existing u1 account, so the account,
		// server and type are set once; ltype facebook is recorded as TYPE1.
		send(td, "userinfo", "{\"uid\":\"u1\",\"sid\":\"s1\",\"ltype\":\"facebook\",\"level\":3}");
		send(td, "userinfo", "{\"uid\":\"u2\",\"sid\":\"s2\",\"ltype\":\"c47\",\"level\":4}");
		send(td, "register", "{}");
		send(td, "tutorial", "{\"step\":2}");
		// The integer reward 5 is recorded as 5.0.
		td.onReward(json("{\"number\":5,\"reason\":\"quest\"}"));
		td.onPurchase(json("{\"item\":\"gem\",\"itemNumber\":2,\"itemPrice\":9.5}"));
		td.onUse(json("{\"item\":\"gem\",\"itemNumber\":1}"));
		td.onGameTask(json("{\"taskType\":\"Failed\",\"missionId\":\"m1\",\"cause\":\"time\"}"));
		assertEquals("[account:u1, account:u1:server:s1, account:u1:type:TYPE1, account:u1:level:3, account:u1:level:4,"
				+ " event:tutorial, reward:5.0:quest, purchase:gem:2:9.5, use:gem:1, missionFailed:m1:time]",
				from(TalkingDataGA.getCalls(), start).toString());
		// Index start + 5 is event:tutorial, and its step param stays the integer 2.
		assertEquals(2, TalkingDataGA.getValues(start + 5).get("step"));
		send(td, "hideLogo", "{}");
		// hideLogo takes effect on the UI thread, so idle() runs it before the last child of the
		// content view is checked for GONE.
		idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(View.GONE, content.getChildAt(content.getChildCount() - 1).getVisibility());
	}
}
