package com.tendcloud.tenddata;

/**
 * Stand-in for the TalkingData game analytics SDK (an analytics service, not rebuilt).
 */
public class TDGAVirtualCurrency {
	public static void onReward(double virtualCurrencyAmount, String reason) {
		TalkingDataGA.record("reward:" + virtualCurrencyAmount + ":" + reason, null);
	}
}
