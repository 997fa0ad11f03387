/*
 * Hosts child activities in a sliding two-pane screen: a left menu activity sits in its own
 * container, and the chosen content activity's window is placed in a scrollable frame above a
 * shadow view. Scrolling that frame sideways opens or closes the menu, and the scroll offset is
 * the only state read to tell which is showing. Menu choices go through changeContent, which
 * either swaps in the target activity or, for items needing login while no user id is set, opens
 * Login and later reopens the remembered item. Back closes an open menu, otherwise needs a second
 * press within two seconds to exit.
 */
package com.wellalin.lezhi.activity;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wellalin.lezhi.bean.Menu;
import com.wellalin.lezhi.bean.MenuItem;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.services.OfflineServices;
import com.wellalin.lezhi.ui.MyFrameLayout;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.thread.ThreadPool;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 程序main入口类 ACTIVITY
 * 
 */
public class Main extends ActivityGroup {

	private static final int REQUEST_LOGIN = 1;// 登录请求的标识码
	/**
	 * Static, so every Main instance shares it; the timer task resets it to false two seconds
	 * after the first press.
	 */
	private static Boolean isExit = false;// 判断是否退出程序的标识，即在两秒内点击了两次返回按钮

	private int respField;// 由48dp换算成的像素值
	private MyFrameLayout mainLayout;// 内容布局
	/**
	 * Set before the login check, so returnLastMenu can reopen this item after a successful login.
	 */
	private MenuItem lastMenu;
	private ViewGroup leftMenuLayout;
	private LeftMenu leftMenu;

	private Timer tExit = new Timer();
	private TimerTask task;

	/* 为了做动画，把按钮后面的空间定义成这个 */
	private int leftButtonWidth;

	private FrameLayout mainBk;
	private View main;

	/**
	 * Bound to the main looper, so the delayed view swap in changeContent runs on the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MobclickAgent.onError(this);
		setContentView(R.layout.main);

		// 60 dp at density 1.5 gives 90 px. This strip stays visible when the menu is open.
		leftButtonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				getResources().getDisplayMetrics());

		this.initView();
	}

	/**
	 * Toggles the menu: a nonzero scroll offset means it is open. The shift is screen width minus
	 * leftButtonWidth, e.g. 480 - 90 = 390 px, positive to close and negative to open.
	 */
	public void clickLeftMenu() {

		if (mainLayout.getScrollX() != 0) {
			mainLayout.smoothScroll(LezhiApplication.getWidth()
					- leftButtonWidth, 0);
		} else {
			mainLayout.smoothScroll(-(LezhiApplication.getWidth()
					- leftButtonWidth), 0);
		}
	}

	/**
	 * Same offsets as clickLeftMenu, passed to the three-argument smoothScroll with 0 as the last
	 * argument.
	 */
	public void clickLeftMenuNoAnim() {
		if (mainLayout.getScrollX() != 0) {
			mainLayout.smoothScroll(
					LezhiApplication.getWidth() - leftButtonWidth, 0, 0);
		} else {
			mainLayout.smoothScroll(
					-(LezhiApplication.getWidth() - leftButtonWidth), 0, 0);
		}
	}

	/**
	 * Scrolls back by the current offset to reach zero; does nothing when the menu is already
	 * closed.
	 */
	public void closeLeftMenu() {
		if (mainLayout.getScrollX() != 0) {
			mainLayout.smoothScroll(-mainLayout.getScrollX(), 0);
		}

	}

