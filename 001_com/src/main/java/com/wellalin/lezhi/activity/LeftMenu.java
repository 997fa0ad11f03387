/*
 * Runs a side navigation list inside a `Main` parent activity, drawing one row per `MenuItem` with
 * an icon, a name and an arrow on the highlighted row. `highlightIndex` is static, so every
 * instance shares it. It is set by `setCurrentMenu`, by row clicks and by saved instance state,
 * and `getView` reads it each time a row is bound. A row click records its position, repaints the
 * highlight and asks `Main` to swap its content. The login button either opens `Login` or confirms
 * a logout. On confirm, the logout clears stored user data, caches and database tables on
 * `ThreadPool`, then returns to the main thread to drop share credentials and show
 * `PopularityContainer`.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrilin.BShare;
import com.fenrilin.utils.BSUtils;
import com.wellalin.lezhi.bean.MenuItem;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.db.DatabaseHelper;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.services.NotificationServices;
import com.wellalin.lezhi.services.WidgetUpdateServices;
import com.wellalin.lezhi.utils.DBHelper;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.thread.ThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LeftMenu extends Activity{
	/**
	 * Index into `menus` of the highlighted row. It is 0 until first set, and is saved and
	 * restored under `INDEX`.
	 */
	private static int highlightIndex;
	/**
	 * Bound to the main looper so work running on `ThreadPool` threads can post UI steps back, as
	 * `logout` does.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	private ListView leftList;
	private View loginButton;
	private View settingButton;
	/**
	 * Mutable copy of MenuItem.SYSTEM_MENUS, shared by all instances. A row's position in this
	 * list is the value stored in highlightIndex.
	 */
	private static final ArrayList<MenuItem> menus ;
	/**
	 * Bundle key under which `highlightIndex` survives activity recreation.
	 */
	private static final String INDEX = "index";
	static{
		menus = new ArrayList<MenuItem>(Arrays.asList(MenuItem.SYSTEM_MENUS));
	}

	/**
	 * Linear search comparing `activityClass.getName()` with each menu's class name; the first
	 * match wins. For example, a class matching the row at position 3 sets `highlightIndex` to 3,
	 * and a class matching no row falls back to 1. A null `activityClass` throws
	 * `NullPointerException` on `getName()`.
	 */
	public static void setCurrentMenu(final Class activityClass){
		for (int index = 0; index < LeftMenu.menus.size(); index++) {
			final MenuItem menu = LeftMenu.menus.get(index);
			if (TextUtils.equals(activityClass.getName(), menu.getClassName())) {
				LeftMenu.highlightIndex = index;
				return;
			}
		}
		LeftMenu.highlightIndex = 1;
	}
	
    protected void onCreate(final Bundle savedInstanceState) {
        // `requestWindowFeature` must be called before content is set, so it precedes
        // `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Restoring the saved index before the list is built lets the first `getView` pass paint
        // the right row.
        if (savedInstanceState != null && savedInstanceState.containsKey(LeftMenu.INDEX)) {
        	LeftMenu.highlightIndex = savedInstanceState.getInt(LeftMenu.INDEX);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.left_menu);
        this.loginButton = findViewById(R.id.menu_topbar_ib_login);
        this.loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A stored user id above 0 counts as logged in and leads to the logout
				// confirmation; a null or non-positive id opens the login screen.
				Long jianghuUserId = UserInfo.getLezhiUserId(LeftMenu.this.getApplicationContext());
				if (jianghuUserId != null && jianghuUserId > 0) {
					logout();
				} else {
					Intent loginIntent = new Intent(LeftMenu.this.getApplicationContext(), com.wellalin.lezhi.activity.Login.class);
					startActivity(loginIntent);
				}
			}
		});
        this.settingButton = findViewById(R.id.menu_topbar_ib_setting);
        this.settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent settingIntent = new Intent(LeftMenu.this.getApplicationContext(), Settings.class);
				startActivity(settingIntent);
			}
		});
        this.leftList = (ListView)findViewById(R.id.left_menu_list);
        // The adapter keeps no row data of its own and reads the static `menus` list by position.
        this.leftList.setAdapter(new MyAdapter());
    }
    
    protected void onSaveInstanceState(final Bundle outState) {
        if (outState != null) {
            outState.putInt(LeftMenu.INDEX, LeftMenu.highlightIndex);
        }
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Re-binds every row so a `highlightIndex` changed elsewhere, such as by `setCurrentMenu`,
     * shows up; does nothing before `onCreate` has set the list.
     */
    public void refresh() {
        if (this.leftList != null && this.leftList.getAdapter() != null) {
            ((MyAdapter)this.leftList.getAdapter()).notifyDataSetChanged();
        }
    }
    
    /**
     * Back finishes this activity and reports the key as handled; every other key goes to the
     * default handling.
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean flag = false;
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_BACK:{
                this.finish();
                flag = true;
                break;
            }
            default:
            	flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    
    /**
     * Shows a confirmation dialog; only the positive button runs the teardown, and the negative
     * button just closes the dialog.
     */
    private void logout() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.dlg_title);
        dialogBuilder.setMessage(R.string.dlg_message);
        dialogBuilder.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // `NotificationServices` is stopped before any stored user data is cleared below.
                LeftMenu.this.stopService(new Intent(LeftMenu.this.getApplicationContext(), NotificationServices.class));
                // The dialog cannot be cancelled, so it stays up until the background task
                // dismisses it.
                final ProgressDialog progressDialog = ProgressDialog.show(LeftMenu.this, LeftMenu.this.getString(R.string.navigation_dialog_title), LeftMenu.this.getString(R.string.navigation_dialog_message));
                progressDialog.setCancelable(false);
                // Clearing storage runs on a pool thread, off the main thread.
                ThreadPool.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo.removeAll(LeftMenu.this.getApplicationContext());
                        ArticleCache.removeAll(LeftMenu.this.getApplicationContext());
                        final LezhiApplication app = (LezhiApplication)LeftMenu.this.getApplication();
                        app.setAccessToken(null);
                        app.setWeiboUID(null);
                        ArticleCache.clearCache();
                        app.setLezhiUserId(null);
                        // Any exception in these database and file steps is logged, and the rest
                        // of the block is skipped. The widget notification and navigation below
                        // still run.
                        try {
                            DBHelper dbhelper = new DBHelper(LeftMenu.this.getApplicationContext());
                            // The helper is opened and closed explicitly around the three bulk
                            // deletes.
                            dbhelper.setAutoClose(false);
                            dbhelper.open();
                            dbhelper.deleteLikeAll();
                            dbhelper.deleteReadInfoAll();
                            dbhelper.deleteAllFriends();
                            dbhelper.close();
                            DatabaseHelper dbHelper = new DatabaseHelper(app);
                            // Calls `DatabaseHelper`'s upgrade step from version 22 to 23 directly
                            // on a writable database.
                            dbHelper.onUpgrade(dbHelper.getWritableDatabase(), 22, 23);
                            FileHelper.deletDir("jianghu");
                        } catch (Exception e) {
                            Log.e("log out", e.toString());
                        }
                        // Tells `WidgetUpdateServices` about the logout through `EXTRA_ACTION` set
                        // to `LOGOUT`.
                        Intent intent = new Intent(LeftMenu.this.getApplicationContext(), WidgetUpdateServices.class);
                        intent.putExtra(WidgetUpdateServices.EXTRA_ACTION, WidgetUpdateServices.LOGOUT);
                        LeftMenu.this.startService(intent);
                        progressDialog.dismiss();
                        // Credential removal and content switching touch the activity, so they are
                        // posted to the main looper. `getParent()` must be a `Main`, or the cast
                        // fails.
                        LeftMenu.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                BShare.instance(LeftMenu.this).removeAllCredential(LeftMenu.this);
                                final Main home = (Main)LeftMenu.this.getParent();
                                home.changeContent(PopularityContainer.class);
                            }
                        });
                    }
                });
            }
        });
        dialogBuilder.setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });
        dialogBuilder.show();
    }
    
    /**
     * `getItem` returns null and `getItemId` returns 0 for every row; rows are looked up in
     * `menus` by position instead.
     */
    private class MyAdapter extends BaseAdapter
    {
    	/**
    	 * Every holder bound so far, so `resetBackground` can clear the highlight on all of them
    	 * without re-binding. `MenuItemHolder` does not override `equals`, so recycled views add
    	 * their holder only once.
    	 */
    	private Set<MenuItemHolder> holders;
    	
        private MyAdapter() {
        	holders = new HashSet<MenuItemHolder>();
        }
        
        public int getCount() {
            return LeftMenu.menus.size();
        }
        
        public Object getItem(final int position) {
            return null;
        }
        
        public long getItemId(final int position) {
            return 0L;
        }
        
        public View getView(final int position, View convertView, final ViewGroup parent) {
            MenuItemHolder holder;
            // View-holder pattern: child views are looked up once per inflated row, kept in the
            // view's tag, and reused when the view is recycled.
            if(convertView == null) {
                convertView = LeftMenu.this.getLayoutInflater().inflate(R.layout.left_menu_item, null);
                holder = new MenuItemHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.left_menu_icon);
                holder.menuName = (TextView)convertView.findViewById(R.id.left_menu_item_name);
                holder.arrow = (ImageView)convertView.findViewById(R.id.left_menu_item_arrow);
                holder.menuContainer = convertView;
                convertView.setTag(holder);
            }
            else {
                holder = (MenuItemHolder)convertView.getTag();
            }
            holders.add(holder);
            // An empty icon name clears the icon; otherwise the drawable id is resolved from its
            // name through `BSUtils`.
            if (!TextUtils.equals(LeftMenu.menus.get(position).getIconResourceString(), "")) {
                final int resourseIdByName = BSUtils.getResourseIdByName(LeftMenu.this, "drawable", LeftMenu.menus.get(position).getIconResourceString());
                holder.icon.setBackgroundResource(resourseIdByName);
            }
            else {
                holder.icon.setBackgroundDrawable(null);
            }
            holder.menuName.setText(LeftMenu.menus.get(position).getMenuName());
            convertView.setClickable(true);
            // Each bind installs a new listener that captures this row's position.
            final int pos = position;
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View button) {
                    LeftMenu.highlightIndex = pos;
                    // Clears the highlight on every tracked row before painting the clicked row.
                    resetBackground();
                    button.setBackgroundColor(LeftMenu.this.getResources().getColor(R.color.transparentblack));
                    final MenuItem mo = LeftMenu.menus.get(pos);
                    final Main home = (Main)LeftMenu.this.getParent();
                    // `Main` swaps its content area to the activity described by the chosen
                    // `MenuItem`.
                    home.changeContent(mo);
                }
            });
            // Highlight state is recomputed on every bind, so a recycled view never keeps the
            // previous row's highlight.
            if (LeftMenu.highlightIndex == position) {
                holder.arrow.setImageResource(R.drawable.menu_item_arrow);
                convertView.setBackgroundColor(LeftMenu.this.getResources().getColor(R.color.transparentblack));
            }
            else {
                // Passing a transparent color resource blanks the arrow image.
                holder.arrow.setImageResource(R.color.transparent);
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }
        
        protected void resetBackground() {
        	Iterator<MenuItemHolder> iter = holders.iterator();
        	while(iter.hasNext()) {
        		MenuItemHolder mi = iter.next();
        		mi.arrow.setImageResource(R.color.transparent);
        		mi.menuContainer.setBackgroundColor(LeftMenu.this.getResources().getColor(R.color.transparent));
        	}
        }
    }
    
    /**
     * Cached child views of one row, stored as that row's view tag.
     */
    private static class MenuItemHolder
    {
    	private ImageView icon;
    	private TextView menuName;
    	private ImageView arrow;
    	private View menuContainer;
    }
}
