package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics (a Play services host API, not rebuilt): a product of an
 * ecommerce hit.
 */
public class Product {
	private final Map<String, String> mFields = new HashMap<String, String>();

	public Product setName(String name) {
		mFields.put("nm", name);
		return this;
	}

	public Product setPrice(double price) {
		mFields.put("pr", Double.toString(price));
		return this;
	}

	public Map<String, String> fields() {
		return mFields;
	}
}
