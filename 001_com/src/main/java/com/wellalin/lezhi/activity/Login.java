/*
 * Signs the user in, either with a typed user name and password or with an OAuth code taken from
 * the Uri that started the activity. Network work runs as tasks on ThreadPool. Each task reports
 * back through the shared handler: it either posts a navigation Runnable or sends a MESSAGETYPE
 * code that becomes a toast. On success, an embedded instance hands control back to its Main
 * parent, and a standalone instance finishes with RESULT_OK. Cancel paths finish with
 * RESULT_CANCELED. The OAuth button only opens the authorization URL from tryOauthLogin; the code
 * exchange happens later, when onCreate sees a data Uri and calls oauthLogin.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellalin.lezhi.business.Initializer;
import com.wellalin.lezhi.business.LoginBLL;
import com.wellalin.lezhi.exception.LezhiUnAuthorizedException;
import com.wellalin.lezhi.exception.NullOrEmptyException;
import com.wellalin.lezhi.exception.UnAuthorizedException;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.services.NotificationServices;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;
import com.wellalin.lezhi.utils.NetUtils;
import com.wellalin.lezhi.utils.thread.ThreadPool;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.PrintStream;

public class Login extends Activity {
	private static final String TAG = "Login";
	private ViewGroup viewGroup;
	private View leftMenu;
	/**
	 * A single dialog field shared by every login attempt: each click replaces it, and worker
	 * tasks and the handler act on whichever instance is current when they run.
	 */
	private ProgressDialog progressDialog;
	private EditText edtUserNameLogin;
	private EditText edtPassWordLogin;
	/**
	 * True when the activity runs inside a parent, which the code casts to Main. It chooses
	 * between calling back into Main and finishing with a result code.
	 */
	private boolean isEmbbed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.login, null);
		setContentView(viewGroup);

		// Set before any listener is attached, because every navigation branch below reads it.
		isEmbbed = this.getParent() == null ? false : true;

		leftMenu = findViewById(R.id.ibtn_return_home);

		// Only the standalone screen swaps in the back icon; an embedded one keeps the layout's
		// image.
		if (!isEmbbed) {
			((ImageView) leftMenu).setImageResource(R.drawable.fanhui);
		}

		leftMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard using the window token of whichever field has focus, falling
				// back to the password field.
				imm.hideSoftInputFromWindow(edtUserNameLogin.isFocused() ? edtUserNameLogin.getWindowToken() : edtPassWordLogin.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				if (isEmbbed) {
					((Main) Login.this.getParent()).clickLeftMenu();
				} else {
					Login.this.setResult(Activity.RESULT_CANCELED);
					Login.this.finish();
				}
			}
		});

		final Button btnLoginLogin = (Button) findViewById(R.id.btn_login_Login);
		Button btnOauthLogin = (Button) findViewById(R.id.btn_oauth_Login);
		btnOauthLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog = ProgressDialog.show(Login.this, getString(R.string.login_dialog_title), getString(R.string.login_dialog_message));
				progressDialog.setCancelable(true);
				ThreadPool.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						// Runs on a pool thread; a null or empty result counts as failure and only
						// shows a toast.
						String token = LoginBLL.Instance().tryOauthLogin();
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (TextUtils.isEmpty(token)) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Login.this, getText(R.string.login_error_oauth_get_requestcode), Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							// The returned string is opened with a VIEW intent so the system picks
							// an app to show it; this activity then finishes and anim applies the
							// slide transition.
							Uri uri = Uri.parse(token);
							intent.setData(uri);
							// 清除历史的activity
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							Login.this.finish();

							anim();
						}
					}
				});
			}
		});

		edtUserNameLogin = (EditText) findViewById(R.id.edt_userName_Login);
		edtPassWordLogin = (EditText) findViewById(R.id.edt_passWord_Login);
		edtUserNameLogin.requestFocus();
		edtUserNameLogin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		edtPassWordLogin.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edtPassWordLogin.setTransformationMethod(PasswordTransformationMethod.getInstance());
		edtPassWordLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done on the password keyboard behaves exactly like tapping the login button, so
				// both share one validation and threading path.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					btnLoginLogin.performClick();
					handled = true;
				}
				return handled;
			}
		});

		btnLoginLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog = ProgressDialog.show(Login.this, getString(R.string.login_dialog_title), getString(R.string.login_dialog_message));
				progressDialog.setCancelable(true);
				// Connectivity is checked on the UI thread before any task is queued; when
				// offline, the dialog is hidden and no request is made.
				if (!NetUtils.isOnline(Login.this)) {
					progressDialog.hide();
					Toast.makeText(Login.this, R.string.login_error_no_internet, Toast.LENGTH_SHORT).show();
				} else {
					// Both values are trimmed and captured as finals for the task, so input made
					// up only of spaces fails the emptiness check below.
					final String userName = edtUserNameLogin.getText().toString().trim();
					final String passWord = edtPassWordLogin.getText().toString().trim();

					// The remember flag is stored before the outcome is known, so it stays set
					// even if the login fails.
					UserInfo.saveRemember(getApplicationContext(), true);
					
					ThreadPool.getInstance().addTask(new Runnable() {
						@Override
						public void run() {
							// msg starts as MESSAGETYPE_01 and each catch overwrites what, and
							// sometimes obj; the success and empty-input branches return early and
							// never send it.
							Message msg = handler.obtainMessage(MESSAGETYPE_01);
							try {
								if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(passWord)) {
									// Failure is reported only by exceptions, so reaching the next
									// line means the credentials were accepted.
									LoginBLL.Instance().TryLogIn(userName, passWord);

									// A null ComponentName is only logged; the login still counts
									// as successful.
									ComponentName cn = startService(new Intent(Login.this, NotificationServices.class));
									if (cn == null) {
										Log.i(TAG, "Start Notification Service Failed");
									}

									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}

									getIntent().getBooleanExtra("gotoMyRec", false);
									// Offline like and read data are set up on the worker thread
									// before navigation is posted, so both finish before the
									// screen closes.
									Initializer init = new Initializer(LezhiApplication.getContext());
									init.initOfflineLike();
									init.initOfflineRead();

									// Keyboard and navigation calls must run on the main thread,
									// hence the post.
									handler.post(new Runnable() {
										@Override
										public void run() {
											InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(edtUserNameLogin.isFocused() ? edtUserNameLogin.getWindowToken() : edtPassWordLogin.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
											if (isEmbbed) {
												((Main) Login.this.getParent()).returnLastMenu();
											} else {
												Login.this.setResult(Activity.RESULT_OK);
												Login.this.finish();
											}
										}
									});

									return;
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											progressDialog.hide();
											Toast.makeText(Login.this, R.string.login_error_invalid_username_password, Toast.LENGTH_SHORT).show();
										}
									});
									return;
								}
							} catch (NullOrEmptyException e) {
								msg.what = MESSAGETYPE_02;
							} catch (UnAuthorizedException e) {
								msg.what = MESSAGETYPE_03;
							} catch (weibo4j.model.WeiboException we) {
								int errorCode = we.getErrorCode();

								if (errorCode == 40321) {
									msg.what = MESSAGETYPE_06;
								} else if (errorCode == 21331) {
									msg.what = MESSAGETYPE_07;
								} else if (we.getStatusCode() == 400 || we.getStatusCode() == 401) {
									msg.what = MESSAGETYPE_03;
								} else {
									msg.what = MESSAGETYPE_04;
									msg.obj = we.getError();
								}
							} catch (LezhiUnAuthorizedException ue) {
								msg.what = MESSAGETYPE_05;
							} catch (Exception e) {
								msg.what = MESSAGETYPE_01;

								FileHelper fh = new FileHelper();
								fh.creatSDDir("log");
								try {
									fh.creatSDFile(FileHelper.getSDPATH() + "log/error.txt");
									PrintStream ps = new PrintStream(FileHelper.getSDPATH() + "log/error.txt");
									e.printStackTrace(ps);
								} catch (IOException e1) {
									Log.e(TAG, "IOException", e1);
								}

								msg.obj = e.toString();
							}

							handler.sendMessage(msg);
						}
					});
				}
			}
		});

		// Prefills the last saved user name.
		edtUserNameLogin.setText(UserInfo.getUserName(Login.this));

		// 处理OAuth回调
		Uri uri = getIntent().getData();
		if (uri != null) {
			// Clears the data before handling it, so later reads of getIntent() see no Uri.
			getIntent().setData(null);
			oauthLogin(uri);
		}
	}

	@Override
	public void onBackPressed() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtUserNameLogin.isFocused() ? edtUserNameLogin.getWindowToken() : edtPassWordLogin.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (isEmbbed) {
			((Main) Login.this.getParent()).returnLastMenu();
		} else {
			Login.this.setResult(RESULT_CANCELED);
			Login.this.finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Embedded, the back key opens the left menu through Main and is consumed, so
		// onBackPressed does not navigate a second time.
		if (isEmbbed && keyCode == KeyEvent.KEYCODE_BACK) {
			((Main) getParent()).clickLeftMenu();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static, so any caller can use it with its own context, which must be able to show a dialog.
	 * The negative button just closes the dialog; the positive one opens the wireless settings
	 * screen through that context.
	 */
	static public void AlertNetError(final Context context) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle(R.string.NoRouteToHostException);
		ab.setMessage(R.string.NoSignalException);
		ab.setNegativeButton(R.string.apn_is_wrong_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

			}
		});
		ab.setPositiveButton(R.string.apn_is_wrong_setnet, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent mIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				context.startActivity(mIntent);
			}
		});

		ab.create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics agent can track this screen's sessions.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// progressDialog is null until a login attempt starts, so the catch covers a screen closed
		// before any dialog existed.
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Reads the code query parameter from the callback Uri and exchanges it through tryLoginLezhi.
	 * A missing parameter yields null, which is passed on unchanged. Failures map to the same
	 * MESSAGETYPE codes as the password login.
	 */
	private void oauthLogin(final Uri uri) {
		progressDialog = ProgressDialog.show(Login.this, getString(R.string.login_dialog_title), getString(R.string.login_dialog_message));
		progressDialog.setCancelable(true);

		if (!NetUtils.isOnline(Login.this)) {
			progressDialog.hide();
			Toast.makeText(Login.this, R.string.login_error_no_internet, Toast.LENGTH_SHORT).show();
		} else {
			UserInfo.saveRemember(getApplicationContext(), true);
			
			ThreadPool.getInstance().addTask(new Runnable() {
				@Override
				public void run() {
					if (uri == null) {
						Toast.makeText(Login.this, getText(R.string.login_error_oauth_authorize), Toast.LENGTH_SHORT).show();
					} else {
						Message msg = handler.obtainMessage(MESSAGETYPE_01);
						String oauthCode = uri.getQueryParameter("code");

						try {
							LoginBLL.Instance().tryLoginLezhi(oauthCode);

							synchronized (Login.class) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}

							handler.post(new Runnable() {
								@Override
								public void run() {
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(edtUserNameLogin.isFocused() ? edtUserNameLogin.getWindowToken() : edtPassWordLogin.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									if (isEmbbed) {
										((Main) Login.this.getParent()).returnLastMenu();
									} else {
										Login.this.setResult(Activity.RESULT_OK);
										Login.this.finish();
									}
								}
							});

							return;
						} catch (NullOrEmptyException e) {
							msg.what = MESSAGETYPE_02;
						} catch (UnAuthorizedException e) {
							msg.what = MESSAGETYPE_03;
						} catch (weibo4j.model.WeiboException we) {
							Log.e(TAG, "WeiboException", we);

							int errorCode = we.getErrorCode();

							if (errorCode == 40321) {
								msg.what = MESSAGETYPE_06;
							} else if (errorCode == 21331) {
								msg.what = MESSAGETYPE_07;
							} else if (we.getStatusCode() == 400 || we.getStatusCode() == 401) {
								msg.what = MESSAGETYPE_03;
							} else {
								msg.what = MESSAGETYPE_04;
								msg.obj = we.getError();
							}

						} catch (LezhiUnAuthorizedException ue) {
							msg.what = MESSAGETYPE_05;
						} catch (Exception e) {
							msg.what = MESSAGETYPE_01;
							// getMessage may be null; the handler then falls back to the literal
							// MESSAGETYPE_01 text.
							msg.obj = e.getMessage();
						}

						handler.sendMessage(msg);
					}
				}
			});
		}
	}

	/**
	 * Overrides the transition of the startActivity or finish call just made, so it must run right
	 * after them.
	 */
	private void anim() {
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * msg.what codes: 01 carries exception text, 02 an empty value, 03 bad credentials, 04 remote
	 * error text, 05 a LezhiUnAuthorizedException, and 06 and 07 one specific remote error code
	 * each.
	 */
	private final static int MESSAGETYPE_01 = 1;
	private final static int MESSAGETYPE_02 = 2;
	private final static int MESSAGETYPE_03 = 3;
	private final static int MESSAGETYPE_04 = 4;
	private final static int MESSAGETYPE_05 = 5;
	private final static int MESSAGETYPE_06 = 6;
	private final static int MESSAGETYPE_07 = 7;

	/**
	 * A field initializer with no Looper argument binds to the thread that builds the activity,
	 * which is the main thread; every result therefore hides the dialog and shows its toast on the
	 * UI thread.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing()) {
				progressDialog.hide();
			}
			switch (msg.what) {
				case MESSAGETYPE_01:
					// instanceof is already false for null; anything that isn't a String falls
					// back to the literal text.
					if (msg.obj != null && msg.obj instanceof String) {
						String strMsg = (String) msg.obj;
						Toast.makeText(Login.this, strMsg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(Login.this, "MESSAGETYPE_01", Toast.LENGTH_SHORT).show();
					}
					break;
				case MESSAGETYPE_02:
					Toast.makeText(Login.this, R.string.login_error_unknown_exception, Toast.LENGTH_SHORT).show();
					break;
				case MESSAGETYPE_03: {
					Toast.makeText(Login.this, R.string.login_error_invalid_username_password, Toast.LENGTH_SHORT).show();
					break;
				}
				case MESSAGETYPE_04:{
					// Without error text from the exception, the generic service-unavailable
					// string is shown.
					if (msg.obj != null && msg.obj instanceof String) {
						String strMsg = (String) msg.obj;
						Toast.makeText(Login.this, strMsg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(Login.this, R.string.login_error_weibo_unavailable, Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case MESSAGETYPE_05:
					Toast.makeText(Login.this, R.string.login_error_lezhi_exception, Toast.LENGTH_SHORT).show();
					break;
				case MESSAGETYPE_06:
					Toast.makeText(Login.this, R.string.login_error_reset_password, Toast.LENGTH_LONG).show();
					break;
				case MESSAGETYPE_07:
					Toast.makeText(Login.this, R.string.login_error_weibo_unavailable, Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(Login.this, R.string.login_error_unknown_exception, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
}
