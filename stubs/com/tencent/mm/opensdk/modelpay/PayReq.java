package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK (WeChat app and SDK, not rebuilt): a payment of an order.
 */
public class PayReq extends BaseReq {
	public static final int TYPE = 5;
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
	public String extData;

	public int getType() {
		return TYPE;
	}

	public boolean checkArgs() {
		for (String s : new String[] { appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign }) {
			if (s == null || s.isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
