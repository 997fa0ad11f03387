/*
 * Shows a list of messages passed in the launching Intent as swipeable pages, each page a new
 * WebView filled from an HTML template and then given an extra resource fetched in the background.
 * onCreate builds the progress dialogs and the WebView factory, wires the toolbar buttons and
 * shared WebView clients in initView, then reads the intent extras and installs the pager through
 * initParams and initPager. Every touch goes through a GestureDetector. Taps reveal the top
 * toolbar; flings hide it and toggle full screen. A delayed handler message clears the shared
 * isScrolling flag. Font size, orientation lock and full-screen state are stored through
 * SystemInfo, and the zoom buttons act on every page that currently exists.
 */
package com.wellalin.lezhi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.Message;
import com.wellalin.lezhi.bean.Resource;
import com.wellalin.lezhi.business.LezhiBookmarkServices;
import com.wellalin.lezhi.constant.Template;
import com.wellalin.lezhi.http.BookmarkJavascriptImpl;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.info.UserInfo;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "ShowToast", "SetJavaScriptEnabled" })
public class BookmarkContent extends Activity {
	// Holds the activity only through a WeakReference, so a delayed message does not keep a
	// finished activity reachable; once the activity has been collected, each message is dropped.
	private static class MyHandler extends Handler {
		private WeakReference<BookmarkContent> contentRef;
		
		public MyHandler(BookmarkContent content) {
			contentRef = new WeakReference<BookmarkContent>(content);
		}
		
		@Override
		public void handleMessage(android.os.Message msg) {
			final BookmarkContent c = contentRef.get();
			if (c == null)
				return;
			
			// Code 1 clears isScrolling (sent 200 ms after a fling), 2 sets the window's
			// full-screen flag, 4 shows a load-error toast, and 3 opens the related articles of
			// the article in the message bundle.
			switch (msg.what) {
			case 1:
				// 滚动状态设置为false;
				c.isScrolling = false;
				break;
			case 2:
				c.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				break;
			case 4:
				Toast.makeText(c.getApplicationContext(), 
						R.string.content_error_get, Toast.LENGTH_SHORT).show();
				break;
			case 3: {
				Bundle data = msg.getData();
				if (data == null)
					break;
				// Related-article requests are ignored until initPager has finished, because
				// initComplete is only set at its very end.
				if (!c.initComplete)
					break;

				try {
					// The sender must supply "itemId" and "article"; the article's related list
					// becomes the new activity's message list and itemId its starting page.
					final int itemId = data.getInt("itemId");
					final Article article = data.getParcelable("article");
					
					new AsyncTask<Object, Object, Object>() {
						@Override
						protected void onPreExecute() {
							if (!c.pd.isShowing()) {
								c.pd.show();
							}
						}

						@Override
						protected void onPostExecute(Object result) {
							if (c.pd.isShowing()) {
								c.pd.dismiss();
							}
						}

						@Override
						protected void onCancelled() {
							if (c.pd.isShowing()) {
								c.pd.dismiss();
							}
						}

						// Reopens this same activity with the related articles as its MESSAGE_LIST
						// and itemId as indexId. TITLE is "RelatedArticle" rather than "Message",
						// so the previous and next buttons page normally there instead of only
						// showing a toast.
						@Override
						protected Object doInBackground(Object... arg0) {
							Intent intent = new Intent();
							Bundle b = new Bundle();
							b.putBoolean("isMyRe", false);
							b.putInt("indexId", itemId);
							b.putParcelableArrayList(MESSAGE_LIST, 
									(ArrayList) article.getRelatedArticles());
							b.putString(TITLE, "RelatedArticle");
							intent.putExtras(b);
							intent.setClass(c.getApplicationContext(),BookmarkContent.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							c.startActivity(intent);
							return null;
						}
					}.execute();
				} catch (Exception e) {
					Log.e("Content", "handler.case 3:", e);
				}
				break;
			}
			}
		}

	}
	
