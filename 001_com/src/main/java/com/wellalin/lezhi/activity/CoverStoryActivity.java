/*
 * Splash screen that rotates cached cover stories while a pooled background task refreshes login
 * and loads start-up data, then opens the next screen. The cover list and the login refresh run
 * side by side. Both end in message 1 on the activity's handler, and that handler makes the single
 * navigation decision. Back press cancels the task and sets isCancel, so any message still queued
 * is ignored.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellalin.lezhi.business.Initializer;
import com.wellalin.lezhi.business.LoginBLL;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.services.NotificationServices;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.thread.ThreadPool;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

public class CoverStoryActivity extends Activity {
	private ImageView background;
	private BitmapDrawable currentBackground;
	private TextView welcomeText;
	private Timer timer;
	private final static String BACKGROUND_URL = "backgroundUrl";
	/**
	 * Set only by back press, and checked by the handler, so a delayed message 1 that is already
	 * queued cannot start another screen.
	 */
	private volatile boolean isCancel;
	/**
	 * Rotation counter; it is advanced on the timer thread and read again on the next tick.
	 */
	private volatile int index;
	/**
	 * Kept so back press can interrupt the init task; the task checks the interrupt before it
	 * schedules navigation.
	 */
	private volatile Future initFuture;

	private static int MIN_AWAITING_TIME = 5000;
	/**
	 * Total splash time budget; onCreate recomputes it from the number of covers.
	 */
	private int awaitingTime = MIN_AWAITING_TIME;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timer = new Timer();
		setContentView(R.layout.animation);
		welcomeText = (TextView) findViewById(R.id.welcome_text);

		welcomeText.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Intent i = new Intent(CoverStoryActivity.this
						.getApplication(), Main.class);
				i.putExtra("act", "act");
				// Stops the pending delayed navigation so it does not fire on top of the Main
				// screen started here.
				handler.removeMessages(1);
				handler.removeMessages(0);
				startActivity(i);
			}
		});
		background = (ImageView) findViewById(R.id.welcome_background);

		background.setClickable(true);
		background.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the picture skips the remaining wait and navigates at once, through the
				// same path as the timed exit.
				handler.sendEmptyMessage(1);
			}
		});

		Display display = getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();

		UserInfo.saveDisplayWidth(this, displayWidth);
		UserInfo.saveDisplayHeight(this, displayHeight);
		if (!SystemInfo.hasCreatedShortcut(this)) {
			SystemInfo.setCreatedShortcut(this, true);
			createShortcut();
		}
		String coverList = ArticleCache.getCoverList(getApplicationContext());
		Log.v("CoverStory", "get covertList[" + coverList + "]");
		if (!TextUtils.isEmpty(coverList)) {
			try {
				JSONObject jo = JSON.parseObject(coverList);
				final JSONArray array = jo.getJSONArray("stories");
				final int arrayLength = array.size();
				// Five seconds per story plus two; for example, 3 stories give 5000*3+2000 = 17000
				// ms. An empty array leaves 2000 ms.
				awaitingTime = MIN_AWAITING_TIME * arrayLength + 2000;
				if (arrayLength >= 1) {
					// 显示第一张能加载到的封面
					loop: for(int i = 0; i < arrayLength; i++){
						final JSONObject cover = array.getJSONObject(i);
						String backgroundImage = cover.getString(BACKGROUND_URL);
						Drawable drawable = AsyncImageLoader
								.getInstance().loadDrawable(
										backgroundImage, "article_pic/",
										FileHelper.getSavedFileName(backgroundImage), null);
						if (drawable != null) {
							background
							.setBackgroundResource(R.color.white);
							background
							.setImageDrawable(drawable);
							if (currentBackground != null && !currentBackground.getBitmap().isRecycled()){
								currentBackground.getBitmap().recycle();
							}
							currentBackground = (BitmapDrawable) drawable;
							welcomeText.setText(cover.getString("title"));
							setCoverClick(cover);
							break loop;
						}
					}
					// 轮播封面
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// index % arrayLength cycles through the stories; with 3 stories the
							// ticks show 0, 1, 2, 0 and so on.
							JSONObject cover = array.getJSONObject(index % arrayLength);
							index ++;
							String backgroundImage = cover.getString(BACKGROUND_URL);
							final Drawable drawable = AsyncImageLoader
									.getInstance().loadDrawable(
											backgroundImage, "article_pic/",
											FileHelper.getSavedFileName(backgroundImage),
											new AsyncImageLoader.ImageCallback() {
										public void imageLoaded(Drawable imageDrawable,
												Integer position) {
											Log
											.d("test", "download image "
													+ imageDrawable);
										}
									});
							// Image not available yet: this tick is skipped, but index has already
							// moved on, so the next tick tries the following story.
							if (drawable==null) {
								return ;
							}
							handler.post(new Runnable(){
								@Override
								public void run() {
									background
									.setImageDrawable(drawable);
									background.setAnimation(AnimationUtils
											.loadAnimation(
													getApplicationContext(),
											R.anim.tween_alpha));
									// 不回收上一张：它仍在AsyncImageLoader的缓存里，轮播回来还要显示
									currentBackground = (BitmapDrawable) drawable;
									welcomeText.setVisibility(View.VISIBLE);
									welcomeText.setText(cover.getString("title"));
									setCoverClick(cover);
								}
							});
						}
					}, 3000, 3000);
				}
			} catch (Exception e) {
				Log.e("CoverStory", "Exception", e);
			}
		}
		initFuture = ThreadPool.getInstance().addTask(new Runnable(){
			@Override
			public void run() {
				final long startTime = System.currentTimeMillis();
				try {
					if (isExpired()) {
						// Credentials are read before removeAll clears the stored user data, so
						// they can be used to log in again.
						String username = UserInfo
						.getUserName(getApplicationContext());
						String password = UserInfo
						.getPassword(getApplicationContext());
						UserInfo.removeAll(getApplicationContext());
						LezhiApplication la = (LezhiApplication) CoverStoryActivity.this
						.getApplication();
						// Clears the in-memory session, so a failed relogin leaves no user id and
						// the handler takes the logged-out branch.
						la.setAccessToken(null);
						la.setLezhiUserId(null);
						if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
							try {
								LoginBLL.Instance().TryLogIn(username, password);
							} catch (Exception e) {
								Log.e("Welcome", "Exception", e);
							}
						}
					}
					Initializer init = new Initializer(getApplicationContext());
					init.startInitNecessaryData();
					// 剩余等待时间后跳转, 至少1秒
					if (!Thread.currentThread().isInterrupted()) {
						// Wait still owed after init. With a 17000 ms budget and 4000 ms of init
						// work, delay is 13000. If init took 20000 ms, delay is negative and
						// Math.max makes it 1000.
						final long delay = awaitingTime
						- (System.currentTimeMillis() - startTime);
						Log.d("test", "delay=" + delay);
						handler.sendEmptyMessageDelayed(1, Math.max(1000, delay));
					}
					// Runs after navigation is scheduled, so the script step does not add to the
					// splash time.
					init.startInitScript();
				} catch (Exception e) {
					Log.e("CoverStoryActivity", e.toString());
					// Any init failure skips the remaining wait and navigates at once.
					handler.sendEmptyMessage(1);
				}
			}
		});
	}

	/**
	 * 按封面的类型设置标题的点击：1 打开图集，3 打开网页（action 为 webview）或活动页
	 */
	private void setCoverClick(final JSONObject cover) {
		// Cover types other than 1 and 3 leave the title's previous click listener in place:
		// either the first onCreate listener or the one set for an earlier cover.
		switch (cover.getIntValue("type")) {
		case 1:
			welcomeText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i = new Intent(
							getApplicationContext(),
							AlbumActivity.class);
					i.putExtra("path", cover.getString(BACKGROUND_URL));
					i.putExtra("paths", new String[]{cover.getString(BACKGROUND_URL)});
					// The album receives the cover image URL both as the current path and as a
					// one-element path list.
					startActivityForResult(i, 1);
				}
			});
			break;
		case 3:
			welcomeText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (TextUtils.equals(cover.getString("action"), "webview")) {
						Intent i = new Intent(
								getApplicationContext(),
								BrowserActivity.class);
						i.putExtra("url", cover.getString("url"));
						startActivityForResult(i, 1);
					} else {
						Intent i = new Intent(
								getApplicationContext(),
								Main.class);
						i.putExtra("act", "act");
						startActivity(i);
						// This branch finishes the splash itself, while the browser branch keeps
						// it underneath. Both branches then drop the pending exit messages.
						finish();
					}
					handler.removeMessages(0);
					handler.removeMessages(1);
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if(timer!=null){
				// A cancelled Timer cannot be scheduled again, and onResume does not create a new
				// one, so rotation stays stopped once the activity has paused.
				timer.cancel();
			}
		} catch (Exception e) {
			Log.e("Start Cancel", e.toString());
		}
	}

	@Override
	public void onBackPressed(){
		// Interrupts the init task; Future.cancel has no effect if the task has already finished.
		initFuture.cancel(true);
		handler.removeMessages(1);
		isCancel = true;
		super.onBackPressed();
	}
	private void createShortcut() {
		Intent shortcut = new Intent(
		"com.android.launcher.action.INSTALL_SHORTCUT");

		// 快捷方式的标题
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));

		// Extra read by the launcher to avoid creating a second icon; the SystemInfo flag in
		// onCreate also makes sure this runs only once.
		shortcut.putExtra("duplicate", false); // 不允许重复创建

		// 快捷方式的动作
		String action = "com.android.action.test";

		// The shortcut reopens this splash activity with a custom action.
		Intent respondIntent = new Intent(this, this.getClass());
		respondIntent.setAction(action);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, respondIntent);

		// 快捷方式的图标
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
		.fromContext(this, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

		sendBroadcast(shortcut);
	}

	/**
	 * Created as a field when the activity is constructed, so it is bound to that thread's looper
	 * and is ready before onCreate installs the listeners that use it.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isCancel) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// Drops any other pending exit, for example the timed one after a tap, so only
					// one screen is started.
					handler.removeMessages(1);
					LezhiApplication a = (LezhiApplication) getApplication();
					Long userId = a.getLezhiUserId();
					Intent intent = new Intent();
					// A user id other than null or -1 means a session exists: start notifications
					// and open Main in recommendation mode. Otherwise show the tutorial or plain
					// Main.
					if (userId != null && userId != -1) {
						ComponentName cn = startService(new Intent(
								CoverStoryActivity.this,
								NotificationServices.class));
						if (cn == null) {
							Log.i("CoverStoryActivity", "Start Service Failed");
						}
						intent.setClass(getApplicationContext(), Main.class);
						intent.putExtra("act", "rec");
						intent.putExtra("isFirst", true);
						startActivity(intent);
						finish();
					} else {
						if (SystemInfo.showTutorials(CoverStoryActivity.this)) {
							intent.setClass(CoverStoryActivity.this,
									Tutorial.class);
							intent.putExtra("isFirst", true);
							startActivity(intent);
							finish();
						} else {
							LeftMenu.setCurrentMenu(Main.class);
							intent.setClass(getApplicationContext(), Main.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("isFirst", true);
							startActivity(intent);
							finish();
						}
					}
				}
			}
		}
	};

	/**
	 * A stored time of zero or less always counts as expired. Otherwise the token is refreshed
	 * from 5 days (in milliseconds) before it expires.
	 */
	private boolean isExpired(){
		long expiredTime = UserInfo.getExpiredTime(getApplicationContext());
		if (expiredTime > 0) {
			// Five days is 432,000,000 ms; with an expiry time T, this returns true once now >= T
			// - 432,000,000.
			expiredTime = expiredTime - 60*60*24*5*1000L;
			return expiredTime<=System.currentTimeMillis();
		}
		return true;
	}
	@Override
	protected void onDestroy() {
		// onPause has normally already cancelled the timer; calling Timer.cancel again has no
		// further effect.
		timer.cancel();
		timer = null;
		super.onDestroy();
	}
}
