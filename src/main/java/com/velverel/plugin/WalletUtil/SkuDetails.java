/*
 * Parses one product description from JSON, keeping only its id and price text; missing fields
 * read as empty strings, and invalid JSON throws.
 */
package com.velverel.plugin.WalletUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as Play describes it.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
