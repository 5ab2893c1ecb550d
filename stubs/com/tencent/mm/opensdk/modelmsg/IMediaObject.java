package com.tencent.mm.opensdk.modelmsg;

/**
 * Stand-in for the WeChat SDK (WeChat app and SDK, not rebuilt): what a message carries.
 */
public interface IMediaObject {
	boolean checkArgs();
}
