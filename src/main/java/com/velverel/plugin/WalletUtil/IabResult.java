package com.velverel.plugin.WalletUtil;

/**
 * The outcome of a billing operation: Play's response code (0 ok, 1 user cancelled, 3 billing
 * unavailable, 7 already owned ...) or one of IabHelper's own negative codes, with a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is appended to the message: "Owned" with response 7 prints as "IabResult: Owned
		// (response: 7)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	/**
	 * Only the OK code counts as success, so a user cancel (1) is a failure too.
	 */
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage;
	}
}
