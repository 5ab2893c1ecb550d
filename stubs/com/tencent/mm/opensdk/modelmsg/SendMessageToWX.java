package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK (WeChat app and SDK, not rebuilt): sharing a message.
 */
public final class SendMessageToWX {
	public static final int TYPE = 2;

	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;
		public WXMediaMessage message;
		public int scene;

		public int getType() {
			return TYPE;
		}

		public boolean checkArgs() {
			return message != null && message.mediaObject != null && message.mediaObject.checkArgs();
		}
	}

	public static class Resp extends BaseResp {
		public int getType() {
			return TYPE;
		}
	}
}
