/*
 * Collects a query's results in two maps keyed by product id, one for product details and one for
 * owned purchases, filled by package-level adders and read or pruned by callers; an unknown id
 * gives null.
 */
package com.velverel.plugin.WalletUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and product details that a query found.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
