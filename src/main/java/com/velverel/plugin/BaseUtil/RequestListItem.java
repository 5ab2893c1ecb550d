package com.velverel.plugin.BaseUtil;

import com.velverel.plugin.PluginUtils;

import org.json.JSONObject;

/**
 * One queued piece of plugin work. Items with a request code below 0 are internal and report
 * nothing.
 */
public class RequestListItem {
	private final int requestCode;
	private final int func;
	private final Object pluginParam;
	private final JSONObject params;

	public RequestListItem(int requestCode, int func, Object pluginParam, JSONObject params) {
		this.requestCode = requestCode;
		this.func = func;
		this.pluginParam = pluginParam;
		this.params = params;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public int getFunc() {
		return func;
	}

	public Object getPluginParam() {
		return pluginParam;
	}

	public JSONObject getParams() {
		return params;
	}

	public void result(int code, String text) {
		// Results go back under this item's request code through onPluginResultAsync; code 0 is
		// reported.
		if (requestCode >= 0) {
			PluginUtils.onPluginResultAsync(requestCode, code, text);
		}
	}
}
