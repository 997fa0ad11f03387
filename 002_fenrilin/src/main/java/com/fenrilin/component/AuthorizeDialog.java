/*
 * Runs a platform's authorization inside a dialog. onCreate fetches the authorize page address on
 * a background thread and loads it in the WebView, and the WebViewClient watches every navigation
 * for the callback address. The first callback that arrives goes to onCallback, which exchanges
 * the URL for a token and then user info, again off the UI thread. finish then shows a success or
 * failure toast and dismisses the dialog, and on success with shareAfter set it starts sharing on
 * the same platform. callbackHandled is the only state these steps share, and it keeps the
 * exchange to a single run.
 */
package com.fenrilin.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fenrilin.BShare;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.platform.BasePlatform;
import com.fenrilin.utils.BSUtils;

/**
 * 平台授权对话框: 在 WebView 里打开平台的授权页, 截住回调地址 http://localhost/share,
 * 换取令牌和用户信息, 提示结果后关闭, 成功时接着分享(shareAfter)。
 */
public class AuthorizeDialog extends Dialog {
	/**
	 * Matched as a prefix, so the callback still counts when the page appends its query string
	 * with the token and verifier.
	 */
	private static final String CALLBACK_URL = "http://localhost/share";

	private final BasePlatform platform;
	private final boolean shareAfter;
	private WebView webView;
	private View progressBar;
	/**
	 * Set on the first callback and never cleared, because onCallback can be reached from both
	 * shouldOverrideUrlLoading and onPageStarted. Without it the token exchange could run twice
	 * for one redirect.
	 */
	private boolean callbackHandled;

	public AuthorizeDialog(Context context, BasePlatform platform) {
		this(context, platform, true);
	}

	public AuthorizeDialog(Context context, BasePlatform platform, boolean shareAfter) {
		// The theme is looked up by name, and BSUtils gives 0 when no bshare_dialog style exists
		// in the app package.
		super(context, BSUtils.getResourseIdByName(context, "style", "bshare_dialog"));
		this.platform = platform;
		this.shareAfter = shareAfter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(id("layout", "bshare_browser"));
		progressBar = findViewById(id("id", "browser_progress_bar"));
		webView = (WebView) findViewById(id("id", "bshare_web"));
		webView.getSettings().setJavaScriptEnabled(true);
		// Only the callback address is intercepted, and only the progress bar is toggled; every
		// other address loads normally because the client returns false for it.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from requesting the callback address itself.
				if (url.startsWith(CALLBACK_URL)) {
					onCallback(url);
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A second check for loads that reach onPageStarted. It stops the request before
				// the progress bar is shown, so the bar never appears for the callback.
				if (url.startsWith(CALLBACK_URL)) {
					view.stopLoading();
					onCallback(url);
					return;
				}
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});

		// 取授权页地址要访问网络
		new AsyncTask<Object, Object, String>() {
			@Override
			protected String doInBackground(Object... params) {
				return platform.getUrl();
			}

			@Override
			protected void onPostExecute(String url) {
				// A null address means the platform produced no authorize page, so the dialog
				// closes with the failure toast. BasePlatform's default getUrl always returns
				// null, which sends every platform that does not override it down this path.
				if (url == null) {
					finish(false);
				} else {
					webView.loadUrl(url);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 回调地址带着 oauth_token 和 oauth_verifier
	private void onCallback(final String url) {
		if (callbackHandled) {
			return;
		}
		callbackHandled = true;
		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				// A null token fails the whole authorization. The user-info step runs only after a
				// token exists, and its return value is not checked, so a user lookup that fails
				// still counts as success.
				TokenInfo tokenInfo = platform.retrieveTokenInfo(getContext(), Uri.parse(url));
				if (tokenInfo == null) {
					return false;
				}
				platform.retrieveUserInfo(getContext(), tokenInfo);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// onPostExecute runs on the UI thread, where the toast, dismiss and the follow-up
				// share are started.
				finish(success);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void finish(boolean success) {
		Toast.makeText(getContext(), id("string", success ? "bshare_toast_authorization_success"
				: "bshare_toast_authorization_failed"), Toast.LENGTH_SHORT).show();
		dismiss();
		// Sharing follows only on success, and only for dialogs built with shareAfter true; the
		// two-argument constructor sets it to true.
		if (success && shareAfter) {
			BShare.startShare(platform);
		}
	}

	/**
	 * Resource ids are resolved by name at run time and come back as 0 when the name is not found
	 * in the app package.
	 */
	private int id(String type, String name) {
		return BSUtils.getResourseIdByName(getContext(), type, name);
	}
}
