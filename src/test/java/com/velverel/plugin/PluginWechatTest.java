/*
 * Drives the WeChat plugin inside a Robolectric game against a local game server on a free port
 * that serves the generate and login URLs. Each test sends a command with a request code, a second
 * number (1 for shares, 4 for login and logout, 0 for payments, as used here) and JSON arguments,
 * then reads the plugin's answer [retCode, result] from the native side. Where WeChat would reply,
 * answer() runs the wxapi activity that the request started; other tests call onResp directly or
 * pause and resume the activity. The tests expect 0 for success, 2 for cancelled or busy and 4 for
 * failure.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velverel.testing.GameTest;

import gameserver.GameHttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PluginWechatTest extends GameTest {
	/**
	 * A payment argument with all six keys; paymentWithAMissingKeyFails sends only product and
	 * expects a format error.
	 */
	private static final String PAY = "{\"product\":\"gem\",\"uid\":\"u1\",\"sid\":\"s1\",\"plat\":\"a\",\"ext\":\"e\",\"lan\":\"en\"}";
	private GameHttpServer server;
	private PluginWechat wechat;

	@Override
	protected void beforeStart() throws Exception {
		// GameTest calls this before the activity is built, so the plugin finds the WeChat package
		// at start; port 0 lets the system pick a free port, read back later through getPort.
		install(WXAPIFactory.WECHAT_PACKAGE);
		server = GameHttpServer.start(0);
	}

	@Override
	public void startGame() throws Exception {
		super.startGame();
		wechat = (PluginWechat) plugin("PluginWechat");
		String base = "http://127.0.0.1:" + server.getPort();
		// org.json's put returns the same object, so all three keys reach the plugin in one
		// changeConfigs call.
		wechat.changeConfigs(json("{\"clientId\":3}").put("generateUrl", base + "/generate").put("loginUrl", base + "/login"));
	}

	@After
	public void stopServer() {
		// JUnit runs this subclass @After before GameTest's stopGame, so the server stops before
		// the activity is destroyed.
		server.stop();
	}

	/** Plays WeChat's answer: starts the wxapi activity that the stand-in started. */
	@SuppressWarnings("unchecked")
	private void answer() throws Exception {
		// The one-slot array lets the lambda keep the intent it found; getNextStartedActivity
		// removes each intent it returns.
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertTrue(started[0].getComponent().getClassName().startsWith("com.wolfgame.empire.wxapi."));
		// Creates and resumes that wxapi activity with the very intent that was started, playing
		// WeChat's side of the exchange.
		Robolectric.buildActivity((Class<Activity>) Class.forName(started[0].getComponent().getClassName()), started[0]).setup();
	}

	@Test
	public void shareLinkSucceeds() throws Exception {
		wechat.sendCommand(1, 1, json("{\"url\":\"https://game.example\",\"text\":\"Play with me\"}"));
		answer();
		assertEquals(0, result(1)[0]);
	}

	@Test
	public void shareImageSucceeds() throws Exception {
		File image = new File(activity.getCacheDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		wechat.sendCommand(2, 1, json("{}").put("image", image.getPath()));
		answer();
		assertEquals(0, result(2)[0]);
	}

	@Test
	public void loginExchangesTheCodeAtTheServer() throws Exception {
		wechat.sendCommand(3, 4, json("{}"));
		answer();
		Object[] answer = result(3);
		assertEquals(0, answer[0]);
		assertTrue(json((String) answer[1]).getString("name").startsWith("player_"));
	}

	@Test
	public void loginRefusedByTheServerFails() throws Exception {
		wechat.sendCommand(3, 4, json("{}"));
		// onResp is called directly, without answer(), and the request must end as code 4 with the
		// text invalid code.
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "";
		wechat.onResp(resp);
		assertEquals("[4, invalid code]", java.util.Arrays.toString(result(3)));
	}

	@Test
	public void aQuotedNicknameArrivesAsJson() throws Exception {
		HttpServer named = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		named.createContext("/login", ex -> {
			// The Java literal holds backslash-escaped quotes, so the JSON name decodes to Ann
			// "Ace"; the assertion passes only if the plugin's answer stays valid JSON around it.
			byte[] body = "{\"code\":0,\"id\":\"7\",\"name\":\"Ann \\\"Ace\\\"\"}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		named.start();
		// Only loginUrl is repointed at this server, and onResp below starts the exchange with the
		// code c.
		wechat.changeConfigs(json("{}").put("loginUrl", "http://127.0.0.1:" + named.getAddress().getPort() + "/login"));
		wechat.sendCommand(3, 4, json("{}"));
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "c";
		wechat.onResp(resp);
		assertEquals("Ann \"Ace\"", json((String) result(3)[1]).getString("name"));
		named.stop(0);
	}

	@Test
	public void logoutAnswersAndACancelledLoginLetsResumeCancelTheNext() throws Exception {
		wechat.sendCommand(1, 4, json("{\"logout\":true}"));
		assertEquals(0, result(1)[0]);
		wechat.sendCommand(3, 4, json("{}"));
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		wechat.onResp(resp);
		assertEquals(2, result(3)[0]);
		// After the cancelled login, this payment must still be cancellable: pausing and resuming
		// the activity ends it with 2.
		wechat.sendCommand(8, 0, json(PAY));
		controller.pause().resume();
		assertEquals(2, result(8)[0]);
		// Each wait removes one started intent, so these two pass only once two activity starts
		// have been recorded.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
	}

	@Test
	public void unpaidPaymentIsCancelledAndPaidOneSucceeds() throws Exception {
		wechat.sendCommand(4, 0, json(PAY));
		answer();
		assertEquals(2, result(4)[0]);
		// The first payment, answered without this call, ends as 2; after it, the next payment
		// must end as 0.
		WXAPIFactory.setNextPaymentPaid(true);
		wechat.sendCommand(5, 0, json(PAY));
		answer();
		assertEquals(0, result(5)[0]);
	}

	@Test
	public void paymentWithAMissingKeyFails() throws Exception {
		wechat.sendCommand(6, 0, json("{\"product\":\"gem\"}"));
		// A missing key fails at once, with no activity to answer, and the reason arrives as a
		// JSON string.
		assertEquals("[4, {\"reason\":\"JSON format error\"}]", java.util.Arrays.toString(result(6)));
	}

	@Test
	public void withoutWeChatRequestsFailWithAToast() throws Exception {
		// Removing the package installed in beforeStart makes the request fail with 4 and show
		// this fixed toast text.
		shadowOf(activity.getPackageManager()).removePackage(WXAPIFactory.WECHAT_PACKAGE);
		wechat.sendCommand(7, 4, json("{}"));
		assertEquals(4, result(7)[0]);
		assertEquals("暂不支持微信功能", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSecondRequestIsBusyAndResumeCancelsAPendingPayment() throws Exception {
		wechat.sendCommand(8, 0, json(PAY));
		wechat.sendCommand(9, 4, json("{}"));
		// While the payment is pending, the login is answered with 2 at once.
		assertEquals(2, result(9)[0]);
		controller.pause().resume();
		assertEquals(2, result(8)[0]);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
	}
}
