/*
 * Wraps a WebViewDialog and acts as its delegate. It treats a URL as the close URL when closeUrl
 * is non-empty and the URL starts with closeUrl.
 */
package com.velverel.lib;

import android.content.Context;

public class CSWebView implements WebViewDialog.WebViewDialogDelegate {

	public CSWebView(Context context, String title, String contentUrl, String closeUrl){

		dialog = new WebViewDialog(context, contentUrl, this, true);
		this.closeUrl = closeUrl;
		this.title = title;
	}
	
	public void show(){
		this.dialog.show();
		this.dialog.setTitle(title);
	}

	@Override
	public void closeWebView() {
	}

	@Override
	public boolean checkRedirectUrl(String url) {
		return !"".equals(this.closeUrl) && url.startsWith(closeUrl);
	}

	private WebViewDialog dialog;
	private String title;
	private String closeUrl;
}
