/*
 * Shows the account name and a four-item settings list: clear cache, log in or log out,
 * preferences, and feedback. The list order fixes the positions the click handler switches on, and
 * item 1's label depends on whether a Weibo user name is stored, so the adapter is rebuilt
 * whenever that name changes. Logging in goes through the Login screen and onActivityResult.
 * Logging out asks for confirmation, wipes stored user data on a pool thread, then posts the UI
 * reset to the main thread through the static handler.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrilin.BShare;
import com.wellalin.lezhi.bean.Menu;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.db.DatabaseHelper;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.services.NotificationServices;
import com.wellalin.lezhi.services.WidgetUpdateServices;
import com.wellalin.lezhi.utils.DBHelper;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.thread.ThreadPool;
import com.umeng.fb.UMFeedbackService;

public class Settings extends Activity {

	private ListView list;
	private ArrayAdapter<String> adapter;
	private CleanCache task;
	private TextView accountName;
	private String name;
	private View leftMenu;
	private ProgressDialog pd;

	/**
	 * Bound to the main looper so code running on ThreadPool threads can post UI changes back to
	 * the main thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Positions here must match the cases in the click handler: 0 clear cache, 1 login or logout,
	 * 2 settings, 3 feedback. A null or empty name gives the login label.
	 */
	private String[] getItemList() {
		return new String[] { getString(R.string.settings_clear_cache),
				TextUtils.isEmpty(name) ? getString(R.string.settings_login)
						: getString(R.string.settings_logout),
				getString(R.string.settings_setting),
				getString(R.string.settings_feedback) };
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.settings);
		super.onCreate(savedInstanceState);

		accountName = (TextView) findViewById(R.id.text_username);
		name = UserInfo.getWeiboUserName(Settings.this);
		if (!TextUtils.isEmpty(name)) {
			accountName.setText(name);
		}

		adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item,
				R.id.simple_item_text, getItemList());

		list = (ListView) findViewById(R.id.setting_list);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				switch (pos) {
				case 0:
					// pd is built further down in onCreate, but clicks only arrive after onCreate
					// returns, so it is set by then; the task is kept in a field so the dialog's
					// cancel listener can reach it.
					task = new CleanCache(Settings.this, pd);
					task.execute();
					break;
				case 1:
					if (TextUtils.isEmpty(name)) {
						Intent i = new Intent(getApplicationContext(),
								Login.class);
						// Request code 1 is matched in onActivityResult to refresh the name after
						// login.
						Settings.this.startActivityForResult(i, 1);
					} else {
						logout();
					}

					break;

				case 2:
					// 操作页面
					Intent it = new Intent(getApplicationContext(),
							SettingsActivity.class);
					startActivity(it);
					break;

				case 3:
					
					// 反馈页面
					UMFeedbackService.openUmengFeedbackSDK(Settings.this);
					break;
				}
			}
		});

		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setMessage(getString(R.string.settings_working_message));
		pd.setCancelable(true);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (task != null && !task.isCancelled()) {
					// cancel(false) marks the task cancelled without interrupting a background
					// step that is already running.
					task.cancel(false);
				}
			}
		});

		leftMenu = findViewById(R.id.ibtn_return_home);
		leftMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();
			}

		});

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the screen, and the event still goes on to the default handling.
			finish();
		}

		return super.onKeyDown(keyCode, event);

	}

	private void logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dlg_title);
		builder.setMessage(R.string.dlg_message);
		builder.setPositiveButton(R.string.dlg_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 注销通知
						stopService(new Intent(getApplicationContext(),
								NotificationServices.class));
						// This dialog cannot be cancelled, so the screen stays blocked until the
						// worker dismisses it.
						final ProgressDialog progress = ProgressDialog.show(
								Settings.this,
								getString(R.string.navigation_dialog_title),
								getString(R.string.navigation_dialog_message));
						progress.setCancelable(false);
						ThreadPool.getInstance().addTask(new Runnable() {
							@Override
							public void run() {
								// Stored user info and the article cache are cleared before the
								// in-memory token and ids are nulled.
								UserInfo.removeAll(getApplicationContext());
								ArticleCache.removeAll(getApplicationContext());

								LezhiApplication app = ((LezhiApplication) getApplication());
								// 并且置空
								app.setAccessToken(null);
								app.setWeiboUID(null);
								ArticleCache.clearCache();
								app.setLezhiUserId(null);
								// Any exception in the database and file steps is only logged; the
								// widget update, share credential removal and dismissal below
								// still run.
								try {
									DBHelper helper = new DBHelper(
											getApplicationContext());

									// Auto-close is turned off so the helper stays open across the
									// three deletes until the explicit close.
									helper.setAutoClose(false);
									helper.open();
									helper.deleteLikeAll();
									helper.deleteReadInfoAll();
									helper.deleteAllFriends();
									helper.close();
									DatabaseHelper dbhelper = new DatabaseHelper(
											app);
									// Runs DatabaseHelper's upgrade step from version 22 to 23 on
									// the writable database as part of logout.
									dbhelper.onUpgrade(
											dbhelper.getWritableDatabase(), 22,
											23);
									FileHelper.deletDir("jianghu");
				

								} catch (Exception e) {
									Log.e("log out", e.toString());
								}

								// 更新widget
								Intent startService = new Intent(
										getApplicationContext(),
										WidgetUpdateServices.class);
								startService.putExtra(
										WidgetUpdateServices.EXTRA_ACTION,
										WidgetUpdateServices.LOGOUT);
								startService(startService);

								// 并且清除bshare授权contacts
								BShare.instance(Settings.this.getApplication())
										.removeAllCredential(
												Settings.this.getApplication());
								progress.dismiss();
								// UI state is changed only inside this posted runnable, on the
								// main thread: name is cleared so getItemList yields the login
								// label, and a new adapter is built because the old one holds the
								// old label array.
								handler.post(new Runnable() {
									@Override
									public void run() {
										Settings.this.name = null;
										accountName.setText(null);
										adapter = new ArrayAdapter<String>(
												Settings.this,
												R.layout.simple_list_item,
												R.id.simple_item_text,
												getItemList());
										list.setAdapter(adapter);
										Menu.getInstance().resetMainMenu();
									}
								});
							}
						});
					}
				});
		builder.setNegativeButton(R.string.dlg_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Request code 1 comes from the Login screen; the name is reread whatever the result code, and
	 * the list is rebuilt only when a name is now stored, otherwise the screen is left as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			name = UserInfo.getWeiboUserName(getApplicationContext());
			if (!TextUtils.isEmpty(name)) {
				accountName.setText(name);
				adapter = new ArrayAdapter<String>(this,
						R.layout.simple_list_item, R.id.simple_item_text,
						getItemList());
				list.setAdapter(adapter);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
