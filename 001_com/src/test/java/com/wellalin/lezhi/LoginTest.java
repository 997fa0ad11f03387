/*
 * Submits the Login form three times in one test: a wrong password, a blank password and the right
 * one. Each outcome is checked through toasts, the activity's finishing state and the session kept
 * in LezhiApplication and UserInfo. ShadowToast.reset is needed between attempts; otherwise the
 * earlier toast would still be the latest one and the wait would pass at once. After login, Main's
 * first menu row opening RecommendList shows that login-only items can be reached.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.wellalin.lezhi.activity.Login;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.RecommendList;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.utils.LezhiApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login with Weibo name and password: refused with its message, then accepted. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule public final ServerRule server = new ServerRule();

	private Login submit(String name, String password) {
		Login login = Robolectric.buildActivity(Login.class, new Intent()).setup().get();
		Host.submit(login, name, password);
		return login;
	}

	private void assertSession() {
		LezhiApplication app = (LezhiApplication) RuntimeEnvironment.getApplication();
		assertEquals(Long.valueOf(1001), app.getLezhiUserId());
		assertEquals("1900000001", app.getWeiboUID());
		assertEquals(app.getAccessToken(), UserInfo.getAccessToken(app));
		// UserInfo returns a boxed value, which is unboxed here so the comparison is by number.
		assertEquals(1001L, (long) UserInfo.getLezhiUserId(app));
		assertEquals("1900000001", UserInfo.getWeiboUserID(app));
	}

	@Test
	public void wrongPasswordAndEmptyFieldAreRefusedThenPasswordLoginStoresSessionAndOpensLoginOnlyItems() {
		String invalid = RuntimeEnvironment.getApplication().getString(R.string.login_error_invalid_username_password);
		final Login wrong = submit("alice", "nope");
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());
		// A refused login leaves the form open for another try.
		assertTrue(!wrong.isFinishing());

		ShadowToast.reset();
		// A single space gets the same message as a wrong password.
		submit("alice", " ");
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());
		Long signedOut = ((LezhiApplication) RuntimeEnvironment.getApplication()).getLezhiUserId();
		// Signed out may read as null or as a non-positive id, so both are accepted.
		assertTrue(signedOut == null || signedOut <= 0);

		ShadowToast.reset();
		final Login login = submit("alice", "alice123");
		Host.waitFor(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertSession();

		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		Host.menuRow(main, 0).performClick();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof RecommendList);
	}
}
