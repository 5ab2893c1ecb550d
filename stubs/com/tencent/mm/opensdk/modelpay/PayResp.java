package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK (WeChat app and SDK, not rebuilt): the payment's outcome.
 */
public class PayResp extends BaseResp {
	public String prepayId;

	public int getType() {
		return PayReq.TYPE;
	}
}
