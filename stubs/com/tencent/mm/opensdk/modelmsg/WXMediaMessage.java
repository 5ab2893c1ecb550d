package com.tencent.mm.opensdk.modelmsg;

/**
 * Stand-in for the WeChat SDK (WeChat app and SDK, not rebuilt): a message to share.
 */
public class WXMediaMessage {
	public String title;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}
}
