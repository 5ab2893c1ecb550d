/*
 * Collects form fields in insertion order; execute() then sends them as a URL-encoded POST on a
 * new thread and posts the outcome to the main looper. Putting a key again replaces its value but
 * keeps its first position.
 */
package com.velverel.plugin.BaseUtil;

import android.os.Handler;
import android.os.Looper;

import com.velverel.plugin.weiXinUtil.Util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * POSTs form fields to a URL off the UI thread and calls back on the UI thread with (true, body)
 * for a 2xx answer, else (false, reason).
 */
public class HttpRequestTask {
	private final String url;
	private final TaskCallback callback;
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public HttpRequestTask(String url, TaskCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	/**
	 * Adds clientId and func, then every key of extra as a string through optString. Keys in extra
	 * named clientId or func overwrite those two.
	 */
	public void setGenerateParams(int clientId, String func, JSONObject extra) {
		params.put("clientId", String.valueOf(clientId));
		params.put("func", func);
		if (extra != null) {
			Iterator<String> keys = extra.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				params.put(key, extra.optString(key));
			}
		}
	}

	public void setParams(Map<String, String> map) {
		params.putAll(map);
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				String result;
				try {
					StringBuilder form = new StringBuilder();
					for (Map.Entry<String, String> e : params.entrySet()) {
						if (form.length() > 0) {
							form.append('&');
						}
						// Null values are sent as empty, so {func=login, name=null} becomes
						// func=login&name=.
						form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					int status = conn.getResponseCode();
					// Any 2xx status is success. Any other status gives only its text, for example
					// 404 gives "HTTP 404".
					ok = status / 100 == 2;
					result = ok ? Util.readAll(conn.getInputStream()) : "HTTP " + status;
					conn.disconnect();
				} catch (Exception e) {
					// Connection or I/O failures become the exception's text, with success false.
					result = String.valueOf(e);
				}
				final boolean isSuccess = ok;
				final String body = result;
				// The callback runs on the main thread, once per execute().
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onTaskCallback(isSuccess, body);
					}
				});
			}
		}).start();
	}
}
