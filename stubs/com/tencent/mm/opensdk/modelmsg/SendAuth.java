package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK (WeChat app and SDK, not rebuilt): sign-in with WeChat.
 */
public final class SendAuth {
	public static final int TYPE = 1;

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		public int getType() {
			return TYPE;
		}

		public boolean checkArgs() {
			return scope != null && !scope.isEmpty();
		}
	}

	public static class Resp extends BaseResp {
		public String code;
		public String state;

		public int getType() {
			return TYPE;
		}
	}
}
