/*
 * Walks the OAuth login from end to end. Login opens the authorize page through a browser intent
 * and finishes. The test then plays the browser by requesting that page itself with the
 * credentials appended, and feeds the redirect into a new Login as the VIEW intent the manifest
 * routes to it. That second Login completes the login from the code and finishes with RESULT_OK.
 * The session is checked both on LezhiApplication and in the values UserInfo stores.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.wellalin.lezhi.activity.Login;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login through the Weibo authorize page: the redirect with ?code= reaches Login, which logs in. */
@RunWith(RobolectricTestRunner.class)
public class LoginOauthTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void authorizePageRedirectWithCodeLogsIn() throws Exception {
		final Login login = Robolectric.buildActivity(Login.class, new Intent()).setup().get();
		login.findViewById(R.id.btn_oauth_Login).performClick();
		// Login finishes itself after handing off to the browser, so its finishing shows the
		// intent was sent.
		Host.waitFor(() -> login.isFinishing());
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// The user signs in on the authorize page; it redirects to the app with ?code=.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getData() + "&username=alice&password=alice123").openConnection();
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		assertTrue(redirect, redirect.startsWith("lezhi://weibo.callback?code="));
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
		// Resolving through the package manager proves the manifest's intent filter sends this URI
		// to Login.
		assertEquals(Login.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(callback, 0).activityInfo.name);

		final Login back = Robolectric.buildActivity(Login.class, callback).setup().get();
		Host.waitFor(() -> back.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
		LezhiApplication app = (LezhiApplication) RuntimeEnvironment.getApplication();
		assertEquals(Long.valueOf(1001), app.getLezhiUserId());
		assertEquals("1900000001", UserInfo.getWeiboUserID(app));
		// The token held in memory and the one UserInfo stored must be the same.
		assertEquals(app.getAccessToken(), UserInfo.getAccessToken(app));
	}
}
