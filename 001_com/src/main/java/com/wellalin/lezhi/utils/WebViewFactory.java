/*
 * Builds a new WebView on every getWebView call by inflating a layout with the application context
 * and applying a fixed set of settings: JavaScript on, plugins off, cache preferred, and zoom
 * controls chosen by SystemInfo. releaseWebView stops a view and detaches its clients when the
 * caller is done with it. Nothing is pooled, and release does nothing.
 */
package com.wellalin.lezhi.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.info.SystemInfo;

/**
 * Factory class for creating WebView.
 */
public class WebViewFactory {
	
	public WebViewFactory(){
	}
	
	public WebView getWebView() {
		return createWebView();
	}

	public void release() {
	}
	
	/**
	 * Only stops loading and drops the client references; the view itself is not destroyed, so the
	 * caller still owns it.
	 */
	public void releaseWebView(WebView webView) {
		// Stop loading.
		webView.stopLoading();
		// Remove references to listeners
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
	}
	
	private WebView createWebView() {
		// Inflated with no parent, so the root element of my_browser must itself be a WebView, or
		// the cast throws ClassCastException.
		WebView webView = (WebView) LayoutInflater.from(LezhiApplication.getContext()).inflate(R.layout.my_browser, null);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(false);
		// Cached content is used whenever present, even if stale, and the network is used only on
		// a miss.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
		// Only the on-screen zoom controls depend on this setting; pinch zoom support is always
		// enabled just below.
		boolean displaySystemZoom = SystemInfo.displaySystemZoom(LezhiApplication.getContext());
		webView.getSettings().setBuiltInZoomControls(displaySystemZoom);
		webView.getSettings().setSupportZoom(true);
		
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// Returning false leaves the long click unconsumed, so the view's default long-press
		// handling still runs.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		return webView;
	}

}
