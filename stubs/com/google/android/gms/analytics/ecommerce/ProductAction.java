package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics (a Play services host API, not rebuilt): what was done with the
 * products of an ecommerce hit.
 */
public class ProductAction {
	public static final String ACTION_PURCHASE = "purchase";
	private final Map<String, String> mFields = new HashMap<String, String>();

	public ProductAction(String action) {
		mFields.put("&pa", action);
	}

	public ProductAction setTransactionId(String transactionId) {
		mFields.put("&ti", transactionId);
		return this;
	}

	public Map<String, String> fields() {
		return mFields;
	}
}
