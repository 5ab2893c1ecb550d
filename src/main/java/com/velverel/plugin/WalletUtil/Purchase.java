/*
 * Wraps one purchase record, keeping the raw JSON and signature as given and reading the product
 * id, payload and token once, in the constructor.
 */
package com.velverel.plugin.WalletUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Play reports it: the signed JSON, its signature and the fields read from it.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;
	private final String mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		// Malformed JSON throws JSONException here, so no half-built Purchase exists.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// The token comes from "token", or from "purchaseToken" when that key is absent; optString
		// gives an empty string when both are missing.
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
