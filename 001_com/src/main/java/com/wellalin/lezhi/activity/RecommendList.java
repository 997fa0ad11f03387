/*
 * Shows the user's recommended articles in a pull-to-refresh list that lives inside a parent Main
 * activity. A cached list is shown first if one exists; otherwise, or on pull or the refresh
 * button, RefreshList fetches from RecommendBLL and replaces the list, while LoadMore appends
 * further pages. Both run as AsyncTasks, and curTask holds the latest one so refresh and the back
 * key can cancel it. isDataExist and the footer "more" row together decide whether another page
 * may load. Thumbnails load through AsyncImageLoader and are held back through picHandler while
 * the list scrolls. The list is written to ArticleCache before Content opens and is read back when
 * it returns.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.ListPicPlaceHolder;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.business.PreloadServices;
import com.wellalin.lezhi.business.RecommendBLL;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.ui.PullToRefreshListView;
import com.wellalin.lezhi.utils.ArticleUtils;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.ImageLoadingEventHandler;
import com.wellalin.lezhi.utils.ImageUtils;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.RandomUtils;
import com.wellalin.lezhi.utils.StringUtils;
import com.wellalin.lezhi.utils.thread.ThreadPool;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RecommendList extends Activity {
	
	private String accessToken;
	private String accessTokenSecret;
	/**
	 * Shared by the adapter, both tasks and the menu handlers; the adapter reads it live, so after
	 * changing it the code calls notifyDataSetChanged or sets a new adapter. Stays null until the
	 * cache or a refresh fills it.
	 */
	private List<Article> articleList;

	/**
	 * Set by the long-click listener and read by onContextItemSelected, so the menu acts on the
	 * article that was pressed.
	 */
	private Article currentArticle;
	private PullToRefreshListView lvListviewRecommend;
	private ImageView ivRefreshButton;
	private ImageView ivReturnButton;
	/**
	 * Target size handed to ImageUtils.getResizedBitmap for every thumbnail bitmap, in both
	 * getView and picHandler.
	 */
	private static final int IMAGE_HEIGHT = 80;
	private static final int IMAGE_WIDTH = 80;

	private ProgressBar loadingProgressBar;
	private ProgressDialog loadingDialog;

	/**
	 * True during fling or touch scroll; getView and picHandler postpone image work while it is
	 * set.
	 */
	private boolean isScrolling;
	private LezhiApplication application;

	/**
	 * Both tasks clear it in onPreExecute, so reaching the bottom again cannot start a second load
	 * while one runs; it is set again when a page arrives or LoadMore is cancelled.
	 */
	private boolean isDataExist = true;// 加载更多时是否有数据已加载
	private boolean isAutoLoad; // 自动加载?
	private TextView tvToPoplist;
	private MyAdapter adapter;
	/**
	 * Example: the first visible position is 3 and 5 rows are visible, giving 7; LoadMore later
	 * selects location + 1.
	 */
	private int location;// 根据上下文可知是item的位置

	private View footView;
	private ImageView moreArrow;
	private ProgressBar pb;

	/**
	 * Article index, i.e. the list position minus one for the header.
	 */
	private int longTouchPosition;
	/**
	 * Snapshot taken at long press; decides whether menu items 2 and 3 add or remove the like and
	 * read marks.
	 */
	private boolean isLike = false;
	private boolean isRead = false;
	private String messageSuccess;
	private String messageFailure;
	/**
	 * Labels for menu items 2 and 3, rewritten on every long press to match the pressed article.
	 */
	private String strIsLike;
	private String strIsRead;

	/**
	 * Message codes for picHandler, which acts only on these two.
	 */
	private static final int IMAGE_READY = 1;
	private static final int SHOW_THUMBNAIL = 4;

	/**
	 * Request codes for onActivityResult; FROMCOMMENT (0) is also the id of the comment item in
	 * the context menu.
	 */
	private static final int FROMCOMMENT = 0;
	private static final int FROMCONTENT = 1;
	private static final int FROMSHARE = 90;

	/**
	 * Most recently started task; the refresh listener and the back key cancel it.
	 */
	private AsyncTask curTask;

	/**
	 * Child views of one row, kept as the row's tag. randomStamp is the token of the row's latest
	 * thumbnail request (0 when none), and showThumbnail drops any image whose token no longer
	 * matches.
	 */
	private final class ViewHolder {
		protected ImageView thumbnail;
		protected TextView title;
		protected TextView summary;
		protected TextView source;
		protected int randomStamp;
	}

	/**
	 * The order matters: the cached list must be set before initView, because initView attaches
	 * the footer and the adapter only when articles are present. A network refresh starts only
	 * when nothing usable was cached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		
		// Must come before setContentView, as Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View contentView = LayoutInflater.from(this).inflate(R.layout.recommend, null);
		setContentView(contentView);

		// Covers the short task that caches the list and opens Content; back or a touch outside
		// dismisses it.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.recommend_loading_dialog_message));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(true);

		application = (LezhiApplication) getApplication();
		accessToken = application.getAccessToken();

		List<Article> lastArticles = ArticleCache.getCachedArticles(1);
		isAutoLoad = SystemInfo.isAutoLoadMore(this);
		messageSuccess = getString(R.string.rec_list_action_success);
		messageFailure = getString(R.string.rec_list_action_failure);
		strIsLike = getString(R.string.rec_list_menu_like);
		strIsRead = getString(R.string.rec_list_menu_read);

		if (lastArticles != null && lastArticles.size() > 0) {
			articleList = lastArticles;
		}
		initView();

		if (articleList == null || articleList.size() == 0) {
			curTask = new RefreshList().execute();
		}
	}

	/**
	 * Builds the header buttons, the "more" footer, and the scroll, click, long-click and
	 * context-menu wiring. The adapter is set here only when cached articles exist.
	 */
	private void initView() {
		// Footer offered when a refresh finds nothing. Its click asks the parent, which must be a
		// Main, to show PopularityContainer.
		tvToPoplist = new TextView(this);
		tvToPoplist.setText(getString(R.string.rec_list_no_rec_articles));
		tvToPoplist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tvToPoplist.setTextColor(getResources().getColor(R.color.blue));
		tvToPoplist.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tvToPoplist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Main) getParent()).changeContent(PopularityContainer.class);
			}
		});
		// The height is in pixels, not dp.
		tvToPoplist.setHeight(80);

		lvListviewRecommend = (PullToRefreshListView) findViewById(R.id.lv_listview_Recommend);
		// A pending or running task is cancelled with interrupt before a new RefreshList starts. A
		// cancelled AsyncTask runs onCancelled instead of onPostExecute, so an older result cannot
		// overwrite the new one.
		final PullToRefreshListView.OnRefreshListener refresh = new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				if (curTask != null && (curTask.getStatus() == AsyncTask.Status.PENDING || curTask.getStatus() == AsyncTask.Status.RUNNING)) {
					curTask.cancel(true);
				}
				curTask = new RefreshList().execute();
			}
		};
		lvListviewRecommend.setOnRefreshListener(refresh);
		ivRefreshButton = (ImageView) findViewById(R.id.ibtn_refresh_Recommend);
		ivReturnButton = (ImageView) findViewById(R.id.iv_return_button);
		loadingProgressBar = (ProgressBar) findViewById(R.id.ibtn_refresh_button);
		View ibtnReturnHome = findViewById(R.id.ibtn_return_home);
		ibtnReturnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Main) getParent()).clickLeftMenu();
			}
		});

		ivRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// As pull-to-refresh does: the earlier task is cancelled first.
				refresh.onRefresh();
			}
		});
		ivReturnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goHome();
			}
		});

		// The footer row loads the next page on click. The check on pb skips clicks while its
		// spinner shows a load in progress.
		LayoutInflater inflater = LayoutInflater.from(this);
		footView = inflater.inflate(R.layout.more, null);
		RelativeLayout rlRlMore = (RelativeLayout) footView.findViewById(R.id.rl_rl_More);
		rlRlMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pb.getVisibility() == View.GONE) {
					curTask = new LoadMore().execute();// 加载更多
				}
			}
		});
		// Hidden at start; LoadMore shows it and closeLoading hides it again.
		pb = (ProgressBar) footView.findViewById(R.id.pb);
		moreArrow = (ImageView) footView.findViewById(R.id.iv_arrow);
		pb.setVisibility(View.GONE);

		// With no cached articles, neither footer nor adapter is set; RefreshList.onPostExecute
		// does that.
		if (articleList != null && articleList.size() > 0) {
			isDataExist = true;
			lvListviewRecommend.addFooterView(footView);
			adapter = new MyAdapter(this);
			lvListviewRecommend.setAdapter(adapter);
		}

		lvListviewRecommend.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE: {
					if (view.getLastVisiblePosition() == view.getCount() - 1// 最后一个item可显示,即滑到底
							&& isAutoLoad && isDataExist) {
						// Also reached by the footer click; isDataExist is cleared by LoadMore at
						// once, so repeated idle events do not stack loads.
						curTask = new LoadMore().execute();
					}
					isScrolling = false;
				}
					break;

				case SCROLL_STATE_FLING:
					isScrolling = true;
					break;

				case SCROLL_STATE_TOUCH_SCROLL:
					isScrolling = true;
					break;
				default:
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Counts the header, so it is a list position, not an article index.
				location = firstVisibleItem + visibleItemCount - 1;
			}
		});
		// onclick
		lvListviewRecommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// List position 0 is not an article, so it is ignored here, and article i sits at
				// list position i+1, which is why position - 1 is passed on as the index.
				if (position != 0) {
					// Shows the dialog while the list is cached, then opens Content for the tapped
					// article.
					new AsyncTask<Object, Object, Object>() {

						@Override
						protected void onPreExecute() {
							loadingDialog.show();
						}

						@Override
						protected Object doInBackground(Object... params) {
							// The intent carries only an index, so the list is first stored under
							// the same cache key that onActivityResult reads back.
							ArticleCache.putCachedArticles(1, articleList);

							Intent intent = new Intent(RecommendList.this, Content.class);
							Bundle bundle = new Bundle();
							bundle.putInt("indexId", position - 1);
							bundle.putBoolean("isMyRe", true);
							bundle.putInt("parentActivity", ContentActivitySource.RECOMMEND.getSourceCode());
							intent.putExtras(bundle);
							// A cancelled task opens nothing; anim applies the slide transition
							// around the launch.
							if (!isCancelled()) {
								anim();
								RecommendList.this.startActivityForResult(intent, FROMCONTENT);
								anim();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Object result) {
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}

						@Override
						protected void onCancelled() {
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}

					}.execute();
				}
			}
		});
		lvListviewRecommend.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The long click must run before the context menu is built, because it picks the
				// article and the like/read menu labels; returning false lets the menu open
				// afterwards. The header and the footers are no article: the press is taken, no
				// menu.
				if (articleList == null || position < 1 || position > articleList.size()) {
					return true;
				}
				longTouchPosition = position - 1;
				currentArticle = articleList.get(longTouchPosition);
				Log.v("online", "onItemLongClick jsonObjectSelect" + currentArticle.toString());
				isLike = currentArticle.isLike();
				isRead = currentArticle.isRead();
				if (isLike) {
					strIsLike = getString(R.string.rec_list_menu_cancel_like);
				} else {
					strIsLike = getString(R.string.rec_list_menu_like);
				}
				if (isRead) {
					strIsRead = getString(R.string.rec_list_menu_cancel_read);
				} else {
					strIsRead = getString(R.string.rec_list_menu_read);
				}
				return false;
			}
		});
		// Position to show on arrival: the rec_item_index extra plus one for the header. Example:
		// a missing extra gives 0, so position 1, the first article; Math.max keeps it at 1 or
		// more.
		int i = this.getIntent().getIntExtra("rec_item_index", 0);
		lvListviewRecommend.setSelection(Math.max(1, i + 1));

		ImageView ivGotoTopItem = (ImageView) findViewById(R.id.iv_top_item);
		ivGotoTopItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (lvListviewRecommend.getCount() > 0) {
					// Position 1 is the first article, just below the header.
					lvListviewRecommend.setSelection(1);
				}
			}
		});

		// Long presses on the list now open the menu built by onCreateContextMenu, after the
		// long-click listener has run.
		registerForContextMenu(lvListviewRecommend);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("online", "Recommend requestCode" + requestCode);
		switch (requestCode) {
		case FROMCOMMENT:
			if (resultCode == RESULT_OK) {
				Toast.makeText(RecommendList.this, getString(R.string.rec_list_comment_success), Toast.LENGTH_SHORT)
						.show();
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(RecommendList.this, getString(R.string.rec_list_comment_canceled), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case FROMSHARE:
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(RecommendList.this, getString(R.string.rec_list_share_canceled), Toast.LENGTH_SHORT)
						.show();
			}
			break;

		case FROMCONTENT:
			// Replaces the in-memory list with the cached one, so changes made to the cached list
			// while Content was open appear here.
			List<Article> tmpArticles = ArticleCache.getCachedArticles(1);
			if (tmpArticles != null && tmpArticles.size() > 0) {
				articleList = tmpArticles;
				adapter.notifyDataSetChanged();
				// Captures the list reference at queue time, so a later reassignment of
				// articleList does not change what is written. Each Article is turned into JSON
				// and parsed back into a JSONObject, and the array is saved as one JSON string.
				ThreadPool.getInstance().addTaskToQueue(new Runnable() {
					private final List<Article> articles = articleList;

					@Override
					public void run() {
						List<JSONObject> array = new ArrayList<JSONObject>(articles.size());
						for (Article a : articles) {
							array.add(JSON.parseObject(a.toJSONString()));
						}
						ArticleCache.saveLastRecommendList(RecommendList.this, JSON.toJSONString(array));
					}
				});
			}
			// Bundle.getLong yields 0 when articleId is absent. The match is shown at position i +
			// 1 to skip the header; an empty list triggers a fresh refresh.
			if (data != null) {
				Long artId = data.getExtras().getLong("articleId");
				if (artId != null && articleList != null && articleList.size() != 0) {
					for (int i = 0; i < articleList.size(); i++) {
						try {
							if (articleList.get(i).getArticleId() == artId) {
								lvListviewRecommend.setSelection(Math.max(1, i + 1));
								break;
							}
						} catch (Exception e) {
							Log.w("RecommendList", e.toString());
							break;
						}
					}
				} else {
					curTask = new RefreshList().execute();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the title-bar spinner; both tasks call it from onPreExecute.
	 */
	private void beginLoading() {
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the title-bar spinner and puts the footer back to its idle look. Runs after either
	 * task finishes and when RefreshList is cancelled.
	 */
	private void closeLoading() {
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(View.INVISIBLE);
		}
		moreArrow.setVisibility(View.VISIBLE);
		pb.setVisibility(View.GONE);
	}

	/**
	 * Item ids 0 to 3 are the cases handled in onContextItemSelected; the last two labels come
	 * from the long click.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.rec_list_context_menu_title));
		menu.add(0, FROMCOMMENT, 0, getString(R.string.rec_list_context_menu_comment));
		menu.add(0, 1, 0, getString(R.string.rec_list_context_menu_share));
		menu.add(0, 2, 0, strIsLike);
		menu.add(0, 3, 0, strIsRead);
	}

	/**
	 * The article's fields are copied into locals first. If currentArticle is null, the exception
	 * is logged and the actions run with id 0 and empty strings.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		Long sourceId = 0L;
		String title = "";
		String summary = "";
		String url = "";
		String thumbnail = "";
		String feedback = "";
		try {
			sourceId = currentArticle.getArticleId();
			title = currentArticle.getTitle();
			summary = currentArticle.getSummary();
			url = currentArticle.getUrl();
			thumbnail = currentArticle.getThumbnail();
			feedback = currentArticle.getFeedback();
		} catch (Exception e) {
			Log.d("Recommend", e.toString());
		}
		switch (item.getItemId()) {
		case FROMCOMMENT: 
			Intent intent = new Intent(RecommendList.this, CommentPost.class);

			intent.putExtra("id", sourceId);
			intent.putExtra("title", title);
			intent.putExtra("summary", summary);
			Bundle bundle = new Bundle();
			bundle.putLong("id", sourceId);
			intent.putExtras(bundle);
			anim();
			// With FROMCOMMENT as request code, onActivityResult shows the comment toasts.
			startActivityForResult(intent, FROMCOMMENT);
			anim();
			break;
		// Shares through BShare a fixed tag text followed by title and URL, plus the thumbnail if
		// it is in the image cache.
		case 1:
		case 5:
			BSShareItem shareItem = new BSShareItem();
			shareItem.setUrl(url);
			shareItem.setContent("#\u6bd4\u4f60\u66f4\u61c2\u4f60#" + title + " " + url);
			shareItem.setTitle(title);
			shareItem.setImg(AsyncImageLoader.getInstance().getThumbnailFromCache(thumbnail));
			BShare.instance(getApplicationContext()).showShareEditor(RecommendList.this.getApplicationContext(), shareItem);
			break;

		// Toggles by the isLike snapshot. The list entry and ArticleCache are updated only when
		// the service call returns true.
		case 2:
			if (isLike) {
				if (ArticleServices.Instance().asynRemoveLike(sourceId, feedback)) {
					try {
						articleList.get(longTouchPosition).setLike(false);
						ArticleCache.updateLikeForArticle(sourceId, false);
					} catch (Exception e) {
						Log.d("Recommend", e.toString());
						Toast.makeText(RecommendList.this, messageFailure, Toast.LENGTH_SHORT).show();
					}
					Toast.makeText(RecommendList.this, messageSuccess, Toast.LENGTH_SHORT).show();
				}
			} else {
				if (ArticleServices.Instance().asynAddLike(sourceId, feedback)) {
					Toast.makeText(RecommendList.this, messageSuccess, Toast.LENGTH_SHORT).show();
					try {
						articleList.get(longTouchPosition).setLike(true);
						ArticleCache.updateLikeForArticle(sourceId, true);
					} catch (Exception e) {
						Log.d("Recommend", e.toString());
						Toast.makeText(RecommendList.this, messageFailure, Toast.LENGTH_SHORT).show();
					}
				}
			}

			break;
		// The service result is not checked here; the local read flag is flipped and the adapter
		// refreshed, so getView grays or restores the title.
		case 3:
			if (isRead) {
				ArticleServices.Instance().asynMarkAsUnread(sourceId, feedback);
				try {
					articleList.get(longTouchPosition).setRead(false);
				} catch (Exception e) {
					Toast.makeText(RecommendList.this, messageFailure, Toast.LENGTH_SHORT).show();
				}
				Toast.makeText(RecommendList.this, messageSuccess, Toast.LENGTH_SHORT).show();
			} else {
				ArticleServices.Instance().asynMarkAsRead(sourceId, feedback);
				try {
					articleList.get(longTouchPosition).setRead(true);
				} catch (Exception e) {
					Log.d("Recommend", e.toString());
					Toast.makeText(RecommendList.this, messageFailure, Toast.LENGTH_SHORT).show();
				}
				Toast.makeText(RecommendList.this, messageSuccess, Toast.LENGTH_SHORT).show();
			}
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Saves the list to the cache and to storage before the system saves instance state.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		saveLastRec();
		super.onSaveInstanceState(outState);
	}

	/**
	 * Puts the list in the in-memory cache at once, then writes it as JSON on a pool thread.
	 * Unlike the FROMCONTENT task, the runnable reads the articleList field when it runs. Does
	 * nothing for an empty or null list.
	 */
	private void saveLastRec() {
		if (articleList != null && articleList.size() > 0) {
			ArticleCache.putCachedArticles(1, articleList);

			ThreadPool.getInstance().addTask(new Runnable() {
				@Override
				public void run() {
					try {
						List<JSONObject> array = new ArrayList<JSONObject>(articleList.size());
						for (Article a : articleList) {
							array.add(JSON.parseObject(a.toJSONString()));
						}
						ArticleCache.saveLastRecommendList(RecommendList.this.getApplicationContext(), JSON.toJSONString(array));
					} catch (Exception e) {
						Log.e("RecommendList", "Exception", e);
					}
				}
			});
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs on the main thread. While isScrolling is set, each message is posted again unchanged,
	 * so the work waits until scrolling stops. Then IMAGE_READY draws a loaded picture and
	 * SHOW_THUMBNAIL starts a postponed load.
	 */
	private Handler picHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (msg != null && msg.what >= IMAGE_READY) {
					if (msg.what == IMAGE_READY) {
						if (isScrolling) {
							Message newMsg = this.obtainMessage(IMAGE_READY, msg.obj);
							this.sendMessage(newMsg);
						} else {
							ListPicPlaceHolder holder = (ListPicPlaceHolder) msg.obj;
							if (holder != null) {
								holder.showPic();
							}
						}
					} else if (msg.what == SHOW_THUMBNAIL) {
						if (isScrolling) {
							Message newMsg = this.obtainMessage(SHOW_THUMBNAIL, msg.obj);
							newMsg.setData(msg.getData());
							this.sendMessage(newMsg);
						} else {
							Bundle b = msg.getData();
							// The load needs the holder and both bundle keys that getView put in;
							// anything else is dropped.
							if (b != null && msg.obj != null && b.containsKey("position") && b.containsKey("thumbnail")) {
								String thumbnail = b.getString("thumbnail");
								int position = b.getInt("position");
								// Skips rows that have scrolled out of view since the message was
								// queued.
								if (position >= lvListviewRecommend.getFirstVisiblePosition()
										&& position <= lvListviewRecommend.getLastVisiblePosition()) {
									// A fresh token for this request; the callback passes it to
									// showThumbnail, which drops the image if the row has since
									// asked for another.
									final int curRandomStamp = RandomUtils.getRandomInt();
									final ViewHolder holder = (ViewHolder) msg.obj;
									holder.randomStamp = curRandomStamp;
									Drawable drawable = AsyncImageLoader.getInstance().loadDrawable(thumbnail, Integer.valueOf(position),
											"thumbnail/", FileHelper.getSavedFileName(thumbnail),
											new AsyncImageLoader.ImageCallback() {
												public void imageLoaded(Drawable imageDrawable, Integer position) {
													showThumbnail(holder, imageDrawable, position, curRandomStamp);// *识别异步加载状态
												}
											}, new ImageLoadingEventHandler() {
												public Bitmap onBitmapReady(Bitmap map) {
													return ImageUtils.getResizedBitmap(map, IMAGE_WIDTH, IMAGE_HEIGHT);

												}
											});

									// A non-null return is shown at once with the fade animation.
									if (drawable != null) {
										holder.thumbnail.setAnimation(AnimationUtils.loadAnimation(RecommendList.this,
												R.anim.tween_alpha));
										holder.thumbnail.setImageDrawable(drawable);
									}
								}
							}
						}
					}
				}

			} catch (Exception e) {
				Log.e("PopularityContent", "showThumbnail", e);
			}
		}
	};

	/**
	 * Drops the image if the row's stamp changed. Example: a row asks with stamp 17 and is then
	 * reused with 42, so the late image for 17 is ignored. Otherwise it posts IMAGE_READY, so the
	 * picture is set on the main thread once scrolling stops.
	 */
	private void showThumbnail(ViewHolder holder, Drawable image, int position, int randomStamp) {
		if (holder != null && image != null) {
			if (holder.randomStamp == randomStamp) {// 避免刷新不适应
				holder.thumbnail.clearAnimation();
				Message msg = picHandler.obtainMessage(IMAGE_READY, new ListPicPlaceHolder(image, holder.thumbnail, position));
				picHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (curTask != null && !curTask.isCancelled()) {
				curTask.cancel(false);
			}
			saveLastRec();
			goHome();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void goHome() {
		((Main) getParent()).clickLeftMenu();
	}

	/**
	 * Rows mirror articleList live; getItem and getItemId return the position itself, not the
	 * article.
	 */
	private class MyAdapter extends BaseAdapter {

		private Context context;

		public MyAdapter(Context ctx) {
			context = ctx;
		}

		public int getCount() {
			return articleList == null ? 0 : articleList.size();
		}

		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row is inflated, fixed at 110 dp tall, and its child views are cached in a
			// ViewHolder; recycled rows reuse the holder from their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.recommenditem, null);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics()));
				convertView.setLayoutParams(layoutParams);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
				holder.summary = (TextView) convertView.findViewById(R.id.tv_summary);
				holder.source = (TextView) convertView.findViewById(R.id.tv_source);
				holder.randomStamp = 0;
				// 将tag以ViewHolder类的形式来加入ViewHolder对象中
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Adapter positions exclude the header, so position indexes articleList directly.
			Article article = articleList.get(position);
			if (article != null) {
				String title = StringUtils.trim(article.getTitle());
				String source = StringUtils.trim(article.getFrom());
				String summary = StringUtils.trim(article.getSummary());
				// Read articles get a gray title, unread ones the normal title color.
				if (article.isRead())
					holder.title.setTextColor(getResources().getColor(R.color.gray3));
				else
					holder.title.setTextColor(getResources().getColor(R.color.recommend_item_title_color));
				holder.title.setText(title);

				Log.d("RecommendList::textColor", holder.title.getTextColors().toString());

				String thumbnail = articleList.get(position).getThumbnail();
				holder.summary.setText(summary);
				holder.source.setText(source);
				// An empty thumbnail or the literal text "null" hides the image view.
				if (!TextUtils.isEmpty(thumbnail) && !"null".equals(thumbnail)) {
					holder.thumbnail.setVisibility(View.VISIBLE);
					// The placeholder goes in first, so a recycled row never shows the previous
					// article's picture.
					holder.thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.default_thumbnail));
					final int curRandomStamp = RandomUtils.getRandomInt();
					holder.randomStamp = curRandomStamp;
					// When idle the load starts now; while scrolling, a SHOW_THUMBNAIL message is
					// sent one second later, and picHandler keeps delaying it until scrolling
					// stops.
					if (!isScrolling) {
						Drawable drawable = AsyncImageLoader.getInstance().loadDrawable(thumbnail, Integer.valueOf(position),
								"thumbnail/", FileHelper.getSavedFileName(thumbnail), new AsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(Drawable imageDrawable, Integer position) {
										showThumbnail(holder, imageDrawable, position, curRandomStamp);
									}
								}, new ImageLoadingEventHandler() {
									@Override
									public Bitmap onBitmapReady(Bitmap map) {
										return ImageUtils.getResizedBitmap(map, IMAGE_WIDTH, IMAGE_HEIGHT);
									}
								});
						if (drawable != null) {
							holder.thumbnail.setImageDrawable(drawable);
						}
					} else {
						Message message = picHandler.obtainMessage(SHOW_THUMBNAIL, holder);
						Bundle b = new Bundle();
						b.putString("thumbnail", thumbnail);
						b.putInt("position", position);
						message.setData(b);
						picHandler.sendMessageDelayed(message, 1000);
					}
				} else {
					holder.thumbnail.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Fetches the next page and appends it. The footer is removed once a page comes back short or
	 * empty.
	 */
	private class LoadMore extends AsyncTask<Object, Object, List<Article>> {

		/**
		 * Set on the background thread and read in onPostExecute; an IOException shows a network
		 * message instead of touching the list.
		 */
		private volatile boolean hasIOException;

		@Override
		protected void onPreExecute() {
			isDataExist = false;// 防止一次加载多屏
			beginLoading();
			pb.setVisibility(View.VISIBLE);
			moreArrow.setVisibility(View.INVISIBLE);

			Toast.makeText(RecommendList.this, getString(R.string.rec_loading), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected List<Article> doInBackground(Object... params) {
			List<Article> newArticles = null;
			try {
				JSONArray arrayadd = RecommendBLL.Instance().returnJsonArrayBefore(accessToken, accessToken);
				if (arrayadd != null && !arrayadd.isEmpty()) {
					newArticles = ArticleUtils.parse(arrayadd);
				}
			} catch (NullOrEmptyException e) {
				Log.e("RecommendList", "NullOrEmptyException", e);
			} catch (IOException e) {
				hasIOException = true;
				Log.e("RecommendList", "IOException", e);
			} catch (Exception e) {
				Log.e("RecommendList", "Exception", e);
			}
			return newArticles;
		}

		@Override
		protected void onPostExecute(List<Article> result) {
			closeLoading();

			if (hasIOException) {
				Toast.makeText(RecommendList.this, R.string.rec_io_exception_message, Toast.LENGTH_SHORT).show();
			} else {
				// New articles are appended and their ids sent for preloading. The list then
				// reselects location + 1 so the view stays near where the user was.
				if (result != null && result.size() != 0) {
					List<Long> ids = new ArrayList<Long>(result.size());
					for (int i = 0; i < result.size(); i++) {
						articleList.add(result.get(i));
						ids.add(result.get(i).getArticleId());
					}
					PreloadServices.getInstance().addTask(ids);
					lvListviewRecommend.setSelection(Math.max(1, location + 1));

					// A short page means there is no more. Example: page size 20 and 12 results,
					// so the footer is removed and auto-load stops.
					int pageSize = SystemInfo.getDefaultPageSize(RecommendList.this);
					if (result.size() < pageSize) {
						isDataExist = false;
						lvListviewRecommend.removeFooterView(footView);
					} else {
						isDataExist = true;
					}
				} else {
					// An empty or null result, without an IOException, means the end of the list.
					Toast.makeText(RecommendList.this, getString(R.string.rec_no_more_article), Toast.LENGTH_SHORT).show();
					isDataExist = false;
					lvListviewRecommend.removeFooterView(footView);
				}
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			isDataExist = true;
		}
	}

	/**
	 * Fetches the first page again and replaces the whole list and adapter.
	 */
	private class RefreshList extends AsyncTask<Object, Object, List<Article>> {

		private volatile boolean hasIOException;

		@Override
		protected void onPreExecute() {
			beginLoading();
			isDataExist = false;
			Toast.makeText(RecommendList.this, getString(R.string.rec_loading), Toast.LENGTH_SHORT).show();
			// Both footers are removed before fetching; onPostExecute adds back the one that fits
			// the result.
			lvListviewRecommend.removeFooterView(tvToPoplist);
			lvListviewRecommend.removeFooterView(footView);
		}

		@Override
		protected List<Article> doInBackground(Object... params) {
			try {
				JSONArray result = RecommendBLL.Instance().returnJsonArrayDefaultRefresh(accessToken, accessTokenSecret);
				return ArticleUtils.parse(result);
			} catch (IOException e) {
				hasIOException = true;
				Log.e("RecommendList", "IOException", e);
			} catch (Exception e) {
			Log.e("service", "Exception:" + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Article> result) {
			closeLoading();

			// The pull header shows the update label followed by the current local time.
			Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
			lvListviewRecommend.onRefreshComplete(getText(R.string.pull_to_refresh_lastupdate_label) + StringUtils.formatDate(c.getTime()));
			isDataExist = true;

			if (hasIOException) {
				Toast.makeText(RecommendList.this, R.string.rec_io_exception_message, Toast.LENGTH_SHORT).show();
			} else if (result != null && result.size() > 0) {
				List<Long> ids = new ArrayList<Long>(result.size());
				for (int i = 0; i < result.size(); i++) {
					Article art = result.get(i);
					ids.add(art.getArticleId());
				}
				PreloadServices.getInstance().addTask(ids);

				// The new list replaces the old one and gets a new adapter, and the view jumps to
				// the first article.
				articleList = result;

				int pageSize = SystemInfo.getDefaultPageSize(RecommendList.this);
				// A full page means more may exist, so the "more" footer goes back. Example: page
				// size 20 and 20 results, so the footer is added.
				if (result.size() >= pageSize) {
					lvListviewRecommend.addFooterView(footView);// 加载更多
				} else {
					isDataExist = false;
				}

				adapter = new MyAdapter(RecommendList.this);
				lvListviewRecommend.setAdapter(adapter);
				lvListviewRecommend.setSelection(1);
				Log.d("online", "gogo");
			} else {
				// On an empty result the adapter is rebuilt over the existing articleList, so
				// earlier articles stay visible.
				adapter = new MyAdapter(RecommendList.this);
				lvListviewRecommend.setAdapter(adapter);
				isDataExist = false;
				Toast.makeText(RecommendList.this, getString(R.string.rec_no_rec_article), Toast.LENGTH_SHORT).show();

				// The "no recommendations" footer appears only when the list holds nothing but the
				// header. The adapter is set again after addFooterView, because older ListView
				// versions take footers only before setAdapter.
				if (lvListviewRecommend.getCount() == lvListviewRecommend.getHeaderViewsCount() && (articleList == null || articleList.size() == 0)) {
					lvListviewRecommend.addFooterView(tvToPoplist);
					adapter = new MyAdapter(RecommendList.this);
					lvListviewRecommend.setAdapter(adapter);
				}
			}
		}

		@Override
		protected void onCancelled() {
			lvListviewRecommend.onRefreshComplete();
			closeLoading();
		}
	}

	/**
	 * Slide transition used around startActivityForResult calls.
	 */
	private void anim() {
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

}
