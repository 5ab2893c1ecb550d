/*
 * Shows a URL in a full-screen translucent dialog built from the webview_fullscreen layout, with a
 * ProgressDialog spinner while each page loads. Each page start is first offered to the delegate's
 * checkRedirectUrl. A true result, a load error or an SSL error each ends in onClose, which tears
 * down the WebView, dismisses the dialog and calls closeWebView. When closable is true, the back
 * key and the back button walk the web history, and the close button closes the dialog. Otherwise
 * the button bar is hidden and drags inside the page are swallowed. onCreate, reached through
 * show, must run before the spinner, the WebView or setTitle are used.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class WebViewDialog extends Dialog {

	public interface WebViewDialogDelegate {
		public void closeWebView();

		public boolean checkRedirectUrl(String url);
	}

	private ProgressDialog mSpinner;
	private String requestUrl;
	private WebViewDialogDelegate delegate;
	/**
	 * When false, back is ignored and there are no buttons, so only the delegate's redirect check
	 * or an error can close the dialog.
	 */
	private boolean closable;
	/*
	  Creates a full-screen dialog that loads the given URL.
	 * @param context
	 *            The Activity context
	 * @param url
	 *            The URL to load
	 * @param delegate
	 *            The callback interface
	 * @param closable
	 *            Whether the back and close buttons are available
	 */
	public WebViewDialog(Context context, String url, WebViewDialogDelegate delegate, boolean closable) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.requestUrl = url;
		this.delegate = delegate;
		this.closable = closable;
	}
	
	/**
	 * Teardown exceptions are swallowed, such as mSpinner still being null when onCreate never
	 * ran. This way dismiss and the delegate call still happen.
	 */
	private void onClose() {
		try {
			mSpinner.dismiss();

			if (mWebView != null) {
				mWebView.stopLoading();
				mWebView.destroy();
				// Clearing the field makes onBack do nothing once the dialog is closing.
				mWebView = null;
			}
		} catch (Exception e) {
			
		}

		dismiss();
		
		if (delegate != null) {
			delegate.closeWebView();
		}
	}
	
	/**
	 * Goes back in web history when possible; on the first page it closes the dialog instead.
	 */
	private void onBack() {
		if (mWebView == null) {
			return;
		}
		
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			onClose();
		}
	}

	private WebView 	 mWebView;
	
	private class CSWebViewClient extends WebViewClient {
		private WebViewDialogDelegate clientDelegate;

		private CSWebViewClient(WebViewDialogDelegate clientDelegate) {
			this.clientDelegate = clientDelegate;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			onClose();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Checked before the spinner appears, so a matching URL closes the dialog without
			// loading it or showing progress.
			if (clientDelegate != null && clientDelegate.checkRedirectUrl(url)) {
				//close the window and finish this page
				onClose();
				return;
			}

			super.onPageStarted(view, url, favicon);

			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mSpinner.isShowing()) {
				mSpinner.dismiss();
			}

		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The load is cancelled rather than continued, and then the dialog closes.
			handler.cancel();
			onClose();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		setContentView(R.layout.webview_fullscreen);
		mWebView = (WebView) findViewById(R.id.webview);
		Button button_back = (Button) findViewById(R.id.back);
		Button button_close = (Button) findViewById(R.id.close);
		
		mWebView.setScrollContainer(false);
		
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new CSWebViewClient(delegate));
		mWebView.loadUrl(requestUrl);

		//creat close button event
		if (closable) {
			button_back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBack();
				}
			});

			button_close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClose();
				}
			});
		} else {
			// Hides the bar that holds the back and close buttons.
			findViewById(R.id.relayout).setVisibility(View.GONE);

      mWebView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						view.performClick();
					}

          // Returning true only for ACTION_MOVE consumes drags so the page cannot scroll, while
          // taps still reach the WebView. performClick on ACTION_DOWN keeps click handling for
          // accessibility.
          return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
        }
      });
		}
		//show the web view window
		mWebView.setVisibility(View.VISIBLE);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The spinner is created here, not in the constructor, so the WebViewClient callbacks
		// depend on onCreate having run.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		if (closable) {
			OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		        @Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        	if (keyCode == KeyEvent.KEYCODE_BACK) {
		        		onBack();
		                return true;
		            }
		        	
		            return false;
		        }
		    };
		    
		    // The spinner gets the same listener: while it is showing, a back press also navigates
		    // or closes, instead of only cancelling the spinner.
		    mSpinner.setOnKeyListener(keyListener);
		    setOnKeyListener(keyListener);
		} else {
			mSpinner.setCancelable(false);
			setCancelable(false);
		}

		// Window features must be requested before setContentView, which happens in setUpWebView,
		// so this call comes before it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		setUpWebView();
	}

	/**
	 * Works only after onCreate has set the layout; before that the title view is not found.
	 */
	public void setTitle(String title) {
		TextView dlg_title = (TextView) findViewById(R.id.title);
		dlg_title.setText(title);
	}


}
