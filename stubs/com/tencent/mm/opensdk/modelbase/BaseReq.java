package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat SDK (WeChat app and SDK, not rebuilt): a request sent to WeChat.
 */
public abstract class BaseReq {
	public String transaction;

	public abstract int getType();

	public boolean checkArgs() {
		return true;
	}
}
