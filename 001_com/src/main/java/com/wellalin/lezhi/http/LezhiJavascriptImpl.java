/*
 * Serves an article page shown in a WebView. The getters expose fields of the source article, and
 * getContent and getRelatedArticle build HTML strings. Results go back to the page by loading
 * javascript: URLs through execHandler on the main thread. The context, WebView and article are
 * held as weak references, and picSet collects image paths for the album. After release() sets
 * isRelease, the article lookups return null and the queued image callbacks are dropped.
 */
package com.wellalin.lezhi.http;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.wellalin.lezhi.activity.AlbumActivity;
import com.wellalin.lezhi.activity.BrowserActivity;
import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.ArticleImpl;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.constant.Constants;
import com.wellalin.lezhi.constant.Template;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LezhiJavascriptImpl implements DialogInterface.OnClickListener {

	/**
	 * Pixel budget for cropped related titles. initPaint recomputes it on every cropTitle call.
	 */
	private int maxWidth;

	private Paint paint = new Paint();

	private FileHelper fileHelper = new FileHelper();

	private String relatedItemTemplate = Template.getInstance()
			.getRelatedItemTemplate();

	private String relatedListTemplate = Template.getInstance()
			.getRelatedListTemplate();

	/**
	 * Held weakly so this object does not keep the article alive. When it is cleared, the getters
	 * fall back to "" or -1.
	 */
	private WeakReference<Article> sourceArt;

	public String getTitle() {
		Article art = getArticle();
		return art != null ? StringUtils.trim(art.getTitle()) : "";
	}

	public String getFrom() {
		Article art = getArticle();
		// An empty source is replaced by the localized unknown-source string before trimming.
		return art != null ? StringUtils.trim(TextUtils.isEmpty(art.getFrom()) ? LezhiApplication
				.getContext().getString(R.string.str_source_unknown) : art
				.getFrom()) : "";
	}

	public String getCreatedAt() {
		Article art = getArticle();
		return art != null ? StringUtils.formatDate(new Date(art.getCreatedAt()))
				: "";
	}

	public String getUrl() {
		Article art = getArticle();
		return art != null ? StringUtils.trim(art.getUrl()) : "";
	}

	public long getArticleId() {
		Article art = getArticle();
		// -1 tells the caller there is no article, either because it was collected or because
		// release() was called.
		return art != null ? art.getArticleId() : -1;
	}

	public String getSummary() {
		Article art = getArticle();
		return art != null ? StringUtils.trim(art.getSummary()) : "";
	}

	private Article getArticle() {
		Article art = sourceArt.get();
		// Once release() runs, every getter sees null even while the weak reference still holds
		// the article.
		return art == null || isRelease ? null : art;
	}

	/**
	 * Posts message 3 with the article and itemId in a Bundle to the outer handler, or message 4
	 * when no article is found. itemId must be a decimal string, otherwise Integer.valueOf throws.
	 * After release() the handler is null, so nothing is sent.
	 */
	public void loadArticle(long articleId, String itemId) {
		Handler h = handler;
		if (h != null) {
			Message msg = h.obtainMessage(3);
			Article a = getArticle(articleId);
			if (a == null) {
				h.sendEmptyMessage(4);
				return;
			}
			Bundle b = new Bundle();
			b.putInt("itemId", Integer.valueOf(itemId));
			b.putParcelable("article", a);
			msg.setData(b);
			h.sendMessage(msg);
		}
	}

	/**
	 * Falls back to 16 when the context is gone or SystemInfo throws.
	 */
	public int getFontSize() {
		Context ctx = context.get();
		int fontSize = 16;
		if (ctx != null) {
			try {
				fontSize = SystemInfo.getDefaultFontSize(ctx);
			} catch (Exception e) {
			}
		}
		return fontSize;
	}

	public void saveFontSize(int fontSize) {
		Context ctx = context.get();
		if (ctx != null) {
			try {
				SystemInfo.setDefaultFontSize(ctx, fontSize);
			} catch (Exception e) {
				// If storing the requested size throws, Constants.DEFAULT_FONT_SIZE is stored
				// instead.
				SystemInfo.setDefaultFontSize(ctx, Constants.DEFAULT_FONT_SIZE);
			}
		}
	}

	public void asyncGetContent(final long articleId) {
		Article art = sourceArt.get();
		// The passed-in article seeds the cache only when its id matches and it has content. The
		// later getArticle(articleId) then reads the cache rather than ArticleServices.
		if (ArticleCache.getArticleById(articleId) == null && art != null
				&& art.getArticleId() == articleId
				&& !TextUtils.isEmpty(art.getContent())) {
			ArticleCache.saveArticle(articleId, art.toJSONString());
		}
		// loadThread is static and shared by all instances, so this check also guards against a
		// pool shut down elsewhere.
		if (!loadThread.isShutdown()) {
			loadThread.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The returned HTML is unused here. On success, message 2 makes the page
						// call loadContent(articleId), and that message then queues 3 for the
						// related list.
						getContent(articleId); // fetch content
						Message msg = execHandler.obtainMessage(2);
						msg.obj = articleId;
						execHandler.sendMessage(msg);
					} catch (Exception e) {
						Log.e("LezhiJavascriptImpl", "Exception", e);
						execHandler.sendEmptyMessage(4);
					}
				}
			});
		}
	}

	/**
	 * Looks in the cache first and only asks ArticleServices when the cached JSON is empty.
	 */
	public Article getArticle(long articleId) {
		try {
			String json = ArticleCache.getArticleById(articleId);
			if (TextUtils.isEmpty(json)) {
				Article art = ArticleServices.Instance().getArticleById(
						articleId);
				return isRelease ? null : art;
			} else {
				return new ArticleImpl(json);
			}
		} catch (Exception e) {
			Log.e("LezhiJavascriptImpl", "getArticle::Exception", e);
		} finally {
			// A return inside finally overrides the try's result. A release() that happens during
			// the lookup therefore still yields null, and so does any exception.
			if (isRelease) {
				return null;
			}
		}
		return null;
	}

	public String getContent(long articleId) {
		// An id of 0 and a failed lookup both give the page the same errorMessage text.
		if (articleId == 0) {
			return errorMessage;
		}
		Article article = getArticle(articleId);
		if (article == null) {
			return errorMessage;
		}
		// images show a placeholder first; the real address is kept in source_url
		return article.getContent()
				.replace("imgsrc", "img src")
				.replace("ahref", "a href")
				.replace("src=",
								"src='file:///android_asset/images/content_picture.png' source_url=");
	}

	/**
	 * Unlike getContent, a missing article gives an empty string rather than the error text.
	 */
	public String getRelatedArticle(long articleId) {
		if (articleId == 0) {
			return "";
		}
		Article article = getArticle(articleId);
		if (article == null) {
			return "";
		}
		return buildRelatedList(article.getRelatedArticles()).toString();
	}

	/**
	 * Each item template is expanded with the item's list index and its cropped title. For two
	 * articles that gives indexes "0" and "1". The items are then placed in the list template
	 * after the localized heading. A null or empty list produces the list template holding the
	 * no-related text instead.
	 */
	public String buildRelatedList(List<Article> articles) {
		StringBuilder temp = new StringBuilder();
		if (articles != null && articles.size() > 0) {
			for (int i = 0; i < articles.size(); i++) {
				temp.append(TextUtils
						.expandTemplate(relatedItemTemplate,
								String.valueOf(i),
								cropTitle(articles.get(i).getTitle())));
			}
			StringBuilder relatedArticles = new StringBuilder(TextUtils
					.expandTemplate(relatedListTemplate, LezhiApplication
							.getContext()
							.getString(R.string.content_text_related_item),
							temp));
			return relatedArticles.toString();
		} else {
			return new StringBuilder(TextUtils.expandTemplate(
					relatedListTemplate, LezhiApplication.getContext()
							.getString(R.string.content_text_related_item),
					LezhiApplication.getContext().getString(
							R.string.content_no_related))).toString();
		}
	}

	/**
	 * Image paths seen on this page. An entry is the local file path once the file exists,
	 * otherwise the remote URL. The album receives a copy of this set.
	 */
	private Set<String> picSet;

	/**
	 * Returns the local path when the image is already saved. Otherwise it returns "" and starts a
	 * download. When the file appears, message 1 runs the page's calFunc with the local path and
	 * key.
	 */
	public String loadPic(final String picPath, final int key,
			final String calFunc) {
		Log.d("test", picPath);
		String savedFileName = FileHelper.getSavedFileName(picPath);
		final String s = FileHelper.getSDPATH() + "image/article_pic/"
				+ savedFileName;
		String savePath = "";
		if (fileHelper.fileIsExists(s)) {
			savePath = s;
			picSet.add(savePath);
		} else {
			picSet.add(picPath);
			final Bundle b = new Bundle();
			b.putString("picPath", s);
			b.putString("callback", calFunc);
			b.putString("index", String.valueOf(key));
			String path = AsyncImageLoader.getInstance()
					.loadDrawableForLocalCache(picPath, key, "article_pic/",
							savedFileName,
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(
										Drawable imageDrawable,
										Integer position) {
									if (fileHelper.fileIsExists(s)) {
										// Replaces the remote URL with the saved file so the album
										// opens the local copy.
										picSet.remove(picPath);
										picSet.add(s);
										Message m = execHandler
												.obtainMessage(1);
										m.setData(b);
										// The delay is 0 to 999 ms because of the int cast of 1000
										// * random, which spreads out callbacks for pictures
										// finishing together.
										execHandler.sendMessageDelayed(m,
												(int) (1000.0 * Math.random()));
									}
								}
							});
			// A non-empty path from the loader sends the callback at once, without waiting for
			// imageLoaded.
			if (!TextUtils.isEmpty(path)) {
				Message m = execHandler.obtainMessage(1);
				m.setData(b);
				execHandler.sendMessage(m);
			}
		}
		return savePath;
	}

	/**
	 * Does nothing once the context is gone. The album receives the clicked path plus a snapshot
	 * of all known paths.
	 */
	public void displayImg(String path) {
		Context ctx = context.get();
		if (ctx != null) {
			Set<String> ps = getPicSet();
			Intent i = new Intent(LezhiApplication.getContext(), AlbumActivity.class);
			i.putExtra("path", path);
			i.putExtra("paths", ps.toArray(new String[ps.size()]));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
	}

	/**
	 * Returns true for an empty link, or a link not starting with "http" when there is no
	 * sourceUrl to resolve it against. Otherwise it resolves relative links, shows the dialog and
	 * returns false. destUrl is overwritten even on the early returns.
	 */
	public boolean postDialog(String url, String sourceUrl) {
		destUrl = url;
		if (!TextUtils.isEmpty(url)) {
			if (!url.startsWith("http")) {
				if (TextUtils.isEmpty(sourceUrl)) {
					return true;
				} else {
					this.destUrl = StringUtils.getAbsoluteAddress(sourceUrl, url);
				}
			}
			this.ad.show();
			return false;
		} else {
			// be blank link
			return true;
		}
	};

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Context ctx = context.get();
		if (ctx != null) {
			// The dialog's button constants are negative (BUTTON_POSITIVE -1, NEGATIVE -2, NEUTRAL
			// -3), so abs(which) matches the negated cases. Neutral opens BrowserActivity,
			// positive hands destUrl to ACTION_VIEW, and negative just dismisses.
			switch (Math.abs(which)) {
			case -DialogInterface.BUTTON_NEUTRAL:
				Intent browserIntent = new Intent(ctx, BrowserActivity.class);
				browserIntent.putExtra("url", destUrl);
				ctx.startActivity(browserIntent);
				break;
			case -DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			case -DialogInterface.BUTTON_POSITIVE:
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(destUrl);
				i.setData(uri);
				ctx.startActivity(i);
				break;
			}
		}
	}

	// Sets the width available for related titles and the paint used to measure them.
	private void initPaint() {
		Context ctx = context.get();
		if (ctx == null) {
			// Without a context, the default Paint is kept with a 240-pixel budget.
			maxWidth = 240;
		} else {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			// For example, a 480-pixel-wide screen gives 480 * 2 - 270 = 690.
			maxWidth = dm.widthPixels * 2 - 270;
			paint.setTextSize(16f);
			paint.setTypeface(Typeface.SANS_SERIF);
		}

	}

	// Cuts the title once it exceeds maxWidth and ends it with an ellipsis.
	private String cropTitle(String sourceTitle) {
		initPaint();
		if (TextUtils.isEmpty(sourceTitle)) {
			return "";
		}
		int tempWidth = 0;
		StringBuilder builder = new StringBuilder();
		// Each character adds its measured width plus 4. The int compound assignment drops the
		// fraction at each step. Suppose every character measured 16, with maxWidth 690.
		// Thirty-four characters reach 680 and are kept. The 35th reaches 700, so the last 4 kept
		// characters are removed and the ellipsis appended, leaving 30 characters plus "…".
		for (int i = 0; i < sourceTitle.length() && i + 1 <= sourceTitle.length(); i++) {
			String temp = sourceTitle.substring(i, i + 1);
			float charWidth = paint.measureText(temp);
			charWidth += 4f;
			tempWidth += charWidth;
			if (tempWidth > maxWidth) {
				builder = builder.delete(Math.max(0, builder.length() - 4),
						builder.length()).append(RELATED_END);
				break;
			}
			builder.append(temp);
		}
		return builder.toString();
	}

	/**
	 * isRelease is set first so lookups still running on loadThread return null. Only pending
	 * image callbacks (message 1) are removed. Any other queued message stops early because the
	 * WebView reference is cleared.
	 */
	public void release() {
		isRelease = true;
		context.clear();
		webview.clear();
		picSet.clear();
		execHandler.removeMessages(1);
		handler = null;
	}

	public void openSourceLink() {
		Context ctx = context.get();
		if (ctx != null) {
			Intent i = new Intent(context.get(), BrowserActivity.class);
			String url = getUrl();
			i.putExtra("url", url);
			ctx.startActivity(i);
		}
	}

	private WeakReference<Context> context;

	private WeakReference<WebView> webview;

	private Set<String> getPicSet() {
		return new HashSet<String>(picSet);
	}

	private static final String RELATED_END = "\u2026";

	/**
	 * Static and never shut down here, so its threads outlive any single page.
	 */
	private static ExecutorService loadThread = Executors.newCachedThreadPool();

	/**
	 * Written by postDialog and read by onClick when a button is pressed.
	 */
	private volatile String destUrl;

	private volatile boolean isRelease = false;

	private AlertDialog ad;

	private Handler handler;

	private String errorMessage;

	/**
	 * Runs on the main looper so every loadUrl call happens on the UI thread. The message codes
	 * are 1 for image ready, 2 for content ready, 3 for load related and 4 for error.
	 */
	private Handler execHandler = new Handler(Looper
			.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			WebView wb = webview.get();
			if (wb == null) {
				return;
			}
			// Only messages 2 and 3 carry the article id in obj. For 1 and 4 it is null and
			// unused.
			Long articleId = (Long) msg.obj;
			String url;
			switch (msg.what) {
			case 1:
				Content ct = (Content) context.get();
				Article art = sourceArt.get();
				if (art == null || ct == null) {
					return;
				}
				Bundle b = msg.getData();
				if (b != null) {
					String picPath = b.getString("picPath");
					String callback = b.getString("callback");
					String index = b.getString("index");
					if (!TextUtils.isEmpty(picPath)
							&& !TextUtils.isEmpty(callback)
							&& !TextUtils.isEmpty(index)) {
						// Builds callback('picPath',index). The path sits inside single quotes
						// while index is inserted bare.
						url = "javascript:" + callback + "('" + picPath + "',"
								+ index + ")";
						wb.loadUrl(url);
					}
				}
				break;
			case 2:
				if (articleId == null || articleId == 0) {
					articleId = (long) 0;
				}
				url = "javascript:loadContent(" + articleId + ")";
				wb.loadUrl(url);
				// Queues message 3 behind the content so the related list loads after loadContent.
				Message newMessage = this.obtainMessage(3, articleId);
				sendMessage(newMessage);
				break;
			case 4:
				url = "javascript:showErrorMessage('" + errorMessage + "')";
				wb.loadUrl(url);
				break;
			case 3:
				if (articleId == null || articleId == 0) {
					articleId = (long) 0;
				}
				url = "javascript:loadRelatedArticles(" + articleId + ")";
				wb.loadUrl(url);
				break;
			}
		}
	};

	/**
	 * The dialog is built here with this object as listener for all three buttons. setButton,
	 * setButton3 and setButton2 map to positive, neutral and negative. The error text is read now,
	 * while a strong context reference is still in hand.
	 */
	public LezhiJavascriptImpl(Handler messageHandler, Context context,
			WebView webview, Article sourceArt) {
		super();
		this.handler = messageHandler;
		this.webview = new WeakReference<WebView>(webview);
		this.picSet = new HashSet<String>();

		this.errorMessage = context.getString(R.string.content_error_get);

		this.ad = new AlertDialog.Builder(context).create();// 创建AlertDialog对象
		this.ad.setTitle(R.string.content_dialog_title);
		this.ad.setMessage(context.getString(R.string.content_dialog_message));
		this.ad.setButton(context.getString(R.string.content_dialog_button1),
				this);
		this.ad.setButton3(context.getString(R.string.content_dialog_button2),
				this);
		this.ad.setButton2(context.getString(R.string.content_dialog_button3),
				this);

		this.context = new WeakReference<Context>(context);
		this.sourceArt = new WeakReference<Article>(sourceArt);
	}
}
