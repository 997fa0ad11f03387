/*
 * Checks the launcher screen CoverStoryActivity and the CoverStory request against the local
 * server. The first start fetches the cover list into ArticleCache and finishes. Later starts read
 * that cache, download the pictures and rotate the covers on real time. Each later start then
 * stays open for a wait measured on Robolectric's clock. A second test sets UserInfo's saved
 * expiry time on either side of the renewal window and compares tokens. A third test calls
 * CoverStory.coverStory directly, first with the server up and then after stopping it.
 */
package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.wellalin.lezhi.activity.BrowserActivity;
import com.wellalin.lezhi.activity.CoverStoryActivity;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.business.LoginBLL;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.exception.NetworkException;
import com.wellalin.lezhi.http.CoverStory;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher fetches the cover stories, and shows and rotates them at the next starts. */
@RunWith(RobolectricTestRunner.class)
public class CoverStoryTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void coversAreFetchedThenShownAndRotatedAtEachStart() {
		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		final CoverStoryActivity first = Robolectric.buildActivity(CoverStoryActivity.class).setup().get();
		// The first start only fetches and caches, and the wait ends when it has finished and the
		// cached list is non-empty.
		Host.waitFor(() -> first.isFinishing() && !ArticleCache.getCoverList(RuntimeEnvironment.getApplication()).isEmpty());
		// The server's list holds two stories.
		assertEquals(2, JSON.parseObject(ArticleCache.getCoverList(RuntimeEnvironment.getApplication()))
				.getJSONArray("stories").size());

		// the next start downloads the pictures and rotates the covers every 3 s (real time)
		final CoverStoryActivity second = Robolectric.buildActivity(CoverStoryActivity.class).setup().get();
		final TextView title = (TextView) second.findViewById(R.id.welcome_text);
		// The rotation runs on real time, so the wait uses the real clock and not Robolectric's
		// looper.
		Host.waitForRealTime(() -> title.getText().length() > 0);
		String shown = title.getText().toString();
		// Either story may be shown first.
		assertTrue(shown, Arrays.asList("欧洲杯开战", "夏日图集").contains(shown));
		assertTrue(((ImageView) second.findViewById(R.id.welcome_background)).getDrawable() != null);
		// A change of title shows that one rotation step has happened.
		Host.waitForRealTime(() -> !title.getText().toString().equals(shown));
		// a rotated cover's tap follows its type: 3 with action webview opens its url in the browser
		Host.waitForRealTime(() -> title.getText().toString().equals("欧洲杯开战"));
		title.performClick();
		Intent browser = Host.started(second);
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		// Host.started pops the activity started by the tap, and the cover's url goes through
		// unchanged as the "url" extra.
		assertEquals("http://localhost/articles/401.html", browser.getStringExtra("url"));

		// each start with 2 covers waits 2 x 5 s + 2 s, however often the launcher starts
		for (int i = 0; i < 2; i++) {
			// uptimeMillis is Robolectric's clock, which the waits below advance.
			long start = SystemClock.uptimeMillis();
			final CoverStoryActivity next = Robolectric.buildActivity(CoverStoryActivity.class).setup().get();
			// The first story's title is already shown when setup() returns.
			assertEquals("欧洲杯开战", ((TextView) next.findViewById(R.id.welcome_text)).getText().toString());
			// the picture the rotation showed before is still drawable
			Drawable shownCover = ((ImageView) next.findViewById(R.id.welcome_background)).getDrawable();
			assertFalse(((BitmapDrawable) shownCover).getBitmap().isRecycled());
			Host.waitFor(() -> next.isFinishing());
			long waited = SystemClock.uptimeMillis() - start;
			// Two covers at 5 s each plus 2 s gives 12000 ms. The 11000 to 14000 range allows
			// slack on both sides.
			assertTrue("waited " + waited, waited >= 11000 && waited < 14000);
		}
	}

	/** The rule the launcher rests on: the saved token is renewed from 5 days before it expires. */
	@Test
	public void launcherLogsInAgainWhenTheTokenNearsExpiry() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Signing in saves a token, which is the one compared below.
		LoginBLL.Instance().TryLogIn("alice", "alice123");
		String token = UserInfo.getAccessToken(app);
		// A day is 86,400,000 ms.
		long day = 24 * 3600 * 1000L;

		UserInfo.saveExpiredTime(app, System.currentTimeMillis() + 6 * day);
		final CoverStoryActivity early = Robolectric.buildActivity(CoverStoryActivity.class).setup().get();
		Host.waitFor(() -> early.isFinishing());
		// An expiry 6 days away is outside the 5-day window, so the launcher keeps the token.
		assertEquals(token, UserInfo.getAccessToken(app));

		UserInfo.saveExpiredTime(app, System.currentTimeMillis() + 4 * day);
		final CoverStoryActivity late = Robolectric.buildActivity(CoverStoryActivity.class).setup().get();
		Host.waitFor(() -> late.isFinishing());
		// An expiry 4 days away is inside the window, so the launcher signs in again and gets a
		// new token.
		assertNotEquals(token, UserInfo.getAccessToken(app));
		// The renewed sign-in also stores the server's user id, 1001.
		assertEquals(Long.valueOf(1001), UserInfo.getLezhiUserId(app));
	}

	/** The cover request: the cached list's lastUpdate (a time with a space) goes out; no server ends in NetworkException. */
	@Test
	public void coverRequestTakesAnyLastUpdateAndFailsWhenNoServerAnswers() throws Exception {
		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		// The space in the time value must not break the request, and two stories come back.
		String covers = CoverStory.coverStory("2012-06-01 00:00:00");
		assertEquals(2, JSON.parseObject(covers).getJSONArray("stories").size());
		server.stop();
		try {
			// With the server stopped, even an empty lastUpdate fails. fail() catches the case
			// where a result is returned anyway.
			CoverStory.coverStory("");
			fail("no NetworkException");
		} catch (NetworkException expected) {
		}
	}
}
