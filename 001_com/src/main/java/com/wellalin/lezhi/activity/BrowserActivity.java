/*
 * Shows a web page in an in-app WebView with back, forward and close buttons and a progress bar.
 * The address comes from the "url" query parameter of the intent's data URI when a URI is present,
 * otherwise from a "url" extra. It is loaded only if it is a non-empty http or https URL;
 * otherwise a toast reports it as invalid. The chrome client feeds load progress into the bar,
 * while the view client shows the bar when a page starts and hides it when the page finishes or
 * fails.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

public class BrowserActivity extends Activity {
	
	private WebView browser;
	private ImageButton backButton, forwardButton, closeButton;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browser);
		
		backButton = (ImageButton) findViewById(R.id.browser_back_button);
		forwardButton = (ImageButton) findViewById(R.id.browser_forward_button);
		closeButton = (ImageButton) findViewById(R.id.browser_close_button);
		progressBar = (ProgressBar) findViewById(R.id.browser_progress_bar);
		
		// Each navigation button stops the current load before acting.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				browser.stopLoading();
				browser.goBack();
			}
		});
		
		forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				browser.stopLoading();
				browser.goForward();
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				browser.stopLoading();
				finish();
			}
		});
		
		// Assigned after the click listeners are set; they only read it on click, which happens
		// after onCreate.
		browser = (WebView) findViewById(R.id.bshare_web);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setBuiltInZoomControls(true);
		browser.getSettings().setSupportZoom(true);
		browser.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		browser.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		browser.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				// Reset to 0 at each page start so the previous page's progress does not carry
				// over.
				progressBar.setProgress(0);
				super.onPageStarted(view, url, favicon);
			}
			
			public void onPageFinished(WebView view, String url) {
				if (progressBar.getVisibility() == View.VISIBLE)
					progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (progressBar.getVisibility() == View.VISIBLE)
					progressBar.setVisibility(View.GONE);
				// The WebView's error description is shown to the user as is.
				Toast.makeText(BrowserActivity.this, description, Toast.LENGTH_SHORT).show();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		
		Uri uri = getIntent().getData();
		String url;
		if (uri != null) {
			// When a data URI is present but lacks a "url" parameter, url is null and the "url"
			// extra is not consulted.
			url = uri.getQueryParameter("url");
		} else {
			url = getIntent().getStringExtra("url");
		}
		if (!TextUtils.isEmpty(url) && URLUtil.isNetworkUrl(url)) {
			browser.loadUrl(url);
		} else {
			Toast.makeText(this, R.string.browser_invalid_url, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any load and hides the bar, then passes the key to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && browser != null) {
			browser.stopLoading();
			if (progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setVisibility(View.GONE);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
