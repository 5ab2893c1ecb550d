/*
 * Loads a bitmap from a file path, encodes a bitmap to bytes, and fetches a URL's body as UTF-8
 * text over HttpURLConnection with ten-second timeouts.
 */
package com.velverel.plugin.weiXinUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

	/**
	 * Returns null when the path is empty or the file cannot be decoded.
	 */
	public static Bitmap getSDCardImg(String imagePath) {
		// The readability check turns missing or unreadable files into null before decodeFile is
		// tried.
		if (imagePath == null || imagePath.isEmpty() || !new File(imagePath).canRead()) {
			return null;
		}
		return BitmapFactory.decodeFile(imagePath);
	}

	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Bitmaps with alpha become PNG so transparency survives; others become JPEG at quality
		// 100.
		bmp.compress(bmp.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, output);
		if (needRecycle) {
			// Recycling comes only after compress, which needs the pixels; the caller must not use
			// bmp afterwards.
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * Returns the body of a 2xx answer, or null on any failure.
	 */
	public static String executeHttpGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Integer division keeps only the status class, so 204 gives 2 and passes, while 301
			// gives 3 and returns null.
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
