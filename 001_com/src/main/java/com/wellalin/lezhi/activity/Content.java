/*
 * Shows a list of articles as swipeable pages, each page a WebView that either loads the article's
 * own URL or renders an HTML template tied to a JavaScript bridge, with top and bottom toolbars
 * for zoom, orientation lock, like, comment, share and paging. onCreate builds the views, then
 * initParams picks the article list from a cache slot, the intent's parcelable list, a JSON string
 * parsed off the UI thread, or saved state, and initPager installs the adapter. MyPageAdapter
 * creates pages lazily, taking WebViews from a WebViewFactory and handing them back when the pager
 * drops them. initComplete holds back handler work and goBack's cache write until a list is in
 * place; goBack then stores the list back in the cache and broadcasts the id of the last article
 * viewed.
 */
package com.wellalin.lezhi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.ArticleImpl;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.constant.Template;
import com.wellalin.lezhi.http.LezhiJavascriptImpl;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.services.OfflineServices;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.NetUtils;
import com.wellalin.lezhi.utils.WebViewFactory;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 文章正文页面，一个ViewPager对应一组WebView显示正文
 */
@SuppressLint({ "UseSparseArrays", "ShowToast", "SetJavaScriptEnabled" })
public class Content extends Activity {
	// Intent and bundle keys shared with other screens: ARTICLE_LIST carries the parcelable
	// article list and INDEX the saved page position; SOURCE_ID, TITLE, URL and SUMMARY are the
	// extras sent to the comment screen.
	public static final String ARTICLE_LIST = "articleList";
	public static final String SOURCE_ID = "sourceId";
	public static final String TITLE = "title";
	public static final String URL = "url";
	public static final String SUMMARY = "summary";
	public static final String THUMBNAIL = "thumbnail";
	public static final String INDEX = "index";
	// Request codes for startActivityForResult; onActivityResult uses them to tell apart results
	// from the comment list (FROMCOMMENT), the comment editor (FROMCOMMENT_POST) and sharing
	// (FROMSHARE).
	private static final int FROMSHARE = 90;
	private static final int FROMCOMMENT = 0;
	private static final int FROMCOMMENT_POST = 1;
	// Holds the intent's "title" extra; when it equals "Message", the previous and next buttons
	// show a toast instead of paging.
	private String activityTitle;
	// Set to the article count in initPager; checkItemPosition treats a target position equal to
	// it as one past the last page.
	private int arrayLenth;

	private ViewPager viewPager;

	private View viewTop;
	private View viewBottom;
	private RelativeLayout relativeLayoutTop;
	private RelativeLayout bottomMenu;

	// Shown when any page starts loading and hidden by webViewClient once its counter of loads in
	// progress falls to zero.
	public ProgressBar loadingBar;

	private String headTitle;
	private String strComment;
	private String strIsRead;
	private List<Article> articleList;
	// Set true by every fling and reset by handler message 1 200 ms later, so a tap that comes
	// right after a fling does not bring the top menu back.
	private boolean isScrolling;// 正在滑动时不显示顶部菜单

	private GestureDetector mGestureDetector;
	private WebViewFactory webviewFactory;

	// Taken from the intent's "parentActivity" code, defaulting to MESSAGE; TOPIC and RECOMMEND
	// decide which cache slot (3 or 1) the list is read from and written back to.
	private ContentActivitySource parentActivity;

	private Handler handler;
	
	private boolean builtInZoomControls;
	// Screen extent in the current orientation, filled lazily by the gesture listener and again on
	// configuration changes; cropTitle uses it to choose how much of a title to keep, and it stays
	// 0 until first set.
	private int width;
	private ProgressDialog initDialog;

	// Overwritten by instantiateItem with the id of each page it builds, so when the pager also
	// builds neighbouring pages it holds the last page built, which is not always the visible one.
	public volatile long curArticleId;
	// True means pages render the HTML template with the "lezhi" bridge; false means the article
	// URL is loaded directly. Read from SystemInfo in initView and changed by the readability
	// toggle.
	private volatile boolean isReadability;
	
	// Loaded from the Template singleton in initParams. articleTemplate is loaded into every page
	// in readability mode; the two related templates are filled by buildRelatedList through
	// TextUtils.expandTemplate placeholders.
	private String articleTemplate;
	private String relatedItemTemplate;
	private String relatedListTemplate;
	
	// Becomes true once an article list is in place; handler message 3 and goBack's cache write
	// and result extras are skipped while it is false. initPager sets it itself at its end.
	private boolean initComplete;

	// Holds the activity only through a WeakReference so a pending or delayed message does not
	// keep a finished screen in memory; each message is dropped once the activity has been
	// collected. Messages: 1 clears isScrolling, 2 adds the window fullscreen flag, 3 opens the
	// related articles, 4 shows a load error toast. The same handler is passed to every
	// LezhiJavascriptImpl, so the page bridges can post to it.
	static private class MyHandler extends Handler {
		private WeakReference<Content> _this;

		public MyHandler(Content content) {
			_this = new WeakReference<Content>(content);
		}

		public void handleMessage(Message msg) {
			Content c = _this.get();
			if (c == null)
				return;
			switch (msg.what) {
			// Posted 200 ms after a fling so that taps are ignored only briefly.
			case 1:
				c.isScrolling = false;
				break;
			case 2:
				c.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				break;
			// Expects a Bundle with an int "itemId" and a Parcelable "article"; ignored until the
			// article list is ready, and any failure is only logged.
			case 3:
				Bundle data = msg.getData();
				if (data == null) {
					break;
				}
				if(!c.initComplete){
					break;
				}

				try {
					final int itemId = data.getInt("itemId");
					final Article article = data.getParcelable("article");
					// Shows the shared progress dialog pd while it runs, and starts the new screen
					// from doInBackground, off the UI thread.
					AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

						protected void onPreExecute() {
							if (!c.pd.isShowing()) {
								c.pd.show();
							}
						}

						protected void onPostExecute(Object result) {
							if (c.pd.isShowing()) {
								c.pd.dismiss();
							}
						}

						protected void onCancelled() {
							if (c.pd.isShowing()) {
								c.pd.dismiss();
							}
						}

						@Override
						protected Object doInBackground(Object... params) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							// The new Content gets the related list as ARTICLE_LIST, so its
							// initParams takes the parcelable-list path; indexId chooses its first
							// page, and the title "RelatedArticle" is not "Message", so its paging
							// buttons work. No parentActivity is set, so it defaults to MESSAGE
							// and its goBack writes no cache slot.
							bundle.putBoolean("isMyRe", false);
							bundle.putInt("indexId", itemId);

							bundle.putParcelableArrayList(Content.ARTICLE_LIST, (ArrayList<Article>) article.getRelatedArticles());
							bundle.putString("title", "RelatedArticle");
							intent.putExtras(bundle);

							intent.setClass(c.getApplicationContext(), Content.class);
							// The intent is started from the application context, and Android
							// needs FLAG_ACTIVITY_NEW_TASK to start an activity from a
							// non-activity context.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							c.startActivity(intent);

							return null;
						}
					};
					task.execute();
				} catch (Exception e) {
					Log.e("Content", "handler.case 3:", e);
				}