	public void changeContent(MenuItem menu) {
		LeftMenu.setCurrentMenu(menu.getItemClass());
		leftMenu.refresh();
		lastMenu = menu;

		// 如果是需要登录的
		if ((((LezhiApplication) getApplication()).getLezhiUserId() == null || ((LezhiApplication) getApplication())
				.getLezhiUserId() <= 0) && menu.isNeedLogin()) {
			Intent i = new Intent(getApplicationContext(), Login.class);// 登录窗口Activity
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			clickLeftMenu();// 切换左侧导航窗口
			startActivityForResult(i, REQUEST_LOGIN);// 打开登录窗口
		} else {
			Intent i = new Intent(getApplicationContext(), menu.getItemClass());// 要打开的窗口（ACTIVITY）
			i.putExtra("userId", ((LezhiApplication) getApplication()).getLezhiUserId());// 向要打开的窗口传值
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// The menu name is the child's id in the local activity manager; the decor view of the
			// returned window is what gets shown.
			Window window = getLocalActivityManager().startActivity(
					menu.getMenuName(), i);// 启动要打开的窗口
			main = window.getDecorView();

			// With the menu open the swap waits 500 ms and rechecks the offset, since the menu may
			// have closed meanwhile; mainBk is added before main so the content draws over the
			// shadow.
			if (mainLayout.getScrollX() != 0) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mainLayout.getScrollX() != 0) {
							mainLayout.removeAllViewsInLayout();
							mainLayout.addView(mainBk);
							mainLayout.addView(main);
							closeLeftMenu();
						}

					}
				}, 500);
			} else {
				mainLayout.removeAllViewsInLayout();
				mainLayout.addView(mainBk);
				mainLayout.addView(main);
			}
		}
	}

	public void returnLastMenu() {
		changeContent(lastMenu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * 初始化本页面所对应的控件
	 */
	private void initView() {
		respField = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				getResources().getDisplayMetrics());

		mainLayout = (MyFrameLayout) findViewById(R.id.top);
		mainLayout.setBoundRight(LezhiApplication.getWidth()
				- leftButtonWidth);

		// Intercepts and consumes every touch event that reaches it.
		mainBk = new FrameLayout(this) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return true;
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return true;
			}
		};
		mainBk.setBackgroundResource(R.drawable.shadow);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		// A negative left margin pushes the shadow past the content's left edge: -10 dp at density
		// 1.5 is -15 px.
		lp.setMargins(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -10, getResources()
						.getDisplayMetrics()), 0, 0, 0);
		mainBk.setLayoutParams(lp);

		mainLayout.addView(mainBk);

		leftMenuLayout = (ViewGroup) findViewById(R.id.main_left_menu);
		leftMenuLayout.setVisibility(View.VISIBLE);

		Intent i = new Intent(this, LeftMenu.class);// 要打开的窗口（ACTIVITY）
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		leftMenuLayout.addView(getLocalActivityManager()
				.startActivity("leftmenu", i).getDecorView());
		// The menu must exist before changeContent runs, because changeContent calls
		// leftMenu.refresh().
		leftMenu = (LeftMenu) getLocalActivityManager().getActivity("leftmenu");
		LeftMenu.setCurrentMenu(PopularityContainer.class);
		leftMenu.refresh();
		lastMenu = new MenuItem();
		lastMenu.setItemClass(PopularityContainer.class);

		// 根据启动参数决定首先显示的页面
		String act = getIntent().getStringExtra("act");
		// isEmpty guards against a missing extra; "rec" and "act" choose the first page, anything
		// else gives the default.
		if (!TextUtils.isEmpty(act) && act.equals("rec")) {
			changeContent(RecommendList.class);
		} else if (!TextUtils.isEmpty(act)
				&& act.equals("act")) {
			changeContent(CampaignActivity.class);
		} else {
			changeContent(PopularityContainer.class);
		}

	}

	/**
	 * 根据传入的ACTIVITY的CLASS找到主窗口菜单对应的MENU,并切换内容
	 * 
	 * @param activityClass
	 *            对应的ACTIVITY的CLASS <br/>
	 * 
	 */
	public void changeContent(Class activityClass) {
		// The first item with this class wins. A class that no item has (Navigation, the tile
		// home page) is opened as an item of its own.
		List<MenuItem> Menus = Menu.getInstance().getMenuList();
		for (MenuItem item : Menus) {
			if (item.getItemClass() != null
					&& item.getItemClass().equals(activityClass)) {
				changeContent(item);
				return;
			}
		}
		changeContent(new MenuItem(activityClass, activityClass.getSimpleName()));
	}

	/**
	 * 退出系统
	 */

	public void exit() {
		if (mainLayout.getScrollX() == 0) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, R.string.navigation_exit_notification,
						Toast.LENGTH_SHORT).show();
				// A TimerTask can be scheduled only once: each first press arms a new one.
				task = new TimerTask() {
					public void run() {
						isExit = false;
					}
				};
				// Clears isExit after 2000 ms, ending the window for the confirming press.
				tExit.schedule(task, 2000);
			} else {
				// Shutdown errors are only logged, and the exit still goes ahead.
				try {
					ThreadPool.getInstance().shutdown();
					ArticleCache.clearCache();
				} catch (Exception e) {
					Log.e("shutdown", "Exception", e);
				}
				stopService(new Intent(getApplication(),
						OfflineServices.class));

				// From SDK 8 up, the user is sent to the home screen before the process ends;
				// older versions finish and call restartPackage instead.
				if (getSDKVersionNumber() >= 8) {
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					System.exit(0);
				} else {
					this.finish();
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					am.restartPackage(getPackageName());
				}
			}
		} else
			closeLeftMenu();
	}

	private static int getSDKVersionNumber() {
		int sdkVersion;
		try {
			// VERSION.SDK is a string; a value that does not parse gives 0, which takes the older
			// exit path.
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			sdkVersion = 0;
		}
		return sdkVersion;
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
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only back key presses are handled and consumed here; every other event, including the
		// back key release, goes to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mainLayout.getScrollX() != 0)
				closeLeftMenu();
			else
				exit();
		} else
			return super.dispatchKeyEvent(event);
		return true;
	}

	/**
	 * 当登录窗口的返回被触发一下方法
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The user id is read from stored UserInfo rather than the application, and resultCode is
		// not checked.
		if (requestCode == REQUEST_LOGIN) {// 登录窗口返回REQUEST码

			// 获取系统存储的用户信息
			Long lezhiUID = UserInfo
					.getLezhiUserId(Main.this);
			if (lezhiUID != null && lezhiUID > 0) {// 是否登录
				// 登陆成功，返回到刚才的页面

				returnLastMenu();
			} else {
				// 登录失败，回到默认页面
				changeContent(PopularityContainer.class);
			}
		}
	}
}
