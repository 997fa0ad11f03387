/*
 * Builds the app's main tile menu. onCreate derives a base row height from the screen height, the
 * header height and the menu size. initView then gives the main menu list to a ListView whose
 * adapter shows the first item as one tall tile and the rest two per row. Tapping a tile calls the
 * parent Main activity to switch content. The back key goes through exit(): a first press arms a
 * 2-second window through the static isExit flag, and a second press inside it shuts down the
 * thread pool, clears the article cache, stops the offline service and ends the app.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilin.utils.BSUtils;
import com.wellalin.lezhi.bean.Menu;
import com.wellalin.lezhi.bean.MenuItem;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.services.OfflineServices;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.thread.ThreadPool;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 应用主界面
 * 
 */
public class Navigation extends Activity {

	private ListView tilesList;

	/**
	 * Static, so it is shared by every instance; set on the first back press and reset by a timer
	 * task 2 seconds later.
	 */
	private static Boolean isExit = false;
	private Timer tExit = new Timer();
	private TimerTask task;

	private static Handler handler = new Handler();

	/**
	 * Height unit for the list rows: the first row is 4 units tall and each later row 3 units.
	 */
	private int baseHeight;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation);
		
		/** 获取友盟收集到的app错误信息 */
		MobclickAgent.onError(this);
		
		View header = findViewById(R.id.rl_header_main);
		// Measuring here makes getMeasuredHeight usable below, before the first layout pass.
		header.measure(LezhiApplication.getWidth(), LezhiApplication.getHeight());

		// 将dip转换成px值
		int dipValue = 25;
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
		// (size - 1) / 2 is integer division, so it counts full two-tile rows, each with a 3dp
		// gap. Example: 7 items, density 1.5, screen height 800 and header 72 give 800 - 37 - 3 *
		// 4.5 - 72 = 677.5, so baseHeight is 67.
		float spaceHeight = LezhiApplication.getHeight() - px - (Menu.getInstance().getMainMenuList().size() - 1) / 2
				* TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics())
				- header.getMeasuredHeight();

		baseHeight = (int) (spaceHeight / 10);
		// If the 4-unit first tile would be shorter than half the screen width, the unit becomes
		// width / 6, making that tile 2/3 of the width. With width 480, 67 * 4 = 268 is not below
		// 240, so 67 is kept.
		if (baseHeight * 4 < LezhiApplication.getWidth() / 2) {
			baseHeight = LezhiApplication.getWidth() / 6;
		}

		// init View
		initView();
		
		/** 友盟检查更新 */
		UmengUpdateAgent.update(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so the two-press exit logic runs instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Parses the string SDK field; it returns 0 if parsing fails, which selects the pre-FROYO
	 * branch in exit().
	 */
	private static int getSDKVersionNumber() {
		int sdkVersion = 0;
		try {
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {

		}
		return sdkVersion;
	}

	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, R.string.navigation_exit_notification, Toast.LENGTH_SHORT).show();
			// A TimerTask can be scheduled only once: each first press arms a new one.
			task = new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			};
			// 2000 ms is the window in which a second press quits.
			tExit.schedule(task, 2000);
		} else {
			// Failures here are only logged, so the service stop and the process exit still
			// happen.
			try {
				ThreadPool.getInstance().shutdown();
				ArticleCache.clearCache();
			} catch (Exception e) {
				Log.e("shutdown", "Exception", e);
			}
			stopService(new Intent(getApplication(), OfflineServices.class));
			// On API 8 and up, the home screen is brought forward before the process is killed.
			// Older versions finish and restart the package instead.
			if (getSDKVersionNumber() >= Build.VERSION_CODES.FROYO) {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				System.exit(0);
			} else {// android2.1
				finish();
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage(getPackageName());
			}
		}
	}

	private void initView() {
		// initialize menu view，读取Menu配置信息
		tilesList = (ListView) findViewById(R.id.tiles_container);
		MyAdapter adapter = new MyAdapter(Menu.getInstance().getMainMenuList());
		tilesList.setAdapter(adapter);

		View leftMenuButton = findViewById(R.id.ibtn_return_home);
		// The cast requires this activity to be hosted inside a Main parent activity.
		leftMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Main) (getParent())).clickLeftMenu();
			}
		});
	}

	/**
	 * Shared by all rows to check that an icon file exists before decoding it.
	 */
	private static FileHelper fileHelper = new FileHelper();

	private class MyAdapter extends BaseAdapter {
		private List<MenuItem> menus;

		public MyAdapter(List<MenuItem> menus) {
			this.menus = menus;
		}

		@Override
		public int getCount() {
			// One row for the first item plus ceil((n - 1) / 2) paired rows. n = 7 gives 6 % 2 ==
			// 0, so 3 + 1 = 4 rows. n = 6 gives 2 + 2 = 4 rows, and the last row holds only item
			// 5.
			int menuCount = menus.size();
			if ((menuCount - 1) % 2 == 0)
				return (menuCount - 1) / 2 + 1;
			else
				return (menuCount - 1) / 2 + 2;
		}

		@Override
		public Object getItem(int index) {
			// Rows are built from the position alone, so item lookup and ids are not used.
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so every call inflates a fresh row.
			View view = null;
			if (position == 0) {
				final MenuItem item = menus.get(position);
				view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.navigationitem, null);
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, baseHeight * 4);
				view.setLayoutParams(lp);
				ViewHolder holder = new ViewHolder();
				holder.titleLeft = (TextView) view.findViewById(R.id.nav_item_title);
				holder.backgroundLeft = view.findViewById(R.id.nav_item_container);
				holder.titleLeft.setText(item.getMenuName());

				// Icon order: an existing file path wins; otherwise a non-empty drawable name is
				// looked up by name; otherwise the layout's own background stays.
				if (!TextUtils.isEmpty(item.getIconPath()) && fileHelper.fileIsExists(item.getIconPath())) {
					holder.backgroundLeft.setBackgroundDrawable(new BitmapDrawable(item.getIconPath()));
				} else if (!TextUtils.equals(item.getIconResourceString(), "")) {
					holder.backgroundLeft.setBackgroundResource(BSUtils.getResourseIdByName(Navigation.this, "drawable",
							item.getIconResourceString()));
				}

				holder.backgroundLeft.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下时加亮背景，其余时候清除
							// The grey LIGHTEN filter highlights the tile only while it is
							// pressed. Returning false lets the click listener still receive the
							// gesture.
							v.getBackground().setColorFilter(0xFF888888, PorterDuff.Mode.LIGHTEN);
						} else {
							v.getBackground().clearColorFilter();
						}
						return false;
					}
				});
				holder.backgroundLeft.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						((Main) (getParent())).changeContent(item.getItemClass());
					}
				});
			} else {
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, baseHeight * 3);
				// Row p holds items 2p - 1 and 2p, so row 3 shows items 5 and 6.
				final MenuItem itemLeft = menus.get(position * 2 - 1);
				MenuItem itemRight;
				// A right item exists only while 2p < size. With 6 items, row 3 gives 6 < 6 false,
				// so the right slot is empty.
				if (position * 2 < menus.size()) {
					itemRight = menus.get(position * 2);
				} else {
					itemRight = null;
				}

				view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.navigationitem2, null);
				view.setLayoutParams(lp);
				ViewHolder holder = new ViewHolder();
				holder.titleLeft = (TextView) view.findViewById(R.id.nav_item_title_left);
				holder.titleRight = (TextView) view.findViewById(R.id.nav_item_title_right);
				holder.backgroundLeft = view.findViewById(R.id.nav_item_container_Left);
				holder.backgroundRight = view.findViewById(R.id.nav_item_container_right);
				holder.titleLeft.setText(itemLeft.getMenuName());

				if (!TextUtils.isEmpty(itemLeft.getIconPath()) && fileHelper.fileIsExists(itemLeft.getIconPath())) {
					holder.backgroundLeft.setBackgroundDrawable(new BitmapDrawable(itemLeft.getIconPath()));
				} else if (!TextUtils.equals(itemLeft.getIconResourceString(), "")) {
					holder.backgroundLeft.setBackgroundResource(BSUtils.getResourseIdByName(Navigation.this, "drawable",
							itemLeft.getIconResourceString()));
				}

				holder.backgroundLeft.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下时加亮背景，其余时候清除
							v.getBackground().setColorFilter(0xFF888888, PorterDuff.Mode.LIGHTEN);
						} else {
							v.getBackground().clearColorFilter();
						}
						return false;
					}
				});
				holder.backgroundLeft.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((Main) (getParent())).changeContent(itemLeft.getItemClass());
					}
				});

				if (itemRight == null) {
					// INVISIBLE rather than GONE keeps the empty slot's layout space.
					holder.backgroundRight.setVisibility(View.INVISIBLE);
				} else {
					holder.backgroundRight.setVisibility(View.VISIBLE);
					holder.titleRight.setText(itemRight.getMenuName());
					if (!TextUtils.isEmpty(itemRight.getIconPath()) && fileHelper.fileIsExists(itemRight.getIconPath())) {
						holder.backgroundRight.setBackgroundDrawable(new BitmapDrawable(itemRight.getIconPath()));
					} else if (!TextUtils.equals(itemRight.getIconResourceString(), "")) {
						holder.backgroundRight.setBackgroundResource(BSUtils.getResourseIdByName(Navigation.this, "drawable",
								itemRight.getIconResourceString()));
					}

					holder.backgroundRight.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下时加亮背景，其余时候清除
								v.getBackground().setColorFilter(0xFF888888, PorterDuff.Mode.LIGHTEN);
							} else {
								v.getBackground().clearColorFilter();
							}
							return false;
						}
					});
					// A final copy is needed so the anonymous listener can capture it, since
					// itemRight is assigned on two branches.
					final MenuItem item1 = itemRight;
					holder.backgroundRight.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							((Main) (getParent())).changeContent(item1.getItemClass());
						}
					});
				}
			}
			return view;
		}

	}

	/**
	 * Holds the views found for one row while getView fills it in.
	 */
	private class ViewHolder {
		TextView titleLeft;
		TextView titleRight;
		View backgroundLeft;
		View backgroundRight;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The onResume and onPause calls pair up so Umeng can track the session for this screen.
		MobclickAgent.onResume(this);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
