package com.tencent.mm.opensdk.modelmsg;

/**
 * Stand-in for the WeChat SDK (WeChat app and SDK, not rebuilt): a web page link.
 */
public class WXWebpageObject implements IMediaObject {
	public String webpageUrl;

	public boolean checkArgs() {
		return webpageUrl != null && !webpageUrl.isEmpty();
	}
}
