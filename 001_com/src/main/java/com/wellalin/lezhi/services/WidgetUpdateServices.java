/*
 * Keeps the app's home-screen widget filled with recommended articles and pages through them. Each
 * start command runs a login check on a three-thread pool. The check either draws a sign-in view,
 * or fetches articles and starts two timers: one refetches every `delay` ms and the other turns
 * one page every 5 seconds. Fetched lists reach the main-thread handler in a Bundle message, which
 * swaps the list under the write lock and redraws it; drawing reads the list under the read lock.
 * Prev, next and refresh taps arrive as broadcasts to receivers that stay registered for the
 * service's lifetime.
 */
package com.wellalin.lezhi.services;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.LezhiWidget;
import com.wellalin.lezhi.activity.LezhiWidgetLogin;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.business.RecommendBLL;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.ArticleUtils;
import com.wellalin.lezhi.utils.Pagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WidgetUpdateServices extends Service {

	/**
	 * Int extra read by onStartCommand; LOGIN, LOGOUT and any other value all lead to the same
	 * login check.
	 */
	public static final String EXTRA_ACTION = "widget_update_action";
	
	public static final int LOGIN = 3;
	public static final int LOGOUT = 4;
	
	/**
	 * Action carried by the widget's next-button PendingIntent and matched by receiverNext; the
	 * prev action below pairs with receiverPrev in the same way.
	 */
	public static final String BROADCAST_NEXT_ACTION = "widget_next_broadcast";
	
	public static final String BROADCAST_PREV_ACTION = "widget_prev_broadcast";
	
	/**
	 * Matched by receiverRefresh, which restarts both timers.
	 */
	public static final String BROADCAST_REFRESH_ACTION = "widget_refresh_broadcast";
	
	public static final String EXTRA_BROADCAST_ACTION = "widget_broadcast_action";

	/**
	 * Bundle key for the parcelable article list passed from GetRecArticles to the handler.
	 */
	private static final String KEY_ARTICLE_LIST = "articles";
	
	/**
	 * Created in onCreate and set to null in onDestroy; the handler reads null as "service gone".
	 */
	private ExecutorService exec;
	
	private Timer updateTimer;
	
	private Timer playTimer;
	
	/**
	 * Stays null if the cached list fails to parse; it is replaced whole, never edited in place.
	 */
	private List<Article> articles;
	
	private Pagination pagination;
	
	/**
	 * Milliseconds from SystemInfo, used as both the first wait and the period of the refetch
	 * timer.
	 */
	private int delay;
	
	private ReadWriteLock readWriteLock;
	private Lock readLock;
	private Lock writeLock;
	
    /**
     * Bound to the main looper, so list swaps and the redraws they trigger happen on the main
     * thread, whichever thread fetched the data.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
    	@Override
		  public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 1:
    			// 服务已销毁（exec为null）：销毁前发出的取数据结果不再显示、不再启动翻页
    			if (exec == null)
    				break;
    			try {
    				// The play timer reads pagination and articles without the lock, so it is
    				// stopped before they are replaced and restarted afterwards.
    				stopPlayTimer();
    				
    				writeLock.lock();
    				List<Article> newArticles = msg.getData().<Article>getParcelableArrayList(KEY_ARTICLE_LIST);
    				if (newArticles != null) {
    					articles = newArticles;
    					// A fresh Pagination sized to the new list, so the widget starts again
    					// from the first page instead of an offset that may lie past the new
    					// list's end.
    					pagination = new Pagination(1, 1, articles.size());
    					// DisplayPage takes the read lock while this thread holds the write lock;
    					// ReentrantReadWriteLock lets a write-lock holder do that.
    					DisplayPage(getApplication());
    				}
    				writeLock.unlock();
    				startPlayTimer();
    			} catch (Exception e) {
    				Log.e("UpdateWidgetServices", "Exception", e);
    				writeLock.unlock();
    			}
    			break;
			default:
				break;
    		}
		}
	};
	
	@Override
	public void onCreate() {
		exec = Executors.newFixedThreadPool(3);

		try {
			// Shows the last cached list at once. A missing or broken cache leaves articles null,
			// and the branch below then fetches.
			articles = ArticleUtils.parse(JSON.parseArray(ArticleCache.getLastRecommendList(getApplication())));
		} catch (Exception e) {
			Log.e("WidgetUpdateService", "Exception", e);
		}
		
		pagination = new Pagination(1, 1, 0);
		if (articles != null && !articles.isEmpty()) {
			pagination.setCount(articles.size());
		} else {
			// The fetch result is handled only after onCreate returns on the main thread, so the
			// locks created below exist by then.
			exec.submit(new GetRecArticles(getApplication()));
		}
		
		delay = SystemInfo.getDefaultWidgetDelay(getApplication());
		readWriteLock = new ReentrantReadWriteLock();
		readLock = readWriteLock.readLock();
		writeLock = readWriteLock.writeLock();
		// once per service (onDestroy unregisters): each registration more would move one tap several pages
		registerBroadcast();
		
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int action = 0;
		// START_STICKY lets the system restart the service with a null intent, which falls through
		// to the default login check.
		if (intent != null) {
			action = intent.getIntExtra(EXTRA_ACTION, 0);
		}
		switch (action) {
		case LOGIN:
			exec.submit(new LoginCheckTask(getApplication()));
			break;
		case LOGOUT:
			exec.submit(new LoginCheckTask(getApplication()));
			break;
		default:
			exec.submit(new LoginCheckTask(getApplication()));
			break;
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// 停止定时取数据和定时翻页
		stopUpdateTimer();
		stopPlayTimer();
		exec.shutdown();
		exec = null;
		unregisterBroadcast();
		super.onDestroy();
	}

	protected void unregisterBroadcast() {
		// Pairs with registerBroadcast in onCreate; each receiver is unregistered exactly once.
		unregisterReceiver(receiverNext);
		unregisterReceiver(receiverPrev);
		unregisterReceiver(receiverRefresh);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private RemoteViews buildUnLoginRV(Context ctx) {
		RemoteViews view = new RemoteViews(getPackageName(), R.layout.lezhi_widget_unlogin);
		Intent i = new Intent(ctx, LezhiWidgetLogin.class);
		// FLAG_CANCEL_CURRENT replaces any earlier sign-in PendingIntent rather than reusing its
		// extras.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		view.setTextViewText(R.id.message, getString(R.string.widget_need_signin));
		view.setOnClickPendingIntent(R.id.message, pi);
		return view;
	}
	
	private RemoteViews buildArticleList(Context ctx) {
		RemoteViews view = new RemoteViews(getPackageName(), R.layout.lezhi_widget_article);
		Intent iPrev = new Intent(BROADCAST_PREV_ACTION);
		// Prev and next use different actions and request codes 0 and 1, each matched by its own
		// receiver.
		PendingIntent piPrev = PendingIntent.getBroadcast(ctx, 0, iPrev, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(R.id.widget_prev, piPrev);

		Intent iNext = new Intent(BROADCAST_NEXT_ACTION);
		PendingIntent piNext = PendingIntent.getBroadcast(ctx, 1, iNext, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(R.id.widget_next, piNext);
		return view;
	}
	
	protected void registerBroadcast() {
		IntentFilter nextFilter = new IntentFilter(BROADCAST_NEXT_ACTION);
		registerReceiver(receiverNext, nextFilter);
		
		IntentFilter prevFilter = new IntentFilter(BROADCAST_PREV_ACTION);
		registerReceiver(receiverPrev, prevFilter);
		
		IntentFilter refreshFilter = new IntentFilter(BROADCAST_REFRESH_ACTION);
		registerReceiver(receiverRefresh, refreshFilter);
	}
	
	private BroadcastReceiver receiverNext = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("receive next");
			GoNextPage(context);
		}
		
	};
	
	private BroadcastReceiver receiverPrev = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("receive prev");
			GoPrevPage(context);
		}
		
	};
	
	private BroadcastReceiver receiverRefresh = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Refresh();
		}
		
	};
	
	private RemoteViews buildArticleItem(Context ctx, Article article) {
		RemoteViews view = new RemoteViews(getPackageName(), R.layout.lezhi_widget_article_item);
		String summary = article.getSummary();
		if (TextUtils.isEmpty(summary)) {
		}
		view.setTextViewText(R.id.widget_item_title, article.getTitle());
		view.setTextViewText(R.id.widget_item_summary, article.getSummary());
		
		// Opens Content with a one-element list and index 0, so the tapped article is the one
		// shown.
		Intent i = new Intent(getApplication(), Content.class);
		ArrayList<Article> articleArrayList = new ArrayList<Article>(1);
		articleArrayList.add(article);
		i.putExtra("articleList", articleArrayList);
		i.putExtra("indexId", 0);
		PendingIntent pi = PendingIntent.getActivity(getApplication(), 2, i, PendingIntent.FLAG_CANCEL_CURRENT);
		view.setOnClickPendingIntent(R.id.widget_item_title, pi);
		view.setOnClickPendingIntent(R.id.widget_item_summary, pi);
		return view;
	}
	
	// 开始定时取新的推荐数据
	private void startUpdateTimer() {
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		// Any old timer is cancelled first, so repeated login checks or refreshes never leave two
		// refetch timers running.
		updateTimer = new Timer();
		final Context ctx = getApplication();
        updateTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
            	// Runs on the Timer thread, not the pool; the result still reaches the handler by
            	// message.
            	GetRecArticles getArticles = new GetRecArticles(ctx);
            	getArticles.run();
            	
            }
       }, delay, delay);
	}
	
	// 停止定时取推荐数据
	private void stopUpdateTimer() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}
	
	// 开始定时翻页
	private void startPlayTimer() {
		if (playTimer != null) {
			playTimer.cancel();
		}
		playTimer = new Timer();
        playTimer.schedule(new TimerTask() {
            public void run() {
            	// When the offset has reached the last article, the page number is set to 0 before
            	// advancing, so the rotation wraps round rather than moving off the list.
            	if (pagination.getOffset() >= articles.size() - 1) {
            		pagination.setPageNo(0);
            	}
            	GoNextPage(getApplication());
            }
       }, 5000, 5000);
	}
	
	// 停止定时翻页
	private void stopPlayTimer() {
		if (playTimer != null) {
			playTimer.cancel();
			playTimer = null;
		}
	}
	
	private void Refresh() {
		// The refetch timer's first run waits a full `delay`; only the paging restarts within 5
		// seconds.
		startUpdateTimer();
		startPlayTimer();
	}
	
	private RemoteViews attachArticle(Context ctx, RemoteViews articleList, Pagination p) {
		// With no articles the container is left untouched, so whatever the widget showed before
		// stays.
		if (articles == null || articles.isEmpty()) {
			return articleList;
		}
		articleList.removeAllViews(R.id.article_container);
		// Clamps the page end to the list size; for example, offset 4 with page size 3 over 5
		// articles gives lastPos = min(7, 5) = 5, so subList(4, 5) shows one article.
		int lastPos = Math.min(p.getOffset() + p.getPageSize(), articles.size());
		List<Article> subArticles = articles.subList(p.getOffset(), lastPos);
		
		for (int i=0; i<subArticles.size(); ++i) {
			articleList.addView(R.id.article_container, buildArticleItem(ctx, subArticles.get(i)));
		}
		return articleList;
	}
	
	private void DisplayPage(Context ctx) {
		try {
			// Readers share this lock, so taps and timer pages can draw at the same time, but
			// never while the handler swaps the list.
			readLock.lock();
			RemoteViews articleLists = attachArticle(ctx, buildArticleList(ctx), pagination);
			AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
			manager.updateAppWidget(new ComponentName(getApplication(), LezhiWidget.class), articleLists);
			readLock.unlock();
		} catch (Exception e) {
			Log.e("WidgetUpdateServices", "Exception", e);
			readLock.unlock();
		}
	}
	
	private void GoNextPage(Context ctx) {
		// Called from receivers on the main thread and from the play timer thread; the page moves
		// before drawing, outside the lock.
		pagination.next();
		DisplayPage(ctx);
	}
	
	private void GoPrevPage(Context ctx) {
		pagination.previous();
		DisplayPage(ctx);
	}
	
	private class LoginCheckTask implements Runnable {
		
		private Context context;
		
		public LoginCheckTask(Context ctx) {
			this.context = ctx;
		}
		
		@Override
		public void run() {
			try {
				// Both timers are stopped before the check, so a logged-out result leaves no timer
				// running.
				stopUpdateTimer();
				// signed out, the play timer would bring the old articles back
				stopPlayTimer();
				
				Long userId = UserInfo.getLezhiUserId(context);
				// A null or non-positive id counts as signed out.
				if (userId != null && userId > 0) {
					// 取数据
					exec.submit(new GetRecArticles(context));
					startUpdateTimer();
					// 启动定时翻页
					startPlayTimer();
					
				} else {
					// 显示未登录页面。
					RemoteViews view = buildUnLoginRV(context);
					AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, LezhiWidget.class), view);
				}
			} catch (Exception e) {
				Log.e("WidgetUpdateService", "Exception", e);
			}
		}
	}
	
	private class GetRecArticles implements Runnable {

		private Context context;

		public GetRecArticles(Context ctx) {
			this.context = ctx;
		}

		@Override
		public void run() {
			try {
				// The configured page size sets how many articles are requested.
				int count = SystemInfo.getDefaultPageSize(context);

				String accessToken = UserInfo.getAccessToken(context);

				JSONArray array = null;
				try {
					array = RecommendBLL.Instance().returnJsonArray(count, 1, accessToken, "");
				} catch (Exception e) {
					Log.e("WidgetUpdateService", "Exception", e);
				}
				// A network failure or an empty reply falls back to the cached list.
				if (array == null || array.isEmpty()) {
					array = JSON.parseArray(ArticleCache.getLastRecommendList(context));
				}


				// Nothing is posted when both sources are empty, so the widget keeps its current
				// list.
				if (array != null && array.size() > 0) {
					List<Article> newArticle = ArticleUtils.parse(array);
					Message msg = handler.obtainMessage(1);
					Bundle data = new Bundle();
					// The cast works only if ArticleUtils.parse returns an ArrayList; anything
					// else throws and is logged by the outer catch, and that update is dropped.
					data.putParcelableArrayList(KEY_ARTICLE_LIST, (ArrayList<Article>)newArticle);
					msg.setData(data);
					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				Log.e("WidgetUpdateService", "Exception", e);
			}
		}

	}
}
