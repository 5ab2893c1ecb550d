package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing service (billing is not rebuilt), reached where the Play
 * Store (com.android.vending) is installed. It serves SKU details from a catalogue of its own
 * that the launcher or a test fills, owns only purchases that were paid and not yet consumed, and
 * its buy screen answers every purchase as cancelled by the user: only a test's own call
 * (setNextPurchasePaid) makes the next one paid, signed with the key that test made.
 */
public class InAppBillingService {
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	private static final Map<String, String> sCatalogue = new LinkedHashMap<String, String>();
	private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>();
	private static PrivateKey sNextPaidKey;
	private static final SecureRandom sRandom = new SecureRandom();

	public static InAppBillingService bind(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
			return new InAppBillingService();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static synchronized void addSku(String sku, String price) {
		sCatalogue.put(sku, price);
	}

	public static synchronized void setNextPurchasePaid(PrivateKey signingKey) {
		sNextPaidKey = signingKey;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		synchronized (InAppBillingService.class) {
			// Only productId, type and price are given. Play's details also carry title,
			// description and price_amount_micros.
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (sCatalogue.containsKey(sku)) {
					details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type)
							+ ",\"price\":" + JSONObject.quote(sCatalogue.get(sku)) + "}");
				}
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (InAppBillingService.class) {
			// Every owned purchase is returned whatever the type, with no INAPP_PURCHASE_ITEM_LIST
			// and no continuation token, unlike Play.
			for (String[] owned : sOwned.values()) {
				data.add(owned[0]);
				signatures.add(owned[1]);
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	/**
	 * 4 (item unavailable) for a SKU outside the catalogue, else the buy screen's intent.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		synchronized (InAppBillingService.class) {
			if (!sCatalogue.containsKey(sku)) {
				b.putInt("RESPONSE_CODE", 4);
				return b;
			}
		}
		Intent buy = new Intent(ACTION_PURCHASE);
		buy.putExtra("packageName", packageName);
		buy.putExtra("sku", sku);
		buy.putExtra("developerPayload", developerPayload);
		b.putInt("RESPONSE_CODE", 0);
		// A plain Intent, where Play gives a PendingIntent.
		b.putParcelable("BUY_INTENT", buy);
		return b;
	}

	/**
	 * The buy screen's answer to buyIntent.
	 */
	public static synchronized Instrumentation.ActivityResult buyScreenResult(Intent buyIntent) throws Exception {
		Intent data = new Intent();
		PrivateKey key = sNextPaidKey;
		sNextPaidKey = null;
		if (key == null) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String token = Long.toHexString(sRandom.nextLong() & Long.MAX_VALUE);
		String json = new JSONObject().put("orderId", "GPA." + token)
				.put("packageName", buyIntent.getStringExtra("packageName"))
				.put("productId", buyIntent.getStringExtra("sku"))
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", buyIntent.getStringExtra("developerPayload"))
				.put("purchaseToken", token).toString();
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(key);
		sig.update(json.getBytes("UTF-8"));
		String signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
		sOwned.put(token, new String[] { json, signature });
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (InAppBillingService.class) {
			return sOwned.remove(purchaseToken) != null ? 0 : 8;
		}
	}
}