	// Caches the toolbar and paging buttons, which initView looks up once; the gesture listener
	// reads the previous and next button positions from here to ignore taps that land on them.
	public final class ViewHolder {
		protected ImageButton lock;
		protected ImageButton ibtnZoomIn;
		protected ImageButton ibtnZoomOut;
		protected ImageButton ibtnPrePageContent;
		protected ImageButton ibtnNextPageContent;
		protected TextView tvContentContent;
	}

	// Every page WebView comes from here with the activity-wide webViewClient and webChromeClient
	// attached; releaseWebView detaches them again when the pager destroys that page.
	private final class WebViewFactory {
		public WebView getWebView() {
			WebView webview = createWebView();
			webview.setWebViewClient(webViewClient);
			webview.setWebChromeClient(webChromeClient);
			return webview;
		}

		/**
		 * Called from onDestroy; per-page cleanup happens in releaseWebView, reached through
		 * destroyItem.
		 */
		public void release() {
		}

		public void releaseWebView(WebView webview) {
			webview.stopLoading();
			webview.setWebChromeClient(null);
			webview.setWebViewClient(null);
		}

		private WebView createWebView() {
			WebView webView = (WebView) LayoutInflater.from(BookmarkContent.this).inflate(
					R.layout.my_browser, null);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.setHorizontalScrollBarEnabled(true);
			webView.setVerticalScrollBarEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginsEnabled(false);
			// LOAD_NO_CACHE makes each load go to the network instead of the WebView cache.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// builtInZoomControls comes from SystemInfo.displaySystemZoom in initParams, but
			// fillContentToWebview turns zoom controls off again for every page before its content
			// loads.
			webView.getSettings().setBuiltInZoomControls(builtInZoomControls);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setRenderPriority(RenderPriority.HIGH);
			// Returning false leaves the long press unconsumed, so the WebView's default
			// long-press handling still runs.
			webView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});