				break;
			case 4:// 页面打开失败
				Toast.makeText(c.getApplicationContext(), R.string.content_error_get, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	// Builds one WebView per article position on demand and tears it down when the pager drops it.
	// viewMap tracks the live pages by position and is what refresh, font changes and the
	// readability toggle iterate; jsMap keeps each page's bridge through a SoftReference keyed by
	// the WebView's hashCode so it can be released on destroy. count is fixed when the adapter is
	// built, so later changes to the list are not reflected.
	private final class MyPageAdapter extends PagerAdapter {
		private List<Article> articles;
		private Map<Integer, View> viewMap;
		private Map<Integer, SoftReference<LezhiJavascriptImpl>> jsMap;
		private int count;

		public MyPageAdapter(List<Article> list) {
			this.viewMap = new HashMap<Integer, View>(3);
			this.jsMap = new HashMap<Integer, SoftReference<LezhiJavascriptImpl>>(5);
			this.articles = list;
			this.count = articles.size();
		}

		/**
		 * Reverses instantiateItem: forget the position, stop and free the WebView, detach it from
		 * the pager, release its bridge, and return the WebView to the factory. It is removed from
		 * viewMap first so loops over live pages no longer reach it.
		 */
		public void destroyItem(View view, int viewPostion, Object obj) {
			if (view != null) {
				ViewPager v = (ViewPager) view;
				viewMap.remove(viewPostion);
				WebView web = (WebView) obj;
				web.stopLoading();
				web.freeMemory();

				v.removeView(web);

				// Uses the same hashCode key as instantiateItem; a WebView that the factory hands
				// out again keeps its hashCode, which is what lets enableJSInterface find an
				// existing bridge for it.
				SoftReference<LezhiJavascriptImpl> weakJsImpl = jsMap.remove(web.hashCode());
				if (weakJsImpl != null) {
					LezhiJavascriptImpl jsImpl = weakJsImpl.get();
					if (jsImpl != null) {
						jsImpl.release();
					}
				}

				Content.this.webviewFactory.releaseWebView(web);
			}
		}

		public void finishUpdate(View view) {
			Log.d("Content", "finishUpdate");
		}

		@Override
		public int getCount() {
			return count;
		}

		/**
		 * pos是articles中的下标
		 */
		@Override
		public Object instantiateItem(View view, int pos) {
			// Positions at or past the end yield null instead of a page.
			if (pos >= getCount()) {
				return null;
			}
			// An empty list shows a low-memory toast and calls goBack, which finishes the screen.
			if (articles.size() == 0) {
				Toast.makeText(getApplicationContext(), R.string.low_memory, Toast.LENGTH_SHORT).show();
				goBack();
			}

			Article article = getArticleByIndex(pos);
			curArticleId = article.getArticleId();

			WebView wv = webviewFactory.getWebView();

			// All pages share the same client objects, so the load counter in webViewClient spans
			// every page at once.
			wv.setWebViewClient(webViewClient);
			wv.setWebChromeClient(webChromeClient);

			((ViewPager) view).addView(wv);

			// The bridge is attached before fillContentToWebview loads anything, so the template
			// can reach "lezhi" as soon as it runs.
			LezhiJavascriptImpl jsImpl = attachJSInterface(article, wv);
			jsMap.put(wv.hashCode(), new SoftReference<LezhiJavascriptImpl>(jsImpl));
			fillContentToWebview(wv, article);

			// 缓存webview
			viewMap.put(pos, wv);
			return wv;
		}

		/**
		 * instantiateItem returns the WebView itself as the page key, so identity is enough here.
		 */
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Only logs; saveState returns null, so the pager keeps no adapter state and the page
		 * position survives through INDEX in onSaveInstanceState.
		 */
		public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
			if (parcelable != null) {
				Log.d("Content::restoreState", parcelable.toString());
			}
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View view) {
			Log.d("Content", "startUpdate");
		}

		/**
		 * Returns a new list of the live pages, possibly empty but never null.
		 */
		public List<View> getAllViews() {
			if (viewMap.values() == null || viewMap.values().isEmpty())
				return new ArrayList<View>(0);
			return new ArrayList<View>(viewMap.values());
		}
		
		/**
		 * Returns the live entry set itself, not a copy, or null when no page exists yet, so every
		 * caller checks for null.
		 */
		public Set<Entry<Integer, View>> getAllViewEntry(){
			if (viewMap == null || viewMap.isEmpty())
				return null;
			return viewMap.entrySet();
		}
	}

	// Shared by all pages: sends every link tapped inside a page to BrowserActivity and drives
	// loadingBar with a count of loads in progress.
	private WebViewClient webViewClient = new WebViewClient() {
		// Goes up on each page start and down on each finish or error; loadingBar hides at zero or
		// below. Example: two pages start (2), one finishes (1, bar stays), the other finishes (0,
		// bar hides). An error and a finish for the same load can both count down, so the test is
		// <= 0 rather than == 0.
		int count = 0;
		
		// 覆盖进入一个页面的处理，使其不使用系统默认的浏览器打开
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			boolean flag = false;
			// Links with the bshare scheme stop the current load and open BrowserActivity with the
			// URI as intent data, from an AsyncTask that shows pd meanwhile; a task cancelled
			// through the dialog skips the start.
			if (url.startsWith("bshare://")) {
				view.stopLoading();
				AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

					protected void onPreExecute() {
						if (!pd.isShowing()) {
							pd.show();
						}
					}

					protected void onPostExecute(Object result) {
						if (pd.isShowing()) {
							pd.dismiss();
						}
					}

					protected void onCancelled() {
						if (pd.isShowing()) {
							pd.dismiss();
						}
					}

					@Override
					protected Object doInBackground(Object... params) {
						Uri uri = Uri.parse(url);
						Intent i = new Intent();
						i.setClass(Content.this, BrowserActivity.class);
						i.setData(uri);
						if (!isCancelled()) {
							Content.this.startActivity(i);
						}
						return null;
					}
				};
				task.execute();
				flag = true;
			} else {
				// 其余链接也交给BrowserActivity：远程页面不在带lezhi接口的WebView中加载
				Intent i = new Intent(Content.this, BrowserActivity.class);
				i.putExtra("url", url);
				startActivity(i);
				flag = true;
			}
			// Always true, so no link ever navigates inside a page's own WebView.
			return flag;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			count++;
			loadingBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			count--;
			if(count<=0){
				loadingBar.setVisibility(View.INVISIBLE);
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		public void onPageFinished(WebView view, String url) {
			count--;
			if(count<=0){
				loadingBar.setVisibility(View.INVISIBLE);
			}
			super.onPageFinished(view, url);
		}
	};

	// Logs the text of JavaScript alerts; returning false leaves the WebView's default alert
	// handling in place.
	private WebChromeClient webChromeClient = new WebChromeClient() {
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.d("Content", message);
			return false;
		};
	};

	// Chooses where the article list comes from, in this order: cache slot 3 for TOPIC, the
	// intent's parcelable list, a JSON string parsed asynchronously, saved instance state, then
	// cache slot 1. Returns false when none yields articles or when anything throws, and onCreate
	// then toasts and finishes. Cache slots are cleared after reading so a later launch cannot
	// pick up a stale list; goBack writes them again.
	private boolean initParams(Bundle savedInstanceState) {
		boolean result = true;
		try {
			// An unknown or missing code falls back to MESSAGE's code.
			this.parentActivity = ContentActivitySource.getSourceByCode(getIntent().getIntExtra("parentActivity", ContentActivitySource.MESSAGE.getSourceCode()));
			
			strIsRead = getString(R.string.content_menu_mark_as_read);

			strComment = getString(R.string.content_menu_comment);
			headTitle = getString(R.string.content_menu_selector);
			
			String jsonArrayStr = getIntent().getStringExtra("JSONArray");

			List<Article> parcelArticleList = getIntent().getParcelableArrayListExtra(
					ARTICLE_LIST);
			activityTitle = getIntent().getStringExtra("title");

			// Zoom handlers change this by 2 per step and save it back through SystemInfo.
			fontSize = SystemInfo.getDefaultFontSize(this);
			isScrolling = false;
			builtInZoomControls = SystemInfo.displaySystemZoom(this);

			
			// Templates are loaded before initPager, because page creation calls
			// fillContentToWebview, which loads articleTemplate in readability mode.
			articleTemplate = Template.getInstance().getArticleTemplate();
			relatedItemTemplate = Template.getInstance().getRelatedItemTemplate();
			relatedListTemplate = Template.getInstance().getRelatedListTemplate();
			// TOPIC always reads cache slot 3, even when the intent also carries a list.
			if (this.parentActivity == ContentActivitySource.TOPIC) {
				List<Article> tmpArticles = ArticleCache.getCachedArticles(3);
				if (tmpArticles != null && !tmpArticles.isEmpty()) {
					this.articleList = tmpArticles;
					initPager(savedInstanceState);
					initComplete = true;
					
					// 清除缓存
					ArticleCache.putCachedArticles(3, null);
				} else {
					result = false;
				}
			} else if (parcelArticleList != null) {
				this.articleList = parcelArticleList;
				initPager(savedInstanceState);
				initComplete = true;
			} else {
				// This path returns true at once; initPager and initComplete come later from the
				// task's onPostExecute.
				if (!TextUtils.isEmpty(jsonArrayStr)) {
					initArticleList(jsonArrayStr, savedInstanceState);
				} else if (savedInstanceState != null && savedInstanceState.containsKey(ARTICLE_LIST)) {
					this.articleList = savedInstanceState.getParcelableArrayList(ARTICLE_LIST);
					initPager(savedInstanceState);
				} else {
					// Last resort: slot 1, the slot goBack fills for RECOMMEND.
					List<Article> tmpArticles = ArticleCache.getCachedArticles(1);
					if (tmpArticles != null && !tmpArticles.isEmpty()) {
						this.articleList = tmpArticles;
						initPager(savedInstanceState);	
						initComplete = true;
						// 清除缓存
						ArticleCache.putCachedArticles(1, null);
					} else {
						result = false;
					}
				}
			}
		} catch (Exception e) {
			result = false;
			Log.d("Content::initParams", "json exception ["
					+ e.toString() + "]");
		}
		return result;
	}
	
