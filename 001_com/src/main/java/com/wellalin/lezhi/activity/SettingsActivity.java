/*
 * A preference screen backed by the shared preferences file named "lezhi", shown inside a custom
 * layout with a back button. Its notification checkbox starts or stops NotificationServices as it
 * is toggled, and Back finishes the screen.
 */
package com.wellalin.lezhi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellalin.lezhi.services.NotificationServices;
import com.umeng.analytics.MobclickAgent;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private ImageView leftButton;
	private CheckBoxPreference notificationPreference;
	private LinearLayout view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);

		// The file name has to be set before addPreferencesFromResource so the preferences load
		// from and save to "lezhi".
		getPreferenceManager().setSharedPreferencesName("lezhi");
		this.addPreferencesFromResource(R.layout.preferences);

		view = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.set_preference_main, null);

		// The inflated layout replaces the default content view after the preferences have been
		// added.
		setContentView(view);
		leftButton = (ImageView) findViewById(R.id.ibtn_return_home);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				SettingsActivity.this.finish();
			}

		});
		// 通知
		notificationPreference = (CheckBoxPreference) findPreference("notification_load");
		notificationPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// newValue is the checkbox's new state: true starts the notification
						// service, while false or null stops it; returning true lets the new value
						// be saved.
						Boolean open = (Boolean) newValue;
						if (open != null && open) {
							startService(new Intent(SettingsActivity.this,
									NotificationServices.class));
						} else {
							stopService(new Intent(SettingsActivity.this,
									NotificationServices.class));
						}
						return true;
					}
				});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back reports RESULT_CANCELED with no data before finishing.
			setResult(RESULT_CANCELED, null);
			goHome();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		return false;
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

	public void goHome() {
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A Back key-down is handled here and reported as consumed by returning true, so it is not
		// dispatched further; every other event, including Back key-up, takes the normal path
		// through super.
		boolean bDet = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			goHome();
		} else {
			bDet = super.dispatchKeyEvent(event);
		}
		return bDet;
	}
}
