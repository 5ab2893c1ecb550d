/*
 * Tests the billing plugin against InAppBillingService and a local GameHttpServer. configure sets
 * the products, a base64 RSA public key as secret, and the generate and verify URLs. buy sends
 * command 0, answers the buy screen as paid with a signing key or cancelled, and returns the
 * plugin's answer. Answers use 0 for success, 1 when billing is not set up, 2 for busy and 4 for
 * failure. The key pair is shared by the class, while each test starts its own server and stops it
 * after.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.velverel.testing.GameTest;

import gameserver.GameHttpServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PluginWalletTest extends GameTest {
	private static KeyPair appKey;
	private GameHttpServer server;
	private InterfacePlugin wallet;

	@Override
	protected void beforeStart() throws Exception {
		// Kept static so that the RSA pair is generated only once for all tests.
		if (appKey == null) {
			appKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		install("com.android.vending");
		InAppBillingService.addSku("gem_100", "$0.99");
		InAppBillingService.addSku("gem_500", "$4.99");
		// Port 0 takes any free port, which url() reads back with getPort.
		server = GameHttpServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String url(GameHttpServer s, String path) {
		return "http://127.0.0.1:" + s.getPort() + path;
	}

	private void configure(String verifyUrl) throws Exception {
		wallet = (InterfacePlugin) plugin("PluginWallet");
		// Only one product name is given for two products, so prices are keyed "Gems" for gem_100
		// and the id for gem_500.
		wallet.changeConfigs(json("{\"products\":[\"gem_100\",\"gem_500\"],\"productNames\":[\"Gems\"],\"clientId\":3}")
				.put("secret", Base64.getEncoder().encodeToString(appKey.getPublic().getEncoded()))
				.put("generateUrl", url(server, "/generate")).put("verifyUrl", verifyUrl));
		// Lets the asynchronous billing setup finish before commands are sent.
		idle();
	}

	/** Buys gem_100; the buy screen is paid with signingKey, or cancelled when it is null. */
	private Object[] buy(int requestCode, PrivateKey signingKey) throws Exception {
		wallet.sendCommand(requestCode, 0, json("{\"product\":\"gem_100\",\"uid\":\"u1\",\"sid\":\"s1\"}"));
		return answerBuyScreen(requestCode, signingKey);
	}

	private Object[] answerBuyScreen(int requestCode, PrivateKey signingKey) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("gem_100", buy.getStringExtra("sku"));
		// The buy request carries a payload beginning with an invoice field.
		assertTrue(buy.getStringExtra("developerPayload").startsWith("{\"invoice\":"));
		// A null key leaves the purchase unpaid, so the buy screen comes back cancelled.
		InAppBillingService.setNextPurchasePaid(signingKey);
		Instrumentation.ActivityResult answer = InAppBillingService.buyScreenResult(buy);
		shadowOf(activity).receiveResult(buy, answer.getResultCode(), answer.getResultData());
		return result(requestCode);
	}

	@Test
	public void pricesAreKeyedByProductName() throws Exception {
		configure(url(server, "/verify"));
		wallet.sendCommand(1, 3, json("{}"));
		Object[] answer = result(1);
		assertEquals(0, answer[0]);
		assertEquals("{\"Gems\":\"$0.99\",\"gem_500\":\"$4.99\"}", json((String) answer[1]).getJSONObject("payPrices").toString());
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		configure(url(server, "/verify"));
		assertEquals(4, buy(2, null)[0]);
	}

	@Test
	public void paidPurchaseIsVerifiedThenConsumed() throws Exception {
		configure(url(server, "/verify"));
		assertEquals(0, buy(2, appKey.getPrivate())[0]);
		// After a verified purchase, the owned-purchase list eventually empties as the plugin
		// consumes it.
		waitFor(() -> InAppBillingService.bind(activity).getPurchases(3, activity.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void secondPurchaseWhilePendingIsBusy() throws Exception {
		configure(url(server, "/verify"));
		wallet.sendCommand(2, 0, json("{\"product\":\"gem_100\",\"uid\":\"u1\",\"sid\":\"s1\"}"));
		// Idling lets the first buy screen start, so the second request arrives while the first is
		// pending.
		idle();
		wallet.sendCommand(3, 0, json("{\"product\":\"gem_500\",\"uid\":\"u1\",\"sid\":\"s1\"}"));
		assertEquals(2, result(3)[0]);
		// The pending first purchase is then cancelled and answers 4.
		assertEquals(4, answerBuyScreen(2, null)[0]);
	}

	@Test
	public void withoutSecretOrVerifyUrlBillingIsNotSetUp() throws Exception {
		wallet = (InterfacePlugin) plugin("PluginWallet");
		// Without a verifyUrl, billing is never set up and queries answer 1.
		wallet.changeConfigs(json("{\"products\":[\"gem_100\"],\"secret\":\"key\"}"));
		idle();
		wallet.sendCommand(1, 3, json("{}"));
		assertEquals(1, result(1)[0]);
	}

	@Test
	public void purchaseSignedWithAnotherKeyFails() throws Exception {
		configure(url(server, "/verify"));
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		assertEquals(4, buy(2, other.getPrivate())[0]);
	}

	@Test
	public void purchaseTheServerDidNotIssueFails() throws Exception {
		// Invoices come from the first server's /generate while verification goes to this second
		// server, so the purchase fails with 4.
		GameHttpServer otherServer = GameHttpServer.start(0);
		try {
			configure(url(otherServer, "/verify"));
			assertEquals(4, buy(2, appKey.getPrivate())[0]);
		} finally {
			otherServer.stop();
		}
	}

	@Test
	public void requestsWaitingForAFailedSetupFail() throws Exception {
		// Without the store package setup fails, and the query sent before it finishes answers 4.
		shadowOf(activity.getPackageManager()).removePackage("com.android.vending");
		wallet = (InterfacePlugin) plugin("PluginWallet");
		wallet.changeConfigs(json("{\"products\":[\"gem_100\"],\"secret\":\"key\",\"verifyUrl\":\"v\"}"));
		wallet.sendCommand(1, 3, json("{}"));
		assertEquals(4, result(1)[0]);
	}
}
