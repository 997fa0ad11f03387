/*
 * Serves as a login screen that completes app widget setup. It offers a user name and password
 * login and a browser-based OAuth login. Login attempts run on `ThreadPool`, and each outcome is
 * sent to `handler` as a `MESSAGETYPE_*` code that it turns into a toast. On success, or when a
 * user id is already stored at startup, it returns `RESULT_OK` with the widget id from the launch
 * extras and finishes. The OAuth button fetches an authorization URL and opens it. When the
 * activity is created with intent data, that data's `code` parameter drives `oauthLogin`. All
 * three flows share one `progressDialog` field.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.NetUtils;
import com.wellalin.lezhi.utils.thread.ThreadPool;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.PrintStream;

import weibo4j.model.WeiboException;

public class LezhiWidgetInit extends Activity
{
	private EditText edtUserNameLogin;
	private EditText edtPassWordLogin;
	private CheckBox cbRememberLogin;
	/**
	 * Result codes for `handler`: 01 is a generic result with optional text, 02 a
	 * `NullOrEmptyException`, and 03 an invalid user name or password. 04 is a `WeiboException`
	 * carrying its own text, 05 a `LezhiUnAuthorizedException`, and 06 and 07 are two specific
	 * `WeiboException` error codes.
	 */
	private static final int MESSAGETYPE_01 = 1;
	private static final int MESSAGETYPE_02 = 2;
	private static final int MESSAGETYPE_03 = 3;
	private static final int MESSAGETYPE_04 = 4;
	private static final int MESSAGETYPE_05 = 5;
	private static final int MESSAGETYPE_06 = 6;
	private static final int MESSAGETYPE_07 = 7;
	/**
	 * Asks `handler` to finish widget setup for a user who is already logged in.
	 */
	private static final int START_WIDGET = 8;
	/**
	 * Each flow replaces this with a new dialog; `handler` and the success paths dismiss it.
	 */
	private ProgressDialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		
		setContentView(R.layout.login);
		
		cbRememberLogin = (CheckBox) findViewById(R.id.cb_remember_Login);
		// The remember flag is saved right away on every toggle, not only at login.
		cbRememberLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				UserInfo.saveRemember(LezhiWidgetInit.this, isChecked);
			}
		});
		final Button btnLoginLogin = (Button) findViewById(R.id.btn_login_Login);
		Button btnOauthLogin = (Button) findViewById(R.id.btn_oauth_Login);
		btnOauthLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressDialog = ProgressDialog.show(LezhiWidgetInit.this, 
						getString(R.string.login_dialog_title),
						getString(R.string.login_dialog_message));
				progressDialog.setCancelable(true);
				ThreadPool.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						// An empty or null URL means no authorization URL was obtained.
						String url=LoginBLL.Instance().tryOauthLogin();
						progressDialog.dismiss();
						if (TextUtils.isEmpty(url)) {
							// 工作线程不能显示Toast，交给handler
							handler.obtainMessage(MESSAGETYPE_01, getString(R.string.login_error_oauth_get_requestcode)).sendToTarget();
						} else {
							Intent openUrlIntent = new Intent();
					        openUrlIntent.setAction(Intent.ACTION_VIEW);
					        Uri contentUrl = Uri.parse(url);
					        openUrlIntent.setData(contentUrl);
					        openUrlIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        startActivity(openUrlIntent);
						}
					}
				});
			}
		});
		this.edtUserNameLogin = (EditText) findViewById(R.id.edt_userName_Login);
		this.edtPassWordLogin = (EditText) findViewById(R.id.edt_passWord_Login);
		// Done on the password field is routed to a click on the login button.
		edtUserNameLogin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		edtPassWordLogin.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edtPassWordLogin.setTransformationMethod(PasswordTransformationMethod.getInstance());
		edtPassWordLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					btnLoginLogin.performClick();
					handled = true;
				}
				return handled;
			}
		});
		btnLoginLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
				progressDialog = ProgressDialog.show(LezhiWidgetInit.this, getString(R.string.login_dialog_title), 
						getString(R.string.login_dialog_message));
				progressDialog.setCancelable(true);
				// The connectivity check runs on the main thread before any background work is
				// queued.
				if(NetUtils.isOnline(LezhiWidgetInit.this) == false)
				{
					
					progressDialog.dismiss();
					Toast.makeText(LezhiWidgetInit.this, R.string.login_error_no_internet, Toast.LENGTH_SHORT).show();
					return;
				}
				// Input is trimmed, so a field holding only spaces counts as empty below.
				final String userName = edtUserNameLogin.getText().toString().trim();
				final String passWord = edtPassWordLogin.getText().toString().trim();
				UserInfo.saveRemember(getApplicationContext(), cbRememberLogin.isChecked());
				ThreadPool.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						// Starts as `MESSAGETYPE_01` with no text; each catch block rewrites
						// `what`, and some set `obj`.
						Message msg = handler.obtainMessage(MESSAGETYPE_01);
						try
						{
							// Empty input is reported as an invalid user name or password without
							// contacting the server.
							if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(passWord))
							{
								handler.sendEmptyMessage(MESSAGETYPE_03);
								return;
							}
							else
							{
								// Failure arrives as one of the exceptions caught below; returning
								// normally means the login succeeded.
								LoginBLL.Instance().TryLogIn(userName, passWord);
								// `startService` returns null when no matching service is found;
								// that case is only logged.
								ComponentName cn = startService(new Intent(LezhiWidgetInit.this, NotificationServices.class));
								if (null == cn)
								{
									Log.i("Login", "Start Notification Service Failed");
								}
								if (progressDialog.isShowing())
								{
									progressDialog.dismiss();
								}
								
								// On success with launch extras, the widget id goes back in the
								// result and the activity finishes. Without extras, execution
								// falls through to `sendMessage` below with the preset
								// `MESSAGETYPE_01` and no text.
								Bundle extras = getIntent().getExtras();
									if (extras != null) {
									      // A missing id comes back as `INVALID_APPWIDGET_ID`.
									      int mAppWidgetId = extras.getInt(
									          AppWidgetManager.EXTRA_APPWIDGET_ID, 
									          AppWidgetManager.INVALID_APPWIDGET_ID);
									      Intent resultValue = new Intent();
									      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
									      setResult(RESULT_OK, resultValue);
									      finish();
									      return;
									    }
							}
			
						}catch (NullOrEmptyException e) 
						{
							msg.what = MESSAGETYPE_02;
						}catch(UnAuthorizedException e)
						{
							msg.what = MESSAGETYPE_03;
						}catch(WeiboException e)
						{
							// Error code 40321 maps to 06, which shows the reset-password text,
							// and 21331 maps to 07. Otherwise HTTP status 400 or 401 maps to 03,
							// and anything else to 04 with `e.getError()` as text. For example, a
							// status of 500 with neither error code gives 04.
							final int code = e.getErrorCode();
			
							if (code == 40321)
							{
								msg.what = MESSAGETYPE_06;
							}
							else if (code == 21331)
							{
								msg.what = MESSAGETYPE_07;
							}
							else if (e.getStatusCode() == 400 || e.getStatusCode() == 401)
							{
								msg.what = MESSAGETYPE_03;
							}
							else 
							{
								msg.what = MESSAGETYPE_04;
								msg.obj = e.getError();
							}
							
						}catch(LezhiUnAuthorizedException e)
						{
							msg.what = MESSAGETYPE_05;
						}catch(Exception e){
							// Any other exception writes its stack trace to `log/error.txt` under
							// the SD path and shows `e.toString()`. An `IOException` while
							// creating that file is only printed.
							msg.what = MESSAGETYPE_01;
							FileHelper fileHelper = new FileHelper();
			                fileHelper.creatSDDir("log");
			                PrintStream ps = null;
			                try 
			                {
			                        fileHelper.creatSDFile(FileHelper.getSDPATH()+"log/error.txt");
			                        ps = new PrintStream(FileHelper.getSDPATH()+"log/error.txt");
			                        e.printStackTrace(ps);
			                } catch (IOException e1)
			                {
			                        e1.printStackTrace();
			                }
							msg.obj = e.toString();
						}
						handler.sendMessage(msg);
					}
				});
			}
		});
		//得到历史登录名
		edtUserNameLogin.setText(UserInfo.getUserName(this));
		// With the listener already attached, this also saves remember as true whenever the box
		// was unchecked.
		cbRememberLogin.setChecked(true);
		
		
		// The data is cleared on the activity's intent before the code is used, so later reads of
		// `getIntent().getData()` return null.
		Uri data = getIntent().getData();
		if (data != null) {
			getIntent().setData(null);
			oauthLogin(data);
		} 
		
		Long jianghuUserId = UserInfo.getLezhiUserId(this);   
		// `START_WIDGET` is queued on `handler` and handled after `onCreate` returns.
		if (jianghuUserId != null && jianghuUserId > 0) {
			handler.sendEmptyMessage(START_WIDGET);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Offers two choices: the negative button cancels the dialog, and the positive button opens
	 * the system wireless settings screen.
	 */
	public static void AlertNetError(final Context context)
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle(R.string.NoRouteToHostException);
		ab.setMessage(R.string.NoSignalException);
		ab.setNegativeButton(R.string.apn_is_wrong_exit, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
		ab.setPositiveButton(R.string.apn_is_wrong_setnet, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                context.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
            }
        });
		ab.create().show();
	}
	
	protected void onResume()
	{
		super.onResume();
		// `MobclickAgent.onResume` here is paired with `onPause` below for each visible period.
		MobclickAgent.onResume(this);
	}
	
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Created with the no-argument constructor during activity construction, so messages from pool
	 * threads are handled on the activity's thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Every result message closes the progress dialog before showing its outcome; START_WIDGET from
			// onCreate comes before any dialog exists.
			if (progressDialog != null)
				progressDialog.dismiss();
			switch(message.what)
			{
			case MESSAGETYPE_01:
			{
				// Shows the message text when `obj` is a string; otherwise shows the literal code
				// name.
				if (message.obj == null || !(message.obj instanceof String))
				{
					Toast.makeText(LezhiWidgetInit.this, "MESSAGETYPE_01", Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(LezhiWidgetInit.this, (String)message.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			case MESSAGETYPE_02:
			{	
				Toast.makeText(LezhiWidgetInit.this, R.string.login_error_unknown_exception, Toast.LENGTH_SHORT).show();
				break;
			}
			case MESSAGETYPE_03:
			{
				Toast.makeText(LezhiWidgetInit.this, R.string.login_error_invalid_username_password, Toast.LENGTH_SHORT).show();
				break;
			}
			case MESSAGETYPE_04:
			{
				// Shows the server's error text when present, otherwise the generic unavailable
				// text.
				if (message.obj != null && message.obj instanceof String)
				{
					final String description = (String) message.obj;
					Toast.makeText(LezhiWidgetInit.this, description, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(LezhiWidgetInit.this, R.string.login_error_weibo_unavailable, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case MESSAGETYPE_05:
			{
				Toast.makeText(LezhiWidgetInit.this, R.string.login_error_lezhi_exception, Toast.LENGTH_SHORT).show();
				break;
			}
			case MESSAGETYPE_06:
			{
				Toast.makeText(LezhiWidgetInit.this, R.string.login_error_reset_password, Toast.LENGTH_LONG).show();
				break;
			}
			case MESSAGETYPE_07:
			{
				Toast.makeText(LezhiWidgetInit.this, R.string.login_error_weibo_unavailable, Toast.LENGTH_LONG).show();
				break;
			}
			case START_WIDGET:
				// Same completion as a successful login; without launch extras nothing happens.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
				      int mAppWidgetId = extras.getInt(
				          AppWidgetManager.EXTRA_APPWIDGET_ID, 
				          AppWidgetManager.INVALID_APPWIDGET_ID);
				      Intent resultValue = new Intent();
				      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				      setResult(RESULT_OK, resultValue);
				      finish();
				    }
				break;
			// Any code not listed above falls back to the unknown-error text.
			default:
				Toast.makeText(LezhiWidgetInit.this, R.string.login_error_unknown_exception, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Finishes an OAuth login using the `code` query parameter from the redirect data. It follows
	 * the same offline check and error mapping as the password login. The generic exception case
	 * sends `e.getMessage()` and writes no log file.
	 */
	private void oauthLogin(final Uri data) {
		progressDialog = ProgressDialog.show(LezhiWidgetInit.this, 
				getString(R.string.login_dialog_title),
				getString(R.string.login_dialog_message));
		progressDialog.setCancelable(true);
		if(NetUtils.isOnline(LezhiWidgetInit.this) == false)
		{
			progressDialog.dismiss();
			Toast.makeText(LezhiWidgetInit.this, R.string.login_error_no_internet, Toast.LENGTH_SHORT).show();
			return;
		}
		UserInfo.saveRemember(getApplicationContext(), cbRememberLogin.isChecked());
		ThreadPool.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				if (data == null) {
					Toast.makeText(LezhiWidgetInit.this, getText(R.string.login_error_oauth_authorize), Toast.LENGTH_SHORT).show();
				} else {
					Message msg = handler.obtainMessage(MESSAGETYPE_01);
					// `getQueryParameter` returns null when `code` is absent, and that null is
					// passed to `tryLoginLezhi` unchanged.
					final String code = data.getQueryParameter("code");
					try
					{
						LoginBLL.Instance().tryLoginLezhi(code);
						progressDialog.dismiss();
        				Bundle extras = getIntent().getExtras();
						if (extras != null) {
						      int mAppWidgetId = extras.getInt(
						          AppWidgetManager.EXTRA_APPWIDGET_ID, 
						          AppWidgetManager.INVALID_APPWIDGET_ID);
						      Intent resultValue = new Intent();
						      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
						      setResult(RESULT_OK, resultValue);
						      finish();
						    }
        				// Returns after a success whether or not extras were present, so a success
        				// never sends a message to `handler`.
        				return;
					}
					catch (NullOrEmptyException e) 
					{
						msg.what = MESSAGETYPE_02;
					}catch(UnAuthorizedException e)
					{
						msg.what = MESSAGETYPE_03;
					}catch(WeiboException e)
					{
						Log.e("Login", "WeiboException", e);
						final int errorCode = e.getErrorCode();
						if (errorCode == 40321)
						{
							msg.what = MESSAGETYPE_06;
						}
						else if (errorCode == 21331)
						{
							msg.what = MESSAGETYPE_07;
						}
						else if (e.getStatusCode() == 400 || e.getStatusCode() == 401)
						{
							msg.what = MESSAGETYPE_03;
						}
						else 
						{
							msg.what = MESSAGETYPE_04;
							msg.obj = e.getError();
						}
					}catch(LezhiUnAuthorizedException e)
					{
						msg.what = MESSAGETYPE_05;
					} catch (Exception e) {
						msg.what = MESSAGETYPE_01;
						msg.obj = e.getMessage();
					}
					handler.sendMessage(msg);
				}
			}
		});
	}
}
