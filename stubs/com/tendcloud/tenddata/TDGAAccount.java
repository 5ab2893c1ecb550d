package com.tendcloud.tenddata;

/**
 * Stand-in for the TalkingData game analytics SDK (an analytics service, not rebuilt): the
 * player's account, recorded as it is set.
 */
public class TDGAAccount {
	public enum AccountType {
		ANONYMOUS, REGISTERED, TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7
	}

	private final String mAccountId;

	private TDGAAccount(String accountId) {
		mAccountId = accountId;
	}

	public static TDGAAccount setAccount(String accountId) {
		TalkingDataGA.record("account:" + accountId, null);
		return new TDGAAccount(accountId);
	}

	public void setGameServer(String gameServer) {
		TalkingDataGA.record("account:" + mAccountId + ":server:" + gameServer, null);
	}

	public void setAccountType(AccountType type) {
		TalkingDataGA.record("account:" + mAccountId + ":type:" + type, null);
	}

	public void setLevel(int level) {
		TalkingDataGA.record("account:" + mAccountId + ":level:" + level, null);
	}
}