			return webView;
		}
	}

	// Backs the ViewPager with one WebView per message, created on demand and torn down by
	// destroyItem, and keeps lookup tables so the zoom buttons and teardown can reach the live
	// pages.
	private final class MyPageAdapter extends PagerAdapter {
		private List<Message> messageList;
		/**
		 * The page count is captured once at construction, so later changes to the list do not
		 * change the pager's size.
		 */
		private int count;
		/**
		 * Keyed by WebView.hashCode(), so destroyItem can find a page's script bridge from the
		 * page object alone; the weak references mean this map does not by itself keep a bridge
		 * alive.
		 */
		private Map<Integer, WeakReference<BookmarkJavascriptImpl>> jsMap;
		/**
		 * Maps a pager position to its live WebView; getAllViews reads it for the zoom buttons.
		 */
		private Map<Integer, View> viewMap;
		
		public MyPageAdapter(List<Message> list) {
			messageList = list;
			count = messageList.size();
			jsMap = new HashMap<Integer, WeakReference<BookmarkJavascriptImpl>>();
			viewMap = new HashMap<Integer, View>();
		}

		/**
		 * Teardown order: remove the page from viewMap so zooming skips it, stop loading and free
		 * memory, detach the page from the pager, release its script bridge if it is still
		 * reachable, then detach the shared clients.
		 */
		@Override
		public void destroyItem(View view, int viewPosition, Object obj) {
			if (view == null)
				return;

			ViewPager vp = ((ViewPager) view);
			viewMap.remove(viewPosition);
			
			// WebView与Activity关联了，需要从Activity解除关联
			WebView web = (WebView) obj;
			web.stopLoading();
			web.freeMemory();
			vp.removeView(web);
			
			// release javascript object
			WeakReference<BookmarkJavascriptImpl> weakJsImpl = jsMap.remove(web.hashCode());
			if (weakJsImpl != null) {
				BookmarkJavascriptImpl jsImpl = weakJsImpl.get();
				if (jsImpl != null)
					jsImpl.release();
			}
			webviewFactory.releaseWebView(web);
		}

		@Override
		public void finishUpdate(View view) {
			Log.d("Content", "finishUpdate");
		}

		@Override
		public int getCount() {
			return count;
		}

		/**
		 * A fresh WebView and a fresh "lezhi" bridge are built every time the pager asks for a
		 * position. The WebView itself is returned as the page key, which isViewFromObject
		 * compares by identity.
		 */
		@Override
		public Object instantiateItem(View view, int articleIndex) {
			// A position at or past the captured count yields null instead of a page.
			if (articleIndex >= getCount()) {
				return null;
			}
			
			if (messageList.size() == 0) {
				Toast.makeText(getApplicationContext(),
						R.string.low_memory, Toast.LENGTH_SHORT).show();
			}
			Message message = getMessageByIndex(articleIndex);
			if (message == null) {
				Toast.makeText(getApplicationContext(), R.string.low_memory, Toast.LENGTH_SHORT).show();
			}
			
			WebView wv = webviewFactory.getWebView();
			BookmarkJavascriptImpl jsImpl = attachJSInterface(message, wv);
			jsMap.put(wv.hashCode(), new WeakReference<BookmarkJavascriptImpl>(jsImpl));
			
			fillContentToWebview(wv, message, jsImpl);
	        
	        // A later page for the same position overwrites the earlier entry.
	        viewMap.put(articleIndex, wv);
			((ViewPager) view).addView(wv);
			return wv;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the view itself as the
			// key.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			if (state != null) {
				Log.d("Content::restoreState", state.toString());
			}
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across recreation;
			// restoreState only logs whatever it receives.
			return null;
		}

		@Override
		public void startUpdate(View view) {
			Log.d("Content", "startUpdate");
		}
		
		public List<View> getAllViews() {
			// Returns a copy of the live page views, or an empty list when none exist, so callers
			// can loop without a null check.
			if (viewMap.values() == null || viewMap.values().isEmpty())
				return new ArrayList<View>(0);
			
			return new ArrayList<View>(viewMap.values());
		}
		
	}

	private class MyGestureDetector extends SimpleOnGestureListener {

		private void init() {
			hasInit = true;
		}

		private boolean hasInit;

		// 用户触摸屏幕，单击之后
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (!hasInit) {
				init();
			}

			// Only single-pointer taps are handled; multi-touch taps fall through and return
			// false.
			if (e.getPointerCount() <= 1) {
				float x = e.getX();
				float y = e.getY();
				int[] location = new int[2];
				holder.ibtnPrePageContent.getLocationInWindow(location);
				Rect rect = new Rect();
				holder.ibtnPrePageContent.getLocalVisibleRect(rect);

				// A tap counts as hitting the previous button when it lies left of the button's
				// window x plus its visible width and within its height. For example, a button at
				// (0,400) with a visible rect of right 80 and bottom 60 catches a tap at (50,430),
				// but not one at (50,300).
				if (x < location[0] + Math.abs(rect.right)) {
					if (y > location[1] && y < location[1] + Math.abs(rect.bottom)) {
						return false;
					}
				}
				// For the next button, any tap right of its left edge counts, with the height
				// reusing the previous button's visible rect bottom.
				holder.ibtnNextPageContent.getLocationInWindow(location);
				if (x > location[0]) {
					if (y > location[1] && y < location[1] + Math.abs(rect.bottom)) {
						return false;
					}
				}

				// isScrolling stays true after the toolbar appears until a fling schedules message
				// 1, so further taps do not replay the fade-in. Leaving full screen also brings
				// back the bottom menu.
				if (!isScrolling) {
					Animation anim = AnimationUtils.loadAnimation(BookmarkContent.this, R.anim.tween_alpha);
					viewTop.setAnimation(anim);
					viewTop.setVisibility(View.VISIBLE);
					isScrolling = true;
					if (SystemInfo.isFullScreenInContent(BookmarkContent.this)) {
						cancelFullScreen(false);
					}
					Log.v("content", "onSingleTapUp isVisiblity = false;");
				}
				Log.d("content", "onSingleTapUp");
			}
			return false;
		}

		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// 是否是向上滑动
			boolean isUp = (e1.getY() <= e2.getY()) && ((int) (e2.getY() - e1.getY()) > 20);
			// 是否是向下滑动
			boolean isDown = (e1.getY() > e2.getY()) && ((int) (e1.getY() - e2.getY()) > 20);

			// 设置滚动中状态为true
			isScrolling = true;

			
			// Either way, message 1 ends up pending 200 ms ahead; removing any earlier one first
			// means only the last fling's timer clears isScrolling.
			if (viewTop.getVisibility() == View.VISIBLE) {
				// 在内容页面，除非单击屏幕，否则toolbar不显示。执行隐藏动画
				Animation anim = AnimationUtils.loadAnimation(BookmarkContent.this, R.anim.tween_alpha_out);
				viewTop.setAnimation(anim);
				viewTop.setVisibility(View.INVISIBLE);

				// 利用handler来处理延时问题
				handler.sendEmptyMessageDelayed(1, 200);
			} else {
				// 如果状态不是正在处理那么，重新计时
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 200);
			}

			// A downward-y fling outside full screen hides the bottom menu; an isUp fling while in
			// full screen restores it.
			if (isDown && !SystemInfo.isFullScreenInContent(BookmarkContent.this)) {
				fullScreen(false);
			} else if (isUp && SystemInfo.isFullScreenInContent(BookmarkContent.this)) {
				cancelFullScreen(false);
			}
			// The fling is never consumed; the pager still scrolls because dispatchTouchEvent
			// hands every event to super before the detector sees it.
			return false;
		}
	}

	// Fetches the resource for a page's source URL (message.getFrom()) off the UI thread and
	// passes it to that page's bridge on the UI thread. A failure is logged and gives null, which
	// skips the hand-off.
	private class LoadResource extends AsyncTask<Object, Object, Resource> {
		private volatile Message message;
		private BookmarkJavascriptImpl jsImpl;
		
		public LoadResource(Message message, BookmarkJavascriptImpl jsImpl) {
			this.message = message;
			this.jsImpl = jsImpl;
		}
		
		@Override
		protected Resource doInBackground(Object... params) {
			Resource resource = null;
			try {
				if (message != null) {
					String sourceUrl = message.getFrom();
					resource = LezhiBookmarkServices.getInstance().retrieveMessageResource(sourceUrl);	
				}
			} catch (Exception e) {
				Log.e("Content", "Exception", e);
			}
			return resource;
		}
		
		@Override
		protected void onPostExecute(Resource result) {
			if (result != null) {
				jsImpl.showResource(result);
			}
		}
	}
	
	/**
	 * 静态变量
	 **/
	private static final String MESSAGE_LIST = "message_list";
	public static final String INDEX = "index";

	public static final String TITLE = "title";
	public static final String URL = "url";

	public static final String SOURCE_ID = "sourceId";

	public static final String SUMMARY = "summary";

	public static final String THUMBNAIL = "thumbnail";
	
	// Request code that onActivityResult checks for share results.
	private static final int FROMSHARE = 90;
	private RelativeLayout relativeLayoutTop;
	// Set only at the end of initPager; it gates handler message 3.
	private boolean initComplete;
	private ViewPager viewPager;
	// Shared between the gesture listener and MyHandler; it is true from a tap-reveal or fling
	// until message 1 clears it.
	private boolean isScrolling;
	// Changed in steps of 2 by the zoom buttons and saved through SystemInfo after each change.
	private volatile int fontSize;
	private List<Message> messageList;
	// Message count read at init; checkItemPosition treats this value as one past the last page.
	private int arrayLenth;
	private View viewTop;
	private RelativeLayout bottomMenu;
	private ImageView ivFirstShow;
	private GestureDetector mGestureDetector;
	private ProgressDialog pd;
	private String activityTitle;
	private boolean builtInZoomControls;
	private WebViewClient webViewClient;
	private WebChromeClient webChromeClient;
	private WebViewFactory webviewFactory;
	private Handler handler;
	private String articleTemplate;
	private ProgressDialog initDialog;

	private ViewHolder holder = new ViewHolder();

	/** 读取相关信息初始化变量 **/
	private boolean initParams(Bundle sis) {
		// Any exception is logged and ends setup early, skipping initPager and leaving the pager
		// without an adapter; for example, a missing MESSAGE_LIST extra makes size() throw. The
		// method always returns false, and onCreate ignores the result.
		try {
			messageList = getIntent().getParcelableArrayListExtra(MESSAGE_LIST);
			arrayLenth = messageList.size();
			activityTitle = getIntent().getStringExtra(TITLE);

			fontSize = SystemInfo.getDefaultFontSize(this);
			isScrolling = false;
			builtInZoomControls = SystemInfo.displaySystemZoom(this);
			articleTemplate = Template.getInstance().getArticleTemplate();
			
			// Must run after initView, which looks up viewPager.
			initPager(sis);
		} catch (Exception e) {
			Log.d("Content::initParams", "json exception [" + e.toString() + "]");
		}
		return false;
	}

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each event first goes through normal dispatch, so pages and buttons still react, and
		// then to the gesture detector, whose result becomes the return value.
		super.dispatchTouchEvent(ev);
		return mGestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The stored orientation lock is applied before the layout is set, so the activity opens
		// in portrait when locked.
		if (SystemInfo.isLockOrientation(this)) {
			lockOrientation();
		}

		// 友盟错误分析服务
		MobclickAgent.onError(this);
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置布局
		setContentView(R.layout.content);

		initDialog = new ProgressDialog(this);
		initDialog.setTitle(R.string.content_init_dialog_title);
		initDialog.setMessage(getString(R.string.content_init_dialog_message));
		initDialog.setIndeterminate(true);
		
		// The adapter installed by initParams builds its pages through this factory, so it must
		// exist first.
		webviewFactory = new WebViewFactory();
		initView(savedInstanceState);
		initParams(savedInstanceState);

		// attachJSInterface hands this field to every page's script bridge.
		handler = new MyHandler(this);
	}

	/**
	 * 用code初始化相关控件
	 **/
	private void initView(Bundle sis) {
		// 滚动监听进度提示
		pd = new ProgressDialog(BookmarkContent.this);
		pd.setIndeterminate(true);

		// 设定为可以取消
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(true);
		// dialog的消息
		pd.setMessage(getString(R.string.recommend_loading_dialog_message));

		// This detector is fed from both dispatchTouchEvent and onTouchEvent.
		mGestureDetector = new GestureDetector(new MyGestureDetector());

		ivFirstShow = (ImageView) findViewById(R.id.iv_first_show);
		// 是否是第一次启动
		if (UserInfo.isFirstTime(this)) {
			ivFirstShow.setVisibility(View.VISIBLE);
			ivFirstShow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ivFirstShow.setVisibility(View.GONE);
					UserInfo.saveFirstTime(BookmarkContent.this, false);
				}
			});
		} else {
			ivFirstShow.setVisibility(View.GONE);
		}

		viewPager = (ViewPager) findViewById(R.id.view_pager);

		// 显示标题栏
		View head = findViewById(R.id.rl_header_Recommend);
		head.setVisibility(View.VISIBLE);
		// 标题旁的返回键
		ImageView headRight = (ImageView) head.findViewById(R.id.ibtn_return_home);
		headRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headRight.setImageResource(R.drawable.fanhui);
		
		// viewTop is inflated without a parent and added to topMenu below; it starts invisible and
		// is revealed by a confirmed tap.
		viewTop = LayoutInflater.from(this).inflate(R.layout.top, null);
		// 默认不可见
		viewTop.setVisibility(View.INVISIBLE);

		bottomMenu = (RelativeLayout) findViewById(R.id.bottomMenu);
		relativeLayoutTop = (RelativeLayout) findViewById(R.id.topMenu);

		relativeLayoutTop.addView(viewTop);
		
		holder.lock = (ImageButton) viewTop.findViewById(R.id.content_top_lock);
		// Toggles between a portrait lock and an unspecified orientation, saves the choice and
		// swaps the button icon to match.
		holder.lock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (SystemInfo.isLockOrientation(BookmarkContent.this)) {
					unlockOrientation();
					SystemInfo.setLockOrientation(BookmarkContent.this, false);
					((ImageButton) arg0).setBackgroundResource(R.drawable.ic_menu_rotateunlock);
				} else {
					lockOrientation();
					SystemInfo.setLockOrientation(BookmarkContent.this, true);
					((ImageButton) arg0).setBackgroundResource(R.drawable.ic_menu_rotatelock);
				}
			}
		});

		holder.ibtnZoomIn = (ImageButton) viewTop.findViewById(R.id.content_top_zoom_in);
		holder.ibtnZoomIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MyPageAdapter adp = (MyPageAdapter) viewPager.getAdapter();
				List<View> views = adp.getAllViews();
					
				// The new size is saved even when no pages exist. In readability mode each live
				// page runs its applyFont script (a size of 16 becomes
				// "javascript:applyFont(18)"); otherwise each page zooms in one WebView step.
				fontSize = fontSize + 2;
				SystemInfo.setDefaultFontSize(BookmarkContent.this, fontSize);
				if (views != null) {
					for (View view : views) {
						if (SystemInfo.isReadability(BookmarkContent.this)) {
							((WebView) view).loadUrl("javascript:applyFont(" + fontSize + ")");
						} else {
							((WebView) view).zoomIn();
						}
					}
				}
			}
		});

		holder.ibtnZoomOut = (ImageButton) viewTop.findViewById(R.id.content_top_zoom_out);
		holder.ibtnZoomOut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyPageAdapter adp = (MyPageAdapter) viewPager.getAdapter();
				List<View> views = adp.getAllViews();
					
				// Mirrors zoom-in with steps of -2; no lower limit is applied in this handler.
				fontSize = fontSize - 2;
				SystemInfo.setDefaultFontSize(BookmarkContent.this, fontSize);
				if (views != null) {
					for (View view : views) {
						if (SystemInfo.isReadability(BookmarkContent.this)) {
							((WebView) view).loadUrl("javascript:applyFont(" + fontSize + ")");
						} else {
							((WebView) view).zoomOut();
						}
					}
				}
			}
		});

		holder.ibtnPrePageContent = (ImageButton) findViewById(R.id.btn_previous_page);
		holder.ibtnNextPageContent = (ImageButton) findViewById(R.id.btn_next_page);

		// Starts with the bottom menu visible and the stored full-screen flag set to false.
		cancelFullScreen(false);

		holder.ibtnPrePageContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With the title "Message", both paging buttons only show a toast and never move
				// the pager.
				if ("Message".equals(activityTitle)) {
					Toast.makeText(BookmarkContent.this,
							TextUtils.expandTemplate(getString(R.string.content_no_more_article), activityTitle),
							Toast.LENGTH_SHORT).show();
				} else {
					int index = viewPager.getCurrentItem();
					// The previous button checks the current index: at 0 it only shows the top
					// toast, and at 3 it moves to 2.
					if (checkItemPosition(index)) {
						index--;
						viewPager.setCurrentItem(index, true);
					}
				}
			}
		});

		holder.ibtnNextPageContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("Message".equals(activityTitle)) {
					Toast.makeText(BookmarkContent.this,
							TextUtils.expandTemplate(getString(R.string.content_no_more_article), activityTitle),
							Toast.LENGTH_SHORT).show();
				} else {
					int index = viewPager.getCurrentItem();
					// The next button checks index+1: with 5 messages at index 4, 5 equals
					// arrayLenth and shows the bottom toast; at index 3 it moves to 4.
					if (checkItemPosition(index + 1)) {
						index++;
						viewPager.setCurrentItem(index, true);
					}
				}
			}
		});

		// bshare:// 链接和其余链接都交给BrowserActivity打开：远程页面不在带lezhi接口的WebView中加载
		webViewClient = new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean resultFlag = false;
				final String openUrl = url;
				if (url.startsWith("bshare://")) {
					view.stopLoading();
					new AsyncTask<Object, Object, Object>() {
						@Override
						protected void onPreExecute() {
							if (!pd.isShowing()) {
								pd.show();
							}
						}

						@Override
						protected Object doInBackground(Object... arg0) {
							Uri uri = Uri.parse(openUrl);
							Intent intent = new Intent();
							intent.setClass(BookmarkContent.this, BrowserActivity.class);
							intent.setData(uri);
							if (!isCancelled()) {
								startActivity(intent);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Object result) {
							if (pd.isShowing()) {
								pd.dismiss();
							}
						}

						@Override
						protected void onCancelled() {
							if (pd.isShowing()) {
								pd.dismiss();
							}
						}
					}.execute();
					resultFlag = true;
				} else {
					Intent intent = new Intent(BookmarkContent.this, BrowserActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
					resultFlag = true;
				}
				return resultFlag;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		};

		webChromeClient = new WebChromeClient() {
			// Script alerts are only logged; returning false leaves the WebView's default alert
			// handling in place.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				Log.e("Content", message);
				return false;
			}
		};
	}

	private void initPager(Bundle savedInstanceState) {
		// 初始化ViewPager相关内容
		viewPager.setAlwaysDrawnWithCacheEnabled(true);
		// 填充内容
		viewPager.setAdapter(new MyPageAdapter(messageList));

		// 水平滚动条是否显示
		viewPager.setHorizontalScrollBarEnabled(true);
		
		// pageNo tracks the left page reported by onPageScrolled; the two boundary toasts are
		// created once per listener and reused.
		OnPageChangeListener pageListener = new OnPageChangeListener() {
			private int pageNo;
			private Toast msgTop = Toast.makeText(BookmarkContent.this, R.string.content_page_is_top, Toast.LENGTH_SHORT);    
			private Toast msgBottom = Toast.makeText(BookmarkContent.this, R.string.content_page_is_bottom, Toast.LENGTH_SHORT);    
			
			@Override
			public void onPageSelected(int position) {
				try {
					// 将选中的消息标记为已读
					Message art = getMessageByIndex(position);
					if (art != null) {
						// Marks the selected message as read asynchronously with no callback;
						// errors are only logged.
						LezhiBookmarkServices.getInstance().asyncMarkAsRead(art.getMessageId(), null);
					}
				} catch (Exception e) {
					Log.e("Content", "Exception", e);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				pageNo = position;
			}

			@Override
			public void onPageScrollStateChanged(int stateCode) {
				// When scrolling settles on the first or last page, the matching toast shows; with
				// a single message both show.
				if (stateCode == ViewPager.SCROLL_STATE_IDLE && pageNo == 0) {
					msgTop.show();
				}
				if (stateCode == ViewPager.SCROLL_STATE_IDLE && pageNo == messageList.size() - 1) {
					msgBottom.show();
				}
			}
		};
		viewPager.setOnPageChangeListener(pageListener);

		// A missing extra gives -1, which ViewPager treats as the first page.
		int indexId = getIntent().getIntExtra("indexId", -1);
		// 这里将传递过来的值显示到起始页面上
		viewPager.setCurrentItem(indexId, true);
		// 起始页为当前页（第0页）时onPageSelected不触发，在此标记为已读
		if (indexId == 0) {
			pageListener.onPageSelected(0);
		}

		// 当ViewPager设置完成后才将初始化标志设为true。
		initComplete = true;

	}

	// 监听后退键用来销毁Activity
	@Override
	public void onBackPressed() {
		// Returns RESULT_OK with an empty Intent; unlike goBack, it carries no articleId.
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only a cancelled FROMSHARE result reacts, with a toast; other request and result codes
		// are ignored.
		case FROMSHARE:
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				Toast.makeText(this, getString(R.string.content_cancel_share), Toast.LENGTH_SHORT).show();
				break;
			}
			break;
		}
	}

	/****************** 翻页位置检查 *********************/
	public boolean checkItemPosition(int position) {
		// A position of 0 or below shows the top toast, and a position equal to arrayLenth shows
		// the bottom toast; anything else returns true.
		boolean flag = false;
		if (position <= 0) {
			Toast.makeText(this, getString(R.string.content_page_is_top), Toast.LENGTH_SHORT).show();
		} else if (position == arrayLenth) {
			Toast.makeText(this, getString(R.string.content_page_is_bottom), Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		webviewFactory.release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session calls in onResume and onPause are paired.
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

	/**
	 * 锁定屏幕方向
	 */
	private void lockOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * 解除屏幕锁定方向
	 */
	private void unlockOrientation() {
		// UNSPECIFIED lets the system pick the orientation again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * 全屏显示
	 * 
	 * @param anim
	 *            true:执行动画，false：不执行
	 */
	private void fullScreen(boolean anim) {
		// Only stores the flag and hides the bottom menu; the window's FLAG_FULLSCREEN is set only
		// by handler message 2. With anim, the fade animation is attached after the menu is
		// hidden.
		SystemInfo.setFullScreenInContent(this, Boolean.TRUE);
		if (anim) {
			Animation anim2 = AnimationUtils.loadAnimation(BookmarkContent.this, R.anim.tween_alpha_out);
			bottomMenu.setVisibility(View.GONE);
			bottomMenu.setAnimation(anim2);
		} else {
			bottomMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * 取消全屏显示
	 * 
	 * @param anim
	 *            true:执行动画，false：不执行
	 */
	private void cancelFullScreen(boolean anim) {
		// Stores the flag as false and shows the bottom menu, fading it in when anim is true.
		SystemInfo.setFullScreenInContent(this, Boolean.FALSE);
		if (anim) {
			Animation anim2 = AnimationUtils.loadAnimation(BookmarkContent.this, R.anim.tween_alpha);
			bottomMenu.setVisibility(View.VISIBLE);
			bottomMenu.setAnimation(anim2);
		} else {
			bottomMenu.setVisibility(View.VISIBLE);
		}
	}

	/** 返回响应，带回当前文章的id **/
	private void goBack() {
		// Sends back the current message's id as "articleId", or -1 when there is none.
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		Message art = getCurrentMessage();
		extras.putLong("articleId", art == null ? -1L : art.getMessageId());
		intent.putExtras(extras);
		setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	private BookmarkJavascriptImpl attachJSInterface(Message message, WebView webview) {
		// Each page gets its own bridge bound to its WebView and message, which page script
		// reaches under the name "lezhi".
		BookmarkJavascriptImpl jsImpl = new BookmarkJavascriptImpl(handler, this, webview, message);
		webview.addJavascriptInterface(jsImpl, "lezhi");
		return jsImpl;
	}
	
	private void fillContentToWebview(WebView webview, Message message, BookmarkJavascriptImpl jsImpl) {
		if (webview == null) {
			return;
		}
		// Zoom controls are forced off for every page whatever builtInZoomControls holds, and the
		// default zoom is set to medium.
		webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setDefaultZoom(ZoomDensity.MEDIUM);
        // The title and source URL are HTML-escaped before they fill every %{title} and %{url}
        // placeholder, so markup inside them shows as text.
        webview.loadDataWithBaseURL("http://www.reader.example", 
        		articleTemplate.replace("%{title}", TextUtils.htmlEncode(message.getTitle()))
        			.replace("%{url}", TextUtils.htmlEncode(message.getFrom())), "text/html", "utf-8", null);
        
        // The resource fetch starts right after the load call; its result reaches the page through
        // jsImpl.showResource.
        new LoadResource(message, jsImpl).execute();
	}
	
	/************* 获取当前消息 ***************/
	private Message getCurrentMessage() {
		if (messageList.isEmpty()) {
			Toast.makeText(this, R.string.low_memory, Toast.LENGTH_SHORT).show();
			goBack();
		}
		return messageList.get(viewPager.getCurrentItem());
	}

	/***************** 获取消息的方法 *******************/
	private Message getMessageByIndex(int messageIndex) {
		// Returns null for an empty list or an out-of-range index such as -1, because the
		// IndexOutOfBoundsException is swallowed.
		Message obj = null;
		try {
			if (!messageList.isEmpty()) {
				obj = messageList.get(messageIndex);
			}
		} catch (Exception e) {
		}
		return obj;
	}
}
