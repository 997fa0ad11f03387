/*
 * Singleton that runs article preloading on the shared ThreadPool and controls a status
 * notification. addTask wraps the ids in a LoadContentTask and keeps the latest Future. Tapping
 * the notification sends the stop broadcast, and the receiver registered in the constructor then
 * cancels that Future. startNotification and cancelNotification post messages to a main-looper
 * Handler, which shows or removes notification id 0.
 */
package com.wellalin.lezhi.business;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.task.LoadContentTask;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.thread.ThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

@SuppressLint("HandlerLeak")
public final class PreloadServices {
	private final ThreadPool pool;
	private static final PreloadServices helper = new PreloadServices();
	/**
	 * Only the most recent task is kept here. Once a new task is added, the stop broadcast can no
	 * longer cancel the earlier one.
	 */
	private Future<?> future;
	
	public static PreloadServices getInstance() {
		return helper;
	}
	
	private PreloadServices() {
		pool = ThreadPool.getInstance();
		Context ctx = LezhiApplication.getContext();
		// initView creates nm, mNotification, remoteView and pendIntent, which the handler reads
		// when it shows or cancels the notification.
		initView(ctx);
		IntentFilter iFilter = new IntentFilter("com.wellalin.lezhi.preload:stop");
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				future.cancel(true);
			}
		}, iFilter);
	}
	
	public Future<?> addTask(Long articleId) {
		// Wraps the single id in a mutable list and passes it to the list overload.
		List<Long> articleIds = new ArrayList<Long>(Arrays.asList(articleId));
		return addTask(articleIds);
	}
	
	public Future<?> addTask(List<Long> articleIds) {
		// A null or empty list starts nothing and returns the previous Future, which is null if no
		// task has ever been added.
		if (articleIds != null && !articleIds.isEmpty()) {
			FutureTask<List<Article>> task = new FutureTask<List<Article>>(new LoadContentTask(articleIds));
			future = pool.addTask(task);
		}
		return future;
	}

	private void initView(Context ctx) {
		nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = R.drawable.icon;
		mNotification = new Notification(icon,
				ctx.getString(R.string.string_preloading_start),
				System.currentTimeMillis());
		remoteView = new RemoteViews(ctx.getPackageName(), R.layout.loading_notification);
			
		intent = new Intent("com.wellalin.lezhi.preload:stop");
		// The pending intent sends the same stop action that the constructor's receiver listens
		// for.
		pendIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
	}

	@SuppressWarnings("deprecation")
	private void showNotification() {
		nm.notify(0, mNotification);
	}
	
	public void startNotification() {
		handler.sendEmptyMessage(0);
	}
	
	public void cancelNotification() {
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * The handler is bound to the main looper, so notification updates run on the UI thread
	 * whichever thread calls startNotification or cancelNotification.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Message 0 builds and shows the notification; message 1 cancels id 0.
			switch (msg.what) {
			case 0: {
						remoteView.setImageViewResource(R.id.notify_icon, R.drawable.icon);
						mNotification.contentView = remoteView;
						mNotification.contentIntent = pendIntent;
						mNotification.icon = R.drawable.icon;
						// FLAG_AUTO_CANCEL removes the notification when it is tapped, and the tap
						// also fires the stop broadcast through contentIntent.
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;
						
						showNotification();
					}
					break;
			case 1: nm.cancel(0); break;
			default: super.handleMessage(msg); break;
			}
		}
	};
	
	private Notification mNotification;
	private NotificationManager nm;
	private Intent intent;
	private PendingIntent pendIntent;
	private RemoteViews remoteView;
}
