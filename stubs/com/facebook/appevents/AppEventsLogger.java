package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's app events (an analytics service, not rebuilt): records each
 * event with its parameters; a purchase is the event fb_mobile_purchase with amount and currency.
 */
public class AppEventsLogger {
	private static final List<String> sEvents = new ArrayList<String>();
	private static final List<Bundle> sParams = new ArrayList<Bundle>();

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	/**
	 * Only recorded, in order, and nothing reaches Facebook.
	 */
	public void logEvent(String eventName, Bundle parameters) {
		synchronized (sEvents) {
			sEvents.add(eventName);
			sParams.add(parameters == null ? new Bundle() : new Bundle(parameters));
		}
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
		Bundle p = parameters == null ? new Bundle() : new Bundle(parameters);
		p.putString("fb_currency", currency.getCurrencyCode());
		p.putString("_valueToSum", purchaseAmount.toPlainString());
		logEvent("fb_mobile_purchase", p);
	}

	public static List<String> getLoggedEvents() {
		synchronized (sEvents) {
			return new ArrayList<String>(sEvents);
		}
	}

	public static Bundle getLoggedParams(int index) {
		synchronized (sEvents) {
			return sParams.get(index);
		}
	}
}
