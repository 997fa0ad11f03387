/*
 * Lets the user sign in either with a typed user name and password or through a browser-based
 * OAuth step, then hands off to the widget update service and closes. Both login paths show the
 * progress dialog on the UI thread and run the network call as a ThreadPool task. They report back
 * only through the handler, which dismisses the dialog and turns each message type into a toast or
 * into starting WidgetUpdateServices. The OAuth path has two steps: a button opens a URL, and a
 * later launch whose intent carries data is passed to oauthLogin. A stored positive Lezhi user id
 * skips the form and starts the widget at once.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wellalin.lezhi.business.LoginBLL;
import com.wellalin.lezhi.exception.LezhiUnAuthorizedException;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.exception.UnAuthorizedException;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.services.NotificationServices;
import com.wellalin.lezhi.services.WidgetUpdateServices;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.NetUtils;
import com.wellalin.lezhi.utils.thread.ThreadPool;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.PrintStream;

import weibo4j.model.WeiboException;

public class LezhiWidgetLogin extends Activity {

	/**
	 * Message codes read by handleMessage; the workers pick one per outcome: 1 is custom text, 2
	 * an empty result, 3 bad credentials, 4 Weibo error text, 5 a Lezhi authorization failure, 6
	 * reset password and 7 Weibo unavailable.
	 */
	private static final int MESSAGETYPE_01 = 1;
	private static final int MESSAGETYPE_02 = 2;
	private static final int MESSAGETYPE_03 = 3;
	private static final int MESSAGETYPE_04 = 4;
	private static final int MESSAGETYPE_05 = 5;
	private static final int MESSAGETYPE_06 = 6;
	private static final int MESSAGETYPE_07 = 7;
	
	/**
	 * Success code: the handler starts WidgetUpdateServices with the LOGIN action and then
	 * finishes the activity.
	 */
	private static final int START_WIDGET = 8;
	
	private EditText edtUserNameLogin;
	private EditText edtPassWordLogin;
	private CheckBox cbRememberLogin;

	/**
	 * Replaced by a new dialog on each login attempt, so the handler and workers dismiss whichever
	 * dialog was created last.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created on the main thread, so messages posted from pool workers run on the UI thread, where
	 * toasts can be shown.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message ends the wait, whether it reports success or failure, so the dismiss
			// comes before the switch.
			progressDialog.dismiss();
			switch (msg.what) {
			case MESSAGETYPE_01:
				// A type 1 message without a String payload only dismisses the dialog and shows
				// nothing.
				if (msg.obj != null && (msg.obj instanceof String)) {					
					String errString = (String) msg.obj;
					Toast.makeText(LezhiWidgetLogin.this, errString, Toast.LENGTH_SHORT).show();
				}
				break;
			case MESSAGETYPE_02:
				Toast.makeText(LezhiWidgetLogin.this, R.string.login_error_unknown_exception, Toast.LENGTH_SHORT).show();
				break;
			case MESSAGETYPE_03:
				Toast.makeText(LezhiWidgetLogin.this, R.string.login_error_invalid_username_password, Toast.LENGTH_SHORT).show();
				break;
			case MESSAGETYPE_04:
				// Falls back to the generic unavailable text when the Weibo error carried no
				// description.
				if (msg.obj != null && (msg.obj instanceof String)) {
					String description = (String) msg.obj;
					Toast.makeText(LezhiWidgetLogin.this, description, Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(LezhiWidgetLogin.this, R.string.login_error_weibo_unavailable, Toast.LENGTH_SHORT).show();
				}
				break;
			case MESSAGETYPE_05:
				Toast.makeText(LezhiWidgetLogin.this, R.string.login_error_lezhi_exception, Toast.LENGTH_SHORT).show();
				break;
			case MESSAGETYPE_06:
				Toast.makeText(LezhiWidgetLogin.this, R.string.login_error_reset_password, Toast.LENGTH_LONG).show();
				break;
			case MESSAGETYPE_07:
				Toast.makeText(LezhiWidgetLogin.this, R.string.login_error_weibo_unavailable, Toast.LENGTH_LONG).show();
				break;
			case START_WIDGET:
				Intent intent = new Intent(LezhiWidgetLogin.this, WidgetUpdateServices.class);
				intent.putExtra(WidgetUpdateServices.EXTRA_ACTION, WidgetUpdateServices.LOGIN);
				startService(intent);
				LezhiWidgetLogin.this.finish();
				break;
			// Unknown codes are reported as an unknown error rather than ignored.
			default:
				Toast.makeText(LezhiWidgetLogin.this, R.string.login_error_unknown_exception, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		// The result stays canceled unless it is changed later, so leaving with back returns
		// RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.login);
		// The dialog built here is shown only by the stored-user shortcut at the end of onCreate;
		// the login paths build their own.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.login_dialog_title));
		progressDialog.setMessage(getString(R.string.login_dialog_message));
		progressDialog.setCancelable(true);

		cbRememberLogin = (CheckBox) findViewById(R.id.cb_remember_Login);
		cbRememberLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saves the choice on every toggle, and it is saved again when a login starts.
				UserInfo.saveRemember(LezhiWidgetLogin.this, isChecked);
			}
		});

		final Button btnLoginLogin = (Button) findViewById(R.id.btn_login_Login);
		Button btnOauthLogin = (Button) findViewById(R.id.btn_oauth_Login);
		btnOauthLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fetching the OAuth URL is a network call, so it runs off the UI thread.
				ThreadPool.getInstance().addTask(new Runnable() {

					@Override
					public void run() {
						String url = LoginBLL.Instance().tryOauthLogin();
						LezhiWidgetLogin.this.progressDialog.dismiss();
						// An empty or null URL means no request code was obtained, and the error
						// text goes through the handler.
						if (TextUtils.isEmpty(url)) {
							// 工作线程不能显示Toast，交给handler
							handler.obtainMessage(MESSAGETYPE_01, getString(R.string.login_error_oauth_get_requestcode)).sendToTarget();
						} else {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri contentUrl = Uri.parse(url);
							intent.setData(contentUrl);
							// The result is expected back as an intent whose data carries a code
							// query parameter, which onCreate passes to oauthLogin.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							LezhiWidgetLogin.this.startActivity(intent);
						}
					}
				});
			}
		});

		edtUserNameLogin = (EditText) findViewById(R.id.edt_userName_Login);
		edtPassWordLogin = (EditText) findViewById(R.id.edt_passWord_Login);
		edtPassWordLogin.setText(UserInfo.getUserName(this));
		edtPassWordLogin.setText(UserInfo.getPassword(this));

		edtUserNameLogin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		edtPassWordLogin.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edtPassWordLogin.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Pressing Done in the password field follows the same path as tapping the login button.
		edtPassWordLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					btnLoginLogin.performClick();
					return true;
				}
				return false;
			}
		});
		
		btnLoginLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressDialog = ProgressDialog.show(LezhiWidgetLogin.this, getString(R.string.login_dialog_title), getString(R.string.login_dialog_message));
				progressDialog.setCancelable(true);
				// The connection is checked on the UI thread before any task is queued, so no
				// worker runs while offline.
				if (!NetUtils.isOnline(LezhiWidgetLogin.this)) {
					progressDialog.dismiss();
					Toast.makeText(LezhiWidgetLogin.this, R.string.login_error_no_internet, Toast.LENGTH_SHORT).show();
				} else {
					// Input is read and trimmed on the UI thread and captured as finals for the
					// worker, so input of only spaces becomes empty.
					final String userName = edtUserNameLogin.getText().toString().trim();
					final String passWord = edtPassWordLogin.getText().toString().trim();
					UserInfo.saveRemember(getApplicationContext(), cbRememberLogin.isChecked());
					ThreadPool.getInstance().addTask(new Runnable() {						

						@Override
						public void run() {
							// Prepared message with type 1 as its default; catch blocks overwrite
							// only what and obj, and it is sent once at the end. After success it
							// is sent too, following START_WIDGET, as type 1 with no payload,
							// which only dismisses the dialog.
							Message msg = handler.obtainMessage(MESSAGETYPE_01);
							try {
								// Empty fields are reported as bad credentials and return early,
								// so the prepared message is never sent.
								if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(passWord)) {
									handler.sendEmptyMessage(MESSAGETYPE_03);
									return;
								}

								LoginBLL.Instance().TryLogIn(userName, passWord);
								// A null ComponentName is only logged, and the login still counts
								// as successful.
								ComponentName componentName = startService(new Intent(LezhiWidgetLogin.this, NotificationServices.class));
								if (componentName == null) {
									Log.i("Login", "Start Notification Service Failed");
								}
								
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}

								handler.sendEmptyMessage(START_WIDGET);
							} catch (NullOrEmptyException e) {
								msg.what = MESSAGETYPE_02;
							} catch (UnAuthorizedException e) {
								msg.what = MESSAGETYPE_03;
							} catch (WeiboException e) {
								// Classified by Weibo error code first, then by HTTP status: 40321
								// gives type 6, 21331 gives type 7, status 400 or 401 gives type
								// 3, and anything else gives type 4 with the error text. For
								// example, status 401 with code 0 shows the invalid-credentials
								// toast.
								int code = e.getErrorCode();
								if (code == 40321)
									msg.what = MESSAGETYPE_06;
								else if (code == 21331)
									msg.what = MESSAGETYPE_07;
								else if (e.getStatusCode() == 400 || e.getStatusCode() == 401) {
									msg.what = MESSAGETYPE_03;
								}
								else {
									msg.what = MESSAGETYPE_04;
									msg.obj = e.getError();
								}
							} catch (LezhiUnAuthorizedException e) {
								msg.what = MESSAGETYPE_05;
							} catch (Exception ex) {
								msg.what = MESSAGETYPE_01;
								FileHelper fileHelper = new FileHelper();
								fileHelper.creatSDDir("log");
								try {
									fileHelper.creatSDFile(FileHelper.getSDPATH()
											+ "log/error.txt");
									PrintStream ps = new PrintStream(
											FileHelper.getSDPATH()
													+ "log/error.txt");
									ex.printStackTrace(ps);
								} catch (IOException e) {
									e.printStackTrace();
								}
								msg.obj = ex.toString();
							}
							handler.sendMessage(msg);
						}
					});
				}			
			}
		});

		edtUserNameLogin.setText(UserInfo.getUserName(this));
		// Runs after the listener is attached, so if the box was unchecked the listener fires and
		// stores true.
		cbRememberLogin.setChecked(true);

		Uri data = getIntent().getData();
		if (data != null) { 
			// The data is cleared before use, so a later read of this intent finds no code to
			// submit again.
			getIntent().setData(null);
			oauthLogin(data);
		}

		// A positive stored id counts as already logged in: the dialog is shown, and START_WIDGET
		// dismisses it, starts the service and finishes. A null id or an id of 0 leaves the form
		// open.
		Long lezhiUserId = UserInfo.getLezhiUserId(this);
		if ((lezhiUserId != null) && lezhiUserId > 0) {
			progressDialog.show();
			handler.sendEmptyMessage(START_WIDGET);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Static helper usable from any context; its two buttons either cancel the dialog or open the
	 * system wireless settings.
	 */
	public static void AlertNetError(final Context context) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle(R.string.NoRouteToHostException);
		ab.setMessage(R.string.NoSignalException);

		ab.setNegativeButton(R.string.apn_is_wrong_exit,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		ab.setPositiveButton(R.string.apn_is_wrong_setnet,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				});
		ab.create().show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session hooks are paired across onResume and onPause.
		MobclickAgent.onResume(this);	
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		MobclickAgent.onPause(this);
	}

	/**
	 * Second OAuth step: sends the code query parameter from the returned data to
	 * LoginBLL.tryLoginLezhi, with the same offline check and error mapping as the password login.
	 */
	private void oauthLogin(final Uri data) {
		progressDialog = ProgressDialog.show(this, getString(R.string.login_dialog_title),
				getString(R.string.login_dialog_message));
		progressDialog.setCancelable(true);
		if (!NetUtils.isOnline(this)) {
			progressDialog.dismiss();
			Toast.makeText(this, R.string.login_error_no_internet, Toast.LENGTH_SHORT).show();
		} else {
			UserInfo.saveRemember(getApplicationContext(), cbRememberLogin.isChecked());
			ThreadPool.getInstance().addTask(new Runnable() {

				@Override
				public void run() {
					if (data == null) {
						Toast.makeText(LezhiWidgetLogin.this, getText(R.string.login_error_oauth_authorize), Toast.LENGTH_SHORT).show();
					} else {
						Message msg = handler.obtainMessage(MESSAGETYPE_01);
						// A URI without a code parameter yields null, which is passed to
						// tryLoginLezhi unchanged.
						String code = data.getQueryParameter("code");						
						try {
							LoginBLL.Instance().tryLoginLezhi(code);

							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}

							handler.sendEmptyMessage(START_WIDGET);
							// Returns here, so unlike the password path no extra type 1 message
							// follows START_WIDGET.
							return;
						} catch (NullOrEmptyException e) {
							msg.what = MESSAGETYPE_02;
						} catch (UnAuthorizedException e) {
							msg.what = MESSAGETYPE_03;
						} catch (WeiboException e) {
							Log.e("Login", "WeiboException", e);
							// Same classification as the password path, and the exception is also
							// logged.
							int code2 = e.getErrorCode();
							if (code2 == 40321 || code2 == 40321)
								msg.what = MESSAGETYPE_06;
							else if (code2 == 21331)
								msg.what = MESSAGETYPE_07;
							else if (e.getStatusCode() == 400 || e.getStatusCode() == 401) {
								msg.what = MESSAGETYPE_03;
							}
							else {
								msg.what = MESSAGETYPE_04;
								msg.obj = e.getError();						
							}
						} catch (LezhiUnAuthorizedException e) {
							msg.what = MESSAGETYPE_05;
						} catch (Exception ex) {
							// Nothing is written to the SD log here; the toast text is getMessage,
							// and if that is null nothing is shown.
							msg.what = MESSAGETYPE_01;
							msg.obj = ex.getMessage();
						}
						handler.sendMessage(msg);
					}
				}
			});
		}
	}	
}
