/*
 * Wraps the billing service for setup, inventory queries, purchases and consumption. startSetup()
 * must come first: it stores the bound service, or null on failure, and every later call checks
 * that field. Queries and consumption run on new threads and report through mHandler. A purchase
 * starts the buy screen and stays pending in mRequestCode and mPurchaseListener until
 * handleActivityResult() gets the matching answer. verifyPurchase() uses the key in
 * mSignatureBase64.
 */
package com.velverel.plugin.WalletUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's client of Google Play in-app billing (API 3). Every purchase that Play reports is
 * checked against the signature made with the app's key; one that does not verify is a failure.
 */
public class IabHelper {
	/**
	 * The non-negative codes are the billing service's own. The negative -100x codes mark failures
	 * found here, such as a bad response, failed verification or a cancel.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	/**
	 * Bundle and intent extra keys of billing API version 3.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Setup, inventory and consume results are posted here so they run on the main thread.
	 * Purchase results are delivered directly on the calling thread instead.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until setup succeeds, and set back to null by a failed setup. Calls made while it is
	 * null report BILLING_UNAVAILABLE (3).
	 */
	private InAppBillingService mService;
	private boolean mDebugLog;
	/**
	 * Request code and listener of the one pending purchase. A second launch replaces both, so
	 * only the latest flow is answered.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context rather than the one passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Connects to the Play billing service and checks that in-app billing is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup runs on the caller's thread. Only the listener call is deferred through mHandler,
		// so it runs after startSetup() returns, even when called on the main thread.
		mService = InAppBillingService.bind(mContext);
		int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
				: mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
		final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
				? "Setup successful." : "Error checking for billing v3 support.");
		// A failed check drops the service, so later calls report unavailable instead of using it.
		if (result.isFailure()) {
			mService = null;
		}
		logDebug(result.toString());
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	/**
	 * Queries the owned purchases and, when asked, the details of moreSkus, off the UI thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				// Owned purchases come first. SKU details are fetched only when that succeeded,
				// details were asked for and moreSkus is non-null.
				int response = queryPurchases(inv);
				if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreSkus != null) {
					response = querySkuDetails(inv, moreSkus);
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Inventory refresh successful." : "Error refreshing inventory.");
				mHandler.post(new Runnable() {
					public void run() {
						// The inventory is handed over only on success; on failure the listener
						// gets null.
						listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inv) {
		if (mService == null) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
		// The continuation token is null, so only the first page of owned purchases is read.
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
		// data and signatures are parallel lists: entry i of one belongs to entry i of the other.
		// A purchase that fails verification is logged and left out without failing the query. An
		// exception, including a signature list shorter than the data list, ends the query with
		// BAD_RESPONSE (-1002).
		for (int i = 0; i < data.size(); i++) {
			try {
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
				} else {
					Log.w(TAG, "Purchase signature verification FAILED: " + data.get(i));
				}
			} catch (Exception e) {
				return IABHELPER_BAD_RESPONSE;
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks for all the given SKUs in one request and adds one SkuDetails per returned JSON entry.
	 * Any exception while adding fails the whole query.
	 */
	private int querySkuDetails(Inventory inv, List<String> skus) {
		Bundle query = new Bundle();
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		try {
			for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
				inv.addSkuDetails(new SkuDetails(json));
			}
		} catch (Exception e) {
			return IABHELPER_BAD_RESPONSE;
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Failures before the buy screen starts go straight to the listener, on the caller's
		// thread, with no purchase.
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service not connected."), null);
			return;
		}
		Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		// Stored only once a buy intent is in hand, so a failed request leaves an earlier pending
		// flow as it was.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		Intent buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
		// The answer reaches act's onActivityResult, which must pass it to handleActivityResult()
		// for the listener to be called.
		act.startActivityForResult(buyIntent, requestCode);
	}

	/**
	 * Takes the buy flow's answer; returns false for a request code that is not the flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before answering, so each flow's listener is called at most once and a repeated
		// result is ignored.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK (0).
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// Three outcomes. RESULT_OK with code 0 needs purchase data and a signature that verifies.
		// RESULT_OK with any other code passes that code through. Any other result code, such as
		// RESULT_CANCELED, becomes USER_CANCELLED (-1005).
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
							"Signature verification failed"), null);
					return true;
				}
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
						new Purchase(purchaseData, signature));
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchashing item."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// The purchase is consumed by its token. The listener gets the purchase and the
				// service's code, or BILLING_UNAVAILABLE when setup did not succeed.
				int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
						: mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * True when signature is the app key's SHA1withRSA signature of signedData.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded from Base64 as X.509 on every call. Any failure (bad Base64, bad
			// key, bad signature bytes) is logged and counts as not verified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signed bytes are the purchase JSON exactly as received, in UTF-8, so it must
			// reach here unchanged.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed", e);
			return false;
		}
	}

	/**
	 * Messages reach Log.d only after enableDebugLogging(true).
	 */
	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
