package com.tendcloud.tenddata;

/**
 * Stand-in for the TalkingData game analytics SDK (an analytics service, not rebuilt).
 */
public class TDGAItem {
	public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
		TalkingDataGA.record("purchase:" + item + ":" + itemNumber + ":" + priceInVirtualCurrency, null);
	}

	public static void onUse(String item, int itemNumber) {
		TalkingDataGA.record("use:" + item + ":" + itemNumber, null);
	}
}
