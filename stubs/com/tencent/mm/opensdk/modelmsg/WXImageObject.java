package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the WeChat SDK (WeChat app and SDK, not rebuilt): an image, kept as its bytes.
 */
public class WXImageObject implements IMediaObject {
	public byte[] imageData;

	public WXImageObject(Bitmap bitmap) {
		if (bitmap != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.JPEG, 85, out);
			imageData = out.toByteArray();
		}
	}

	public boolean checkArgs() {
		return imageData != null && imageData.length > 0;
	}
}