	// Parses the JSON array on a background thread into ArticleImpl objects while initDialog is
	// shown. Until onPostExecute runs, articleList is null and the pager has no adapter;
	// getCurrentArticle and getPageViews return null in that window. A parse failure returns null,
	// which shows a "no data" toast and finishes.
	private void initArticleList(String jsonArrayStr, Bundle savedInstanceState) {
		AsyncTask<String, Object, List<Article>> task = new AsyncTask<String, Object, List<Article>>(){

			protected void onPreExecute() {
				initDialog.show();
				super.onPreExecute();
			}

			@Override
			protected List<Article> doInBackground(String... params) {
				// Without an argument, parsing falls back to the empty string.
				String jsonStr = params.length > 0 ? params[0] : "";
				try {
					JSONArray articleJsonArrayList = JSON.parseArray(jsonStr);
					List<Article> list = new ArrayList<Article>(articleJsonArrayList.size());
					for (int i = 0; i < articleJsonArrayList.size(); i++) {
						// Each array element is read as a JSON object and wrapped in an
						// ArticleImpl, keeping the array order.
						list.add(new ArticleImpl(articleJsonArrayList.getJSONObject(i)));
					}

					return list;
				} catch (JSONException e) {
					Log.e("Init Article", "JSONException", e);
				} catch (Exception e) {
					Log.e("Init Article", "Exception", e);
				}
				return null;
			}

			protected void onPostExecute(List<Article> result) {
				if (result != null) {
					articleList = result;
					initPager(savedInstanceState);
				} else {
					Toast.makeText(Content.this, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
					finish();
				}
				if (initDialog.isShowing()) {
					initDialog.dismiss();
				}
				// Set even after a failed parse, after finish has already been called.
				initComplete = true;
			}
		};
		task.execute(jsonArrayStr);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: window features must be requested before setContentView, initDialog must
		// exist before initParams because the JSON path shows it, and initView must run before
		// initParams because initPager uses viewPager and holder's controls.
		super.onCreate(savedInstanceState);
		if(SystemInfo.isLockOrientation(Content.this)){
			lockOrientation();
		}
		// Sets up error reporting through the Umeng MobclickAgent library, which onResume and
		// onPause also feed.
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content);
		loadingBar = (ProgressBar)findViewById(R.id.WebViewLoadingProgressBar);
		initDialog = new ProgressDialog(this);
		initDialog.setTitle(R.string.content_init_dialog_title);
		initDialog.setMessage(getString(R.string.content_init_dialog_message));
		initDialog.setIndeterminate(true);
		 
		// Starts OfflineServices every time this screen is created; a null ComponentName means the
		// service could not be started and is only logged.
		ComponentName name = startService(new Intent(Content.this, OfflineServices.class));
		if(name == null){
			Log.i("Content", "Start Offline Service Failed");
		}else{
			Log.i("Content", "Start Offline Service");
		}
		// Must exist before initParams, since pages draw their WebViews from it; onDestroy
		// releases it.
		webviewFactory = new WebViewFactory();
		
		initView(savedInstanceState);
		if (!initParams(savedInstanceState)) {// 没有可显示的文章
			Toast.makeText(this, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
			finish();
		}
		handler = new MyHandler(this);
	}

	// Builds the screen's controls: the shared progress dialog, the gesture detector, the
	// first-time hint image, and the top and bottom toolbars inflated into their containers, with
	// their controls stored in holder and their click listeners set. The top bar starts invisible;
	// cancelFullScreen(false) shows the bottom bar and resets the stored fullscreen flag to false.
	private void initView(final Bundle savedInstanceState) {
		// pd is shared by the bshare link task and the related-article task; the user can dismiss
		// it by a touch outside.
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(true);
		pd.setMessage(getString(R.string.recommend_loading_dialog_message));
		
		// dispatchTouchEvent feeds this detector with every touch, including those over the
		// WebView pages.
		mGestureDetector = new GestureDetector(new MyGestureDetector());
		
		ivFirstShow = (ImageView) findViewById(R.id.iv_first_show);
		// The hint image covers the page until tapped once; the tap saves the flag so it is not
		// shown again.
		if (UserInfo.isFirstTime(this)) {
			ivFirstShow.setVisibility(View.VISIBLE);
			ivFirstShow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ivFirstShow.setVisibility(View.GONE);
					UserInfo.saveFirstTime(Content.this, false);
				}
			});
		} else {
			ivFirstShow.setVisibility(View.GONE);
		}

		viewPager = (ViewPager) findViewById(R.id.view_pager);// 主要的对象
		// The long-press menu on the pager offers comment (id 0) and mark as read (id 1), built in
		// onCreateContextMenu.
		registerForContextMenu(viewPager);
		
		viewBottom = LayoutInflater.from(this).inflate(R.layout.bottom, null);
		viewTop = LayoutInflater.from(this).inflate(R.layout.top, null);

		viewTop.setVisibility(View.INVISIBLE);

		bottomMenu = (RelativeLayout) findViewById(R.id.bottomMenu);
		bottomMenu.addView(viewBottom);
		
		relativeLayoutTop = (RelativeLayout) findViewById(R.id.topMenu);
		relativeLayoutTop.addView(viewTop);

		// The lock button shows and flips the saved orientation lock: locking forces portrait,
		// unlocking returns the orientation to the system.
		holder.lock = (ImageButton) viewTop.findViewById(R.id.content_top_lock);
		if(SystemInfo.isLockOrientation(Content.this)){
			holder.lock.setBackgroundResource(R.drawable.ic_menu_rotatelock);
		}else{
			holder.lock.setBackgroundResource(R.drawable.ic_menu_rotateunlock);
		}
		holder.lock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(SystemInfo.isLockOrientation(Content.this)){
					unlockOrientation();
					SystemInfo.setLockOrientation(Content.this, false);
					((ImageButton)v).setBackgroundResource(R.drawable.ic_menu_rotateunlock);
				}else{
					lockOrientation();
					SystemInfo.setLockOrientation(Content.this, true);
					((ImageButton)v).setBackgroundResource(R.drawable.ic_menu_rotatelock);
				}
			}
		});
		
		holder.ibtnZoomIn = (ImageButton) viewTop.findViewById(R.id.content_top_zoom_in);
		// Raises the font size by 2 and saves it, then updates every live page: readability pages
		// get a call to the template's applyFont with the new size, for example 16 becomes 18 and
		// the page runs applyFont(18); others use the WebView's own zoomIn.
		holder.ibtnZoomIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Null while the list is still being parsed, so the size is saved but no page is
				// touched.
				List<View> views = getPageViews();
				fontSize = fontSize + 2;
				SystemInfo.setDefaultFontSize(Content.this, fontSize);
				if(views != null){
					for(View view : views){
						if(SystemInfo.isReadability(Content.this)){
							((WebView)view).loadUrl("javascript:applyFont("+fontSize+")");
						}else{
							((WebView)view).zoomIn();
						}
					}
				}
			}
		});
		
		holder.ibtnZoomOut = (ImageButton) viewTop.findViewById(R.id.content_top_zoom_out);
		// Mirror of zoom in: 2 smaller, zoomOut for non-readability pages.
		holder.ibtnZoomOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<View> views = getPageViews();
				fontSize = fontSize - 2;
				SystemInfo.setDefaultFontSize(Content.this, fontSize);
				if(views != null){
					for(View view : views){
						if(SystemInfo.isReadability(Content.this)){
							((WebView)view).loadUrl("javascript:applyFont("+fontSize+")");
						}else{
							((WebView)view).zoomOut();
						}
					}
				}
			}
		});
		
		holder.ivReturnContent = (ImageView) viewBottom.findViewById(R.id.iv_return_button);
		holder.ivShareButton = (ImageView) viewBottom.findViewById(R.id.iv_share_to_weibo_content);
		holder.ivLikeHeartContent = (ImageView) viewBottom.findViewById(R.id.iv_like_content);
		holder.ibtnPrePageContent = (ImageButton) findViewById(R.id.btn_previous_page);
		holder.ivComment = (ImageView) viewBottom.findViewById(R.id.tv_comment_content);
		holder.ibtnNextPageContent = (ImageButton) findViewById(R.id.btn_next_page);

		holder.linearLayoutShareToWeiboContent = (LinearLayout) viewBottom.findViewById(R.id.linearLayout_share_to_weibo_content);
		holder.linearLayoutLikeContent = (LinearLayout) viewBottom.findViewById(R.id.linearLayout_like_content);
		holder.linearLayoutCommentContent = (LinearLayout) viewBottom.findViewById(R.id.linearLayout_comment_content);
		holder.linearLayoutReturn = (LinearLayout) viewBottom.findViewById(R.id.ll_return_button);
		
		//init full screen or no full screen
		cancelFullScreen(false);

		
		holder.ibtnPrePageContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Paging is turned off for the "Message" title; the toast text is the resource
				// template with the title filled in.
				if ("Message".equals(activityTitle)) {
					Toast.makeText(
							Content.this,
							TextUtils.expandTemplate(
									getString(R.string.content_no_more_article),
									activityTitle), Toast.LENGTH_SHORT)
							.show();
				} else {
					// Example: on page 3, checkItemPosition(3) passes and the pager moves to 2; on
					// page 0 it shows the "top" toast instead.
					int currentIndex = viewPager.getCurrentItem();
					if (checkItemPosition(currentIndex)) {
						viewPager.setCurrentItem(--currentIndex, true);
					}
				}
			}
		});
		
		// The return area, the return icon and the back key all lead to goBack.
		holder.linearLayoutReturn.setClickable(true);
		holder.linearLayoutReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		
		//返回上一层
		holder.ivReturnContent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		//分享到微博
		holder.linearLayoutShareToWeiboContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callShare();
			}
		});
		//分享到微博
		holder.ivShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callShare();
			}
		});
		
		// Likes or unlikes the current article through MyTaskLike; while the list is still parsing
		// there is no article and a toast says so.
		holder.linearLayoutLikeContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Article art = getCurrentArticle();
				if (art == null) {
					Toast.makeText(Content.this, getString(R.string.content_no_article_object), Toast.LENGTH_SHORT).show();
				} else {
					MyTaskLike taskLike = new MyTaskLike();
					taskLike.execute(art);
				}
			}
		});

		// Opens the comment list for the current article with FROMCOMMENT, so a successful return
		// adds to its comment count.
		holder.linearLayoutCommentContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getCurrentArticle() == null) {
					Toast.makeText(Content.this, getString(R.string.content_no_article_object), Toast.LENGTH_SHORT).show();
				} else {
					try {
						Intent intent = buildIntentForComment();
						startActivityForResult(intent, FROMCOMMENT);
					} catch (JSONException e) {
						Log.d("Content", e.toString());
					}
				}
			}
		});

		holder.ivComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getCurrentArticle() == null) {
					Toast.makeText(Content.this, getString(R.string.content_no_article_object), Toast.LENGTH_SHORT).show();
				} else {
					try {
						Intent intent = buildIntentForComment();
						startActivityForResult(intent, FROMCOMMENT);
					} catch (JSONException e) {
						Log.d("Content", e.toString());
					}
				}
			}
		});

		holder.ibtnNextPageContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("Message".equals(activityTitle)) {
					Toast.makeText(
							Content.this,
							TextUtils.expandTemplate(
									getString(R.string.content_no_more_article),
									activityTitle), Toast.LENGTH_SHORT)
							.show();
				} else {
					int currentIndex = viewPager.getCurrentItem();
					// Example with 5 articles: on page 4 the check gets 5, equal to arrayLenth,
					// and shows the "bottom" toast; on page 2 the pager moves to 3.
					if (checkItemPosition(currentIndex + 1)) {
						viewPager.setCurrentItem(++currentIndex, true);
					}
				}
			}
		});
		
		// Only the initial checked state is set here; the change listener is attached later in
		// initPager, so this setChecked does not trigger a reload of the pages.
		holder.toggleReadability = (ToggleButton) viewBottom.findViewById(R.id.btn_open_source); 
		isReadability = SystemInfo.isReadability(this);
		if(isReadability){
			holder.toggleReadability.setChecked(true);
		}
	}

	// Returns true only for 0 < position < arrayLenth; position 0 or less shows the "top" toast, a
	// position equal to arrayLenth shows the "bottom" toast, and any larger value falls through to
	// true.
	public boolean checkItemPosition(int currentPosition) {
		
		boolean result = false;
		if (currentPosition <= 0) {
			Toast.makeText(this, this.getString(R.string.content_page_is_top), Toast.LENGTH_SHORT).show();
		} else if (currentPosition == this.arrayLenth) {
			Toast.makeText(this, this.getString(R.string.content_page_is_bottom), Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	// 自定义选项菜单项
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mInflater = new MenuInflater(this);
		mInflater.inflate(R.menu.content_option_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		Article art = getCurrentArticle();
		MenuItem item = menu.findItem(R.id.optmenu_like);
		if (item != null && art != null) {
			if (art.isLike()) {
				item.setTitle(R.string.content_opt_menu_cancel_like);
			} else {
				item.setTitle(R.string.content_opt_menu_like);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// 自定义选项菜单项点击事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Null while the list is still being parsed; the zoom cases then only save the size, and
		// the refresh case does nothing.
		List<View> views = getPageViews();

		switch (item.getItemId()) {
		// Same steps as the toolbar zoom buttons.
		case R.id.optmenu_zoom_out:
			fontSize = fontSize - 2;
			SystemInfo.setDefaultFontSize(Content.this, fontSize);
			if(views != null){
				for(View v : views){
					if(SystemInfo.isReadability(Content.this)){
						((WebView)v).loadUrl("javascript:applyFont("+fontSize+")");
					}else{
						((WebView)v).zoomOut();
					}
				}
			}
			result = true;
			break;
		case R.id.optmenu_zoom_in:
			fontSize = fontSize + 2;
			SystemInfo.setDefaultFontSize(Content.this, fontSize);
			if(views != null){
				for(View v : views){
					if(SystemInfo.isReadability(Content.this)){
						((WebView)v).loadUrl("javascript:applyFont("+fontSize+")");
					}else{
						((WebView)v).zoomIn();
					}
				}
			}
			result = true;
			break;
		// Reloads only the page whose viewMap key matches the pager's current position, through
		// fillContentToWebview, which also starts a LoadArticle; any exception is logged and shown
		// as a "no data" toast.
		case R.id.optmenu_refresh:
			if (null != views) {
				try {
					
					Set<Entry<Integer, View>> wvs = ((MyPageAdapter) viewPager.getAdapter()).getAllViewEntry();
					if(wvs != null){
						for (Entry<Integer, View> v : wvs) {
							if(v.getKey().intValue() == viewPager.getCurrentItem()){
								Article art = getArticleByIndex(v.getKey().intValue());
								fillContentToWebview((WebView)v.getValue(), art);
								break;
							}
						}
					}
				} catch (Exception e) {
					Log.e("Content", "Exception", e);
					Toast.makeText(this, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
				}
			}
			result = true;
			break;
		// Flips the item title at once, before the server answers; MyTaskLike later sets the heart
		// icon from the actual result. With no current article the call throws inside the try and
		// is only logged.
		case R.id.optmenu_like:
			try {
				Article art = getCurrentArticle();
				if(art.isLike()){
					item.setTitle(R.string.content_opt_menu_like);
				}else{
					item.setTitle(R.string.content_opt_menu_cancel_like);
				}
				MyTaskLike taskLike = new MyTaskLike();
				taskLike.execute(art);
			} catch (Exception e) {
				Log.e("Content", "Exception", e);
			}
			result = true;
			break;
		// Opens the comment editor for the current article with FROMCOMMENT_POST; onActivityResult
		// then adds one to its comment count.
		case R.id.optmenu_comment:
			try {
				Article art = getCurrentArticle();
				if (art != null) {
					Intent intent = buildIntentForCommentPost(art.getArticleId(), art.getTitle(), art.getSummary(), art.getUrl());
					startActivityForResult(intent, FROMCOMMENT_POST);
				} else {
					Toast.makeText(this, getString(R.string.content_no_valid_content), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.e("Content", "Exception", e);
			}
			result = true;
			break;
		case R.id.optmenu_comment_show:
			try {
				if (getCurrentArticle() != null) {
					Intent intent = buildIntentForComment();
					startActivityForResult(intent, FROMCOMMENT);
				}
			} catch (JSONException e) {
				Log.d("Content", e.toString());
			}
			result = true;
			break;
		// Opens the Like screen, sending the like count as a string.
		case R.id.optmenu_like_man:
			try {
				if (getCurrentArticle() != null) {
					Intent intent = buildIntentForLikeMan();
					startActivity(intent);
				}
			} catch (JSONException e) {
				Log.d("Content", e.toString());
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	//按下返回按钮时调用，使功能和系统一致
	@Override
	public void onBackPressed(){
		goBack();
	}
	
	// Replaced on every MyTaskLike run by ProgressDialog.show.
	private ProgressDialog mProgressDlg;

	private ImageView ivFirstShow;
	private volatile int fontSize;
	private ProgressDialog pd;

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FROMCOMMENT) {

			switch (resultCode) {
			case RESULT_OK:
				// 相应内容的评论量加1
				Article art = getCurrentArticle();
				if (data != null && data.hasExtra("commentCount")) {
					art.setCommentCount(art.getCommentCount() + data.getIntExtra("commentCount", 1));
				} else {
					art.setCommentCount(art.getCommentCount() + 1);
				}

				Toast.makeText(Content.this, this.getString(R.string.comment_ok), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
		if (requestCode == FROMCOMMENT_POST) {

			switch (resultCode) {
			case RESULT_OK:
				// 相应内容的评论量加1
				Article art = getCurrentArticle();
				art.setCommentCount(art.getCommentCount() + 1);
				Toast.makeText(Content.this, this.getString(R.string.comment_ok), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
		if (requestCode == FROMSHARE) {
			switch (resultCode) {
			case RESULT_CANCELED:
				Toast.makeText(Content.this, this.getString(R.string.content_cancel_share), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Views get the event first as usual; the detector then sees it too, and its result, not
		// the views', is what this method returns.
		super.dispatchTouchEvent(e);
		return mGestureDetector.onTouchEvent(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	// A single tap outside the paging buttons shows the top menu and leaves fullscreen; a fling
	// hides the top menu, and a vertical fling of more than 20 px enters or leaves fullscreen.
	private class MyGestureDetector extends SimpleOnGestureListener {
		
		private boolean hasInit;
		/**
		 * Runs on the first tap, after layout: a requested portrait orientation takes the display
		 * width, anything else the display height.
		 */
		private void init(){
			hasInit = true;
			if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				width = UserInfo.getDisplayWidth(Content.this);
			} else {
				width = UserInfo.getDisplayHeight(Content.this);
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(!hasInit){
				init();
			}
			if (e.getPointerCount() <= 1) {
				float x = e.getX();
				float y = e.getY();
				
				int[] location = new int[2];
				holder.ibtnPrePageContent.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
				Rect rect = new Rect();
				holder.ibtnPrePageContent.getLocalVisibleRect(rect);// 获取可见区域
				
				// A tap left of the previous button's right edge (its window x plus its visible
				// width) and within its height belongs to that button and does nothing here; the
				// previous button's visible height is reused as the band for the next button.
				if (x < location[0] + Math.abs(rect.right) && y > location[1] && y < location[1] + Math.abs(rect.bottom)) {
					
				} else {// 获取到下一页button的区域
					
					holder.ibtnNextPageContent.getLocationInWindow(location);
					// A tap right of the next button's left edge and in the same band belongs to
					// that button.
					if (x > location[0] && y > location[1] && y < location[1] + Math.abs(rect.bottom)) {
						
					}else{
						// Ignored within 200 ms of a fling, so the tap that ends a swipe does not
						// open the menu.
						if (!isScrolling) {
							Animation anim = AnimationUtils.loadAnimation(Content.this, R.anim.tween_alpha);
							viewTop.setAnimation(anim);
							viewTop.setVisibility(View.VISIBLE);
							if(SystemInfo.isFullScreenInContent(Content.this)){
								cancelFullScreen(false);
							}
							Log.v("content", "onSingleTapUp isVisiblity = false;");
						}
						Log.d("content", "onSingleTapUp");
					}
				}
			}

			return false;
		}


		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean isUp = false;
			boolean isDown = false;
			// isUp means the finger moved down the screen by more than 20 px, and it leaves
			// fullscreen; isDown means it moved up by more than 20 px, and it enters fullscreen.
			// Example: e1.y 500, e2.y 300 gives isDown, so the bottom menu is hidden.
			if (e1.getY() <= e2.getY() && (int)(e2.getY() - e1.getY()) > 20) {
				isUp = true;
			}
			if (e1.getY() > e2.getY() && (int)(e1.getY() - e2.getY()) > 20) {
				isDown = true;
			}
			
			isScrolling = true;
			
			if (viewTop.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(Content.this, R.anim.tween_alpha_out);
				viewTop.setAnimation(anim);
				viewTop.setVisibility(View.INVISIBLE);
				handler.sendEmptyMessageDelayed(1, 200);
			} else {
				// Removing the pending message first makes repeated flings restart the 200 ms
				// window instead of ending it early.
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 200);
			}
			
			if(isDown && !SystemInfo.isFullScreenInContent(Content.this)){
				fullScreen(false);
			}else if(isUp && SystemInfo.isFullScreenInContent(Content.this)){
				cancelFullScreen(false);
			}
			// Returns false so the pager and the WebView still handle the fling.
			return false;
		}
	}

	// Always builds a new bridge for this page and binds it under the JavaScript name "lezhi";
	// instantiateItem stores it in jsMap.
	private LezhiJavascriptImpl attachJSInterface(Article curObject, WebView webview) {
		LezhiJavascriptImpl jsImpl = new LezhiJavascriptImpl(handler, this, webview, curObject);
		webview.addJavascriptInterface(jsImpl, "lezhi");
		return jsImpl;
	}

	// Reuses the bridge stored in jsMap for this WebView when its SoftReference is still alive,
	// and otherwise builds one and stores it. The interface is added again each time because the
	// non-readability path removes "lezhi".
	private void enableJSInterface(Article curObject, WebView webview) {
		MyPageAdapter adapter = (MyPageAdapter) viewPager.getAdapter();
		SoftReference<LezhiJavascriptImpl> ref = adapter != null ? adapter.jsMap.get(webview.hashCode()) : null;
		LezhiJavascriptImpl jsImpl = ref != null ? ref.get() : null;
		if (jsImpl == null) {
			jsImpl = new LezhiJavascriptImpl(handler, this, webview, curObject);
			if (adapter != null) {
				adapter.jsMap.put(webview.hashCode(), new SoftReference<LezhiJavascriptImpl>(jsImpl));
			}
		}
		webview.addJavascriptInterface(jsImpl, "lezhi");
	}

	// Loads one article into a page in one of two modes. Readability mode turns zoom off, binds
	// the bridge, and loads the shared HTML template with a fixed base URL. Otherwise the bridge
	// is removed and the article URL is loaded with a wide viewport, overview mode and built-in
	// zoom, preferring cached copies. Either way a LoadArticle task then refreshes the article's
	// state. A null webview does nothing.
	private void fillContentToWebview(WebView webview, Article curObject) {
		if (webview != null) {
			if(isReadability){
				enableJSInterface(curObject, webview);
				webview.getSettings().setBuiltInZoomControls(false);
				webview.getSettings().setUseWideViewPort(false);
				webview.getSettings().setLoadWithOverviewMode(false);
				webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				// The HTML is the same template for every page; the only per-article input given
				// here is the bridge built with curObject.
				webview.loadDataWithBaseURL("http://www.reader.example", articleTemplate, "text/html", "utf-8", null);
			}else{
				webview.removeJavascriptInterface("lezhi");
				webview.clearView();
				webview.getSettings().setUseWideViewPort(true);
				webview.getSettings().setLoadWithOverviewMode(true);
				webview.getSettings().setBuiltInZoomControls(true);
				webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 设置缓存
				// Clears the WebView's cache, including files on disk, before loading.
				webview.clearCache(true); 
				webview.loadUrl(curObject.getUrl());
			}
			
			// Runs on every fill, including refresh and the readability toggle, not only on first
			// display.
			new LoadArticle(curObject).execute();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(headTitle);
		menu.add(0, 0, 0, strComment);
		menu.add(0, 1, 0, strIsRead);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	// Needs a current article; callShare checks for one first. The text is a fixed hashtag, the
	// title, a space and the URL, and the image is whatever thumbnail the image loader already
	// holds in its cache.
	private BSShareItem buildShareItem() {
		BSShareItem item = new BSShareItem();
		Article article = getCurrentArticle();
		item.setUrl(article.getUrl());
		item.setTitle(article.getTitle());
		item.setContent("#比你更懂你#" + article.getTitle() + " " + article.getUrl());
		item.setImg(AsyncImageLoader.getInstance().getThumbnailFromCache(article.getThumbnail()));
		return item;
	}

	// Sends the current article's id, title, summary and URL under the shared key constants; the
	// caller has already checked that an article exists.
	private Intent buildIntentForComment() throws JSONException {
		Intent intent = new Intent();
		intent.putExtra(Content.SOURCE_ID, getCurrentArticle().getArticleId());
		intent.putExtra(Content.TITLE, getCurrentArticle().getTitle());
		intent.putExtra(Content.SUMMARY, getCurrentArticle().getSummary());
		intent.putExtra(Content.URL, getCurrentArticle().getUrl());
		intent.setClass(Content.this, Comment.class);
		return intent;
	}

	// Same fields as the comment intent, under literal keys, with the like count sent as a string.
	private Intent buildIntentForLikeMan() throws JSONException {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLong("id", getCurrentArticle().getArticleId());
		bundle.putString("title", getCurrentArticle().getTitle());
		bundle.putString("summary", getCurrentArticle().getSummary());
		bundle.putString("likeCount", String.valueOf(getCurrentArticle().getLikeCount()));

		intent.putExtras(bundle);
		intent.setClass(Content.this, Like.class);
		return intent;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Without a current article a toast is shown and the menu event is consumed.
		Article art = getCurrentArticle();
		if (art == null) {
			Toast.makeText(this, R.string.content_no_valid_content, Toast.LENGTH_SHORT).show();
			return true;
		}
		Long sourceId = art.getArticleId();

		String title = art.getTitle();
		String summary = art.getSummary();
		String url = art.getUrl();
		String feedback = art.getFeedback();

		switch (item.getItemId()) {
		case 0:
			Intent intent = buildIntentForCommentPost(sourceId, title, summary, url);
			startActivityForResult(intent, FROMCOMMENT_POST);
			break;

		case 1:
			// Flips the read state: the service call runs first, and the local flag changes only
			// when it reports success.
			if (art.isRead()) {
				boolean b = ArticleServices.Instance().asynMarkAsUnread(sourceId, feedback);
				if (b) {
					try {
						art.setRead(false);
					} catch (Exception e) {
						Toast.makeText(Content.this, this.getString(R.string.content_do_mark_as_unread_failed),
								Toast.LENGTH_SHORT).show();
					}
					Toast.makeText(Content.this, this.getString(R.string.content_do_mark_as_unread_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Content.this, this.getString(R.string.content_do_mark_as_unread_failed),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				boolean b = ArticleServices.Instance().asynMarkAsRead(sourceId, feedback);
				if (b) {
					try {
						art.setRead(true);
					} catch (Exception e) {
						Log.d("Content", e.toString());
						Toast.makeText(Content.this, this.getString(R.string.content_do_mark_as_read_failed),
								Toast.LENGTH_SHORT).show();
					}
					Toast.makeText(Content.this, this.getString(R.string.content_do_mark_as_read_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Content.this, this.getString(R.string.content_do_mark_as_read_failed),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// Shares the current article through the same steps as callShare.
		case 3:
			BSShareItem shareItem = buildShareItem();
			BShare.instance(this).showShareEditor(getBaseContext(), shareItem);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Releases every WebView the factory still holds.
		this.webviewFactory.release();
		super.onDestroy();
	}

	// Fills relatedItemTemplate once per article, with ^1 the zero-based index and ^2 the cropped
	// title, joins the results, then fills relatedListTemplate with ^1 the heading and ^2 the
	// joined items. A null or empty list puts the "no related" text in ^2 instead. Example: two
	// articles give items numbered 0 and 1.
	public String buildRelatedList(List<Article> articles) {
		StringBuilder sb = null;
		if (articles != null && articles.size() > 0) {
			sb = new StringBuilder();
			int index = 0;
			for (Article article : articles) {
				sb.append(TextUtils.expandTemplate(relatedItemTemplate, String.valueOf(index++), this.cropTitle(article.getTitle())));
			}

			sb = new StringBuilder(TextUtils.expandTemplate(relatedListTemplate,
					this.getString(R.string.content_text_related_item), sb));
		} else {
			sb = new StringBuilder(TextUtils.expandTemplate(relatedListTemplate,
					this.getString(R.string.content_text_related_item),
					this.getString(R.string.content_no_related)));
		}
		return sb.toString();
	}

	// Keeps at most 35 characters when width is 480 or more, 25 from 360, 20 from 240, and the
	// whole title below 240 (including width 0 before it is measured); "..." is added only when
	// something was cut. Example: width 400 and a 30-character title give 25 characters plus
	// "...".
	private String cropTitle(String sourceTitle) {
		String result = sourceTitle;
		if (width >= 480) {
			result = sourceTitle.substring(0, Math.min(35, sourceTitle.length()));
		} else if (width >= 360) {
			result = sourceTitle.substring(0, Math.min(25, sourceTitle.length()));
		} else if (width >= 240) {
			result = sourceTitle.substring(0, Math.min(20, sourceTitle.length()));
		}
		if(result.length() < sourceTitle.length()){
			result += "...";
		}
		return result;
	}

	// Toggles the like on the server in the background. On success the local flag flips, the like
	// count moves by one, and ArticleCache is updated. It returns the article's resulting like
	// state for the heart icon, or null when there is no article, which shows a "please wait"
	// toast. The progress dialog can be cancelled, which shows a cancel toast.
	private class MyTaskLike extends AsyncTask<Article, Object, Boolean> {
		private String strMessage = "";

		protected void onPreExecute() {
			mProgressDlg = ProgressDialog.show(Content.this, Content.this.getString(R.string.content_progress_dialog_title),Content.this.getString(R.string.content_progress_dialog_content), true);
			mProgressDlg.setCancelable(true);
		}

		protected Boolean doInBackground(Article... params) {
			if (params == null || params.length == 0) {
				return null;
			}
			Article art = params[0];

			if (art == null) {
				// strMessage is set, but the null result makes onPostExecute show the "please
				// wait" toast instead.
				strMessage = Content.this.getString(R.string.content_notice_retry);
				return null;
			} else {
				if (art.isLike()) {
					boolean b = ArticleServices.Instance().asynRemoveLike(art.getArticleId(), art.getFeedback());
					if (b) {// 成功后更新某条article的like状态
						try {
							art.setLike(false);
							art.setLikeCount(art.getLikeCount() - 1);
							ArticleCache.updateLikeForArticle(art.getArticleId(), art.isLike());
						} catch (Exception e) {
							Log.e("Content", e.toString());
						}
						strMessage = Content.this.getString(R.string.content_do_cancel_like_success);
						

					} else {
						Log.d("Content", "cancel like failed.");
						strMessage = Content.this.getString(R.string.content_do_cancel_like_failed);
					}
				} else {// 成功后更新某条article的like状态
					boolean b = ArticleServices.Instance().asynAddLike(art.getArticleId(), art.getFeedback());
					if (b) {

						try {
							art.setLike(true);
							art.setLikeCount(art.getLikeCount() + 1);
							ArticleCache.updateLikeForArticle(art.getArticleId(), art.isLike());
							
						} catch (Exception e1) {
							Log.d("Content", e1.toString());
						}
						strMessage = Content.this.getString(R.string.content_do_like_success);
						Log.d("content", "like content success");
					} else {
						strMessage = Content.this.getString(R.string.content_do_like_failed);
						Log.d("content", "like content failed");
					}
				}
			}
			// Returns the article's state as it stands, unchanged when the server call failed, so
			// the heart always matches the local flag.
			return art.isLike();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDlg.dismiss();

			if (result == null) {
				Toast.makeText(Content.this, Content.this.getString(R.string.content_wait_for_marking_as_like), Toast.LENGTH_SHORT).show();
			} else {
				if (result.booleanValue()) {
					holder.ivLikeHeartContent.setImageResource(R.drawable.heart);
				} else {
					holder.ivLikeHeartContent.setImageResource(R.drawable.heart_white);
				}

				Toast.makeText(Content.this, strMessage, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Toast.makeText(Content.this, Content.this.getString(R.string.content_cancel_mark_as_like), Toast.LENGTH_SHORT).show();
		}

	}

	// Installs the adapter and the page-change listener, attaches the readability toggle's
	// listener, then chooses the first page from the intent's "indexId" or the saved INDEX, marks
	// that article read, and sets the heart icon. arrayLenth and initComplete are set last.
	private void initPager(Bundle savedInstanceState) {
		viewPager.setAlwaysDrawnWithCacheEnabled(true);
		viewPager.setAdapter(new MyPageAdapter(articleList));
		viewPager.setHorizontalScrollBarEnabled(true);

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			// Last position reported by onPageScrolled; when scrolling settles on the first or
			// last page the matching toast is shown. Each toast is built once and reused, so
			// repeated shows replace rather than stack.
			private int pageNo;

			@SuppressLint("ShowToast")
			private Toast msgTop = Toast.makeText(Content.this, R.string.content_page_is_top, Toast.LENGTH_SHORT);
			@SuppressLint("ShowToast")
			private Toast msgBottom = Toast.makeText(Content.this, R.string.content_page_is_bottom, Toast.LENGTH_SHORT);

			// Marks a newly shown unread article read, locally and on the server, and sets the
			// heart icon from its like flag; any exception is only logged.
			public void onPageSelected(int position) {
				try {
					Article art = getArticleByIndex(position);
					if(art != null){
						if (art != null && !art.isRead()) {
							art.setRead(true);
							ArticleServices.Instance().asynMarkAsRead(art.getArticleId(), art.getFeedback());
						}
						Log.d("content", "Content onPostExecute get isLike value:" + art.isLike());
						if (art.isLike()) {
							holder.ivLikeHeartContent.setImageResource(R.drawable.heart);
							Log.d("content", "Content onPostExecute get isLike value1 ");
						} else {
							holder.ivLikeHeartContent.setImageResource(R.drawable.heart_white);
							Log.d("content", "Content onPostExecute get isLike value2");
						}
					}
				} catch (Exception e) {
					Log.e("Content", "Exception", e);
				}
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				pageNo = position;
			}

			public void onPageScrollStateChanged(int i) {
				if (i == ViewPager.SCROLL_STATE_IDLE && pageNo == 0) {
					msgTop.show();
				}
				// Example with 5 articles: settling at position 4 shows the bottom toast; with a
				// single article, position 0 shows both toasts.
				if (i == ViewPager.SCROLL_STATE_IDLE && pageNo == articleList.size() - 1) {
					msgBottom.show();
				}
			}
		});
		
		// Saves the new mode, then reloads every live page in it through fillContentToWebview.
		holder.toggleReadability.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				if(isChecked){
					isReadability = true;
					Toast.makeText(Content.this, getString(R.string.readability_on), Toast.LENGTH_SHORT).show();		
				}else{
					isReadability = false;
					Toast.makeText(Content.this, getString(R.string.readability_off), Toast.LENGTH_SHORT).show();
				}
				SystemInfo.setReadability(Content.this, isReadability);
				Set<Entry<Integer, View>> wvs = ((MyPageAdapter) viewPager.getAdapter()).getAllViewEntry();
				if(wvs != null){
					for (Entry<Integer, View> v : wvs) {
						Article art = getArticleByIndex(v.getKey().intValue());
						fillContentToWebview((WebView)v.getValue(), art);
					}
				}
			}
		});
		
		// The intent's index wins over the saved one; the related-article path sets it, and
		// without either it stays -1.
		int indexId = getIntent().getIntExtra("indexId", -1);
		if(indexId == -1 && savedInstanceState != null && savedInstanceState.containsKey(Content.INDEX)){
			indexId = savedInstanceState.getInt(Content.INDEX);
		}
		
		
		// Only marks read and sets the heart when the list holds the chosen index.
		if (articleList.size() > 0 && articleList.size() > indexId) {
			Article art = getArticleByIndex(indexId);
			if (art != null && !art.isRead()) {
				art.setRead(true);
				ArticleServices.Instance().asynMarkAsRead(art.getArticleId(), art.getFeedback());
			}
			if (art.isLike()) {
				holder.ivLikeHeartContent.setImageResource(R.drawable.heart);
			} else {
				holder.ivLikeHeartContent.setImageResource(R.drawable.heart_white);
			}
		}

		this.arrayLenth = articleList.size();
		viewPager.setCurrentItem(indexId, true);
		initComplete = true;
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the list and the current position only once a list exists; while the JSON is still
		// parsing nothing extra is saved. initParams and initPager read them back on recreation.
		if (outState != null) {
			if (articleList != null && viewPager != null) {
				outState.putParcelableArrayList(ARTICLE_LIST,(ArrayList<? extends Parcelable>) articleList);
				outState.putInt(Content.INDEX, viewPager.getCurrentItem());
			}
			super.onSaveInstanceState(outState);
		}

	}
	
	// Builds the result intent and the broadcast. Once the list is in place it writes the list
	// back to cache slot 1 for RECOMMEND or 3 for TOPIC, and puts the current article's id, or -1
	// when there is none, into both. Before that, neither carries an id. The broadcast is sent
	// after finish.
	private void goBack(){
		Intent intent = new Intent();
		Intent broadcast = new Intent("com.wellalin.lezhi.popularityContainer:return");
		if (initComplete) {
			if (parentActivity == ContentActivitySource.RECOMMEND && !articleList.isEmpty()) {
				ArticleCache.putCachedArticles(1, articleList);
			}else if (parentActivity == ContentActivitySource.TOPIC && !articleList.isEmpty()) {
				ArticleCache.putCachedArticles(3, articleList);
			}
			Bundle extras = new Bundle();
			Article art = getArticleByIndex(viewPager.getCurrentItem());
			extras.putLong("articleId", art == null ? -1L : art.getArticleId());
			intent.putExtras(extras);
			broadcast.putExtra("articleId", art != null ? art.getArticleId() : -1L);
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
		sendBroadcast(broadcast);
	}

	// Shows a toast while no article is available; otherwise opens the share editor for the
	// current article.
	private void callShare() {
		if (getCurrentArticle() == null) {
			Toast.makeText(Content.this, getString(R.string.content_no_article_object), Toast.LENGTH_SHORT).show();
		} else {
			BSShareItem shareItem = buildShareItem();
			BShare.instance(this).showShareEditor(getBaseContext(), shareItem);
		}
	}

	// On Wi-Fi with a connection, fetches a fresh copy of the article by id and writes its comment
	// count, read, like and like count into ArticleCache; without Wi-Fi, or when the fetch returns
	// null, it uses the article it was given. A missing article, an id of 0 or less, or any
	// exception yields null and a "no data" toast. The fetched values go to the cache only, not
	// into the Article object shown here.
	private class LoadArticle extends AsyncTask<Object, Object, Article> {
		private volatile Article article;
		
		public LoadArticle(Article art) {
			this.article = art;
		}

		@Override
		protected Article doInBackground(Object... params) {
			Article artObject = null;
			try {
				if (article == null || article.getArticleId() <= 0) {
					return null;
				}
				long articleId = article.getArticleId();
				Log.d("content", "Content MyTask doInBackground isRead:" + article.isRead());
				if (NetUtils.isWifi(getApplicationContext()) && NetUtils.isConnect(getApplicationContext())) {// wifi状态时获取数据
					artObject = ArticleServices.Instance().getArticleById(articleId);
					if (artObject == null) {
						artObject = article;
					} else {
						ArticleCache.updateCommentCountForArticle(articleId, artObject.getCommentCount());
						ArticleCache.updateReadForArticle(articleId, artObject.isRead());
						ArticleCache.updateLikeForArticle(articleId, artObject.isLike());
						ArticleCache.updateLikeCountForArticle(articleId, artObject.getLikeCount());
					}
				} else { // 非wifi状态，使用传入的数据
					
					artObject = article;
				}
			} catch (Exception e) {
				Log.e("Content", "Exception", e);
				artObject = null;
			}
			return artObject;
		}

		@Override
		protected void onPostExecute(Article result) {
			try {
				if (result != null) {
					Article artObject = result;
					Log.d("content", "Content MyTask doInBackground articleObject != null articleObject:" + artObject.toString());
					// Pages built off-screen run this task too, so the id check keeps them from
					// changing the heart of the visible page; the icon follows the current
					// article's own flag, not the fetched copy.
					if (artObject.getArticleId() == getCurrentArticle().getArticleId()) {
						if (getCurrentArticle().isLike()) {
							holder.ivLikeHeartContent.setImageResource(R.drawable.heart);
						} else {
							holder.ivLikeHeartContent.setImageResource(R.drawable.heart_white);
						};
					}
				}else{
					Toast.makeText(Content.this, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.e("Content", e.toString());
			}
		}

	}
	
	// Forces portrait; also used from onCreate when the saved preference asks for a locked screen.
	private void lockOrientation() {//锁定竖屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	// Returns orientation choice to the system.
	private void unlockOrientation(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	// 重写方法
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes width for the new orientation so titles cropped afterwards match it.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
			width = UserInfo.getDisplayWidth(Content.this);
		} else {// 横屏
			width = UserInfo.getDisplayHeight(Content.this);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	// Extras for the comment editor: "id", "title", "url" and "summary".
	private Intent buildIntentForCommentPost(Long sourceId, String title, String summary, String url) {
		Intent intent = new Intent(Content.this, CommentPost.class);
		intent.putExtra("id", sourceId);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		intent.putExtra("summary", summary);
		return intent;
	}
	
	// Stores the fullscreen flag and hides only the bottom menu; the window's status bar is not
	// changed here. With animation, the fade-out is attached after the menu is set to GONE.
	private void fullScreen(boolean isAlphaAnim) {
		SystemInfo.setFullScreenInContent(Content.this, Boolean.TRUE);
		if (isAlphaAnim) {
			Animation anim = AnimationUtils.loadAnimation(Content.this, R.anim.tween_alpha_out);
			bottomMenu.setVisibility(View.GONE);
			bottomMenu.setAnimation(anim);
		} else {
			bottomMenu.setVisibility(View.GONE);
		}
	}
	
	// Inverse of fullScreen: clears the flag and shows the bottom menu, with a fade-in when asked.
	private void cancelFullScreen(boolean isAlphaAnim) {
		SystemInfo.setFullScreenInContent(Content.this, Boolean.FALSE);
		if (isAlphaAnim) {
			Animation anim = AnimationUtils.loadAnimation(Content.this, R.anim.tween_alpha);
			bottomMenu.setVisibility(View.VISIBLE);
			bottomMenu.setAnimation(anim);
		} else {
			bottomMenu.setVisibility(View.VISIBLE);
		}
	}
	
	// Holds the toolbar controls found in initView so listeners and tasks can reach them without
	// looking them up again.
	public final class ViewHolder {
		protected ImageView ivReturnContent;
		protected LinearLayout linearLayoutShareToWeiboContent;
		protected ImageView ivShareButton;
		protected LinearLayout linearLayoutLikeContent;
		protected ImageView ivLikeHeartContent;
		protected TextView tvContentContent;
		protected LinearLayout linearLayoutCommentContent;
		protected ImageView ivComment;
		protected TextView tvCommentCountContent;
		protected ImageButton ibtnPrePageContent;
		protected ImageButton ibtnNextPageContent;
		protected TextView tvShareCountContent;
		protected ToggleButton toggleReadability;
		protected ImageButton ibtnZoomIn;
		protected ImageButton ibtnZoomOut;
		protected ImageButton lock;
		protected LinearLayout linearLayoutReturn;
	}
	
	// 各页的WebView；列表还在加载（ViewPager还没有adapter）时为null
	private List<View> getPageViews() {
		return viewPager.getAdapter() != null ? ((MyPageAdapter) viewPager.getAdapter()).getAllViews() : null;
	}

	// Looks the article up by the pager's position. Returns null while the JSON list is still
	// parsing. An empty list shows a toast and leaves through goBack, which uses getArticleByIndex
	// and so does not call this method again.
	private Article getCurrentArticle() {
		if (articleList == null) {// 列表还在解析
			return null;
		}
		if (articleList.isEmpty()) {
			Toast.makeText(this, R.string.low_memory, Toast.LENGTH_SHORT).show();
			this.goBack();
			return null;
		}
		return articleList.get(viewPager.getCurrentItem());
	}
	
	// Returns null instead of throwing when the list is empty or the index is out of range, for
	// example -1 or the list size, because the exception is swallowed.
	private Article getArticleByIndex(int articleIndex) {
		Article article = null;
		try {
			article = !articleList.isEmpty() ? articleList.get(articleIndex) : null;
		
		}catch (Exception e) {
		}
		return article;
	}
	
	// Created with the activity so initView can fill it before any listener runs.
	private ViewHolder holder = new ViewHolder();
}
