package com.tendcloud.tenddata;

/**
 * Stand-in for the TalkingData game analytics SDK (an analytics service, not rebuilt).
 */
public class TDGAMission {
	public static void onBegin(String missionId) {
		TalkingDataGA.record("missionBegin:" + missionId, null);
	}

	public static void onCompleted(String missionId) {
		TalkingDataGA.record("missionCompleted:" + missionId, null);
	}

	public static void onFailed(String missionId, String cause) {
		TalkingDataGA.record("missionFailed:" + missionId + ":" + cause, null);
	}
}
