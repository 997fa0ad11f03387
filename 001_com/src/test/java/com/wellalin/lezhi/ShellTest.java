package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellalin.lezhi.activity.BrowserActivity;
import com.wellalin.lezhi.activity.CampaignActivity;
import com.wellalin.lezhi.activity.CoverStoryActivity;
import com.wellalin.lezhi.activity.LeftMenu;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.Settings;
import com.wellalin.lezhi.activity.SettingsActivity;
import com.wellalin.lezhi.activity.Tutorial;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.FileHelper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Tutorial, Settings, campaign and browser from their starts (logout in LogoutTest, the preferences in SettingsActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void tutorialPagesThroughToMain() {
		final CoverStoryActivity cover = Robolectric.buildActivity(CoverStoryActivity.class).setup().get();
		// The cover finishes itself when it moves on, so its next started activity is the tutorial
		// intent.
		Host.waitFor(() -> cover.isFinishing());
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, shadowOf(cover).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_view_pager);
		// Each click on the current page advances the pager. The fifth click, on the last page,
		// finishes the tutorial and starts Main with isFirst set.
		for (int page = 0; page < 5; page++) {
			assertEquals(page, pager.getCurrentItem());
			currentPage(pager).performClick();
		}
		assertTrue(tutorial.isFinishing());
		Intent main = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("isFirst", false));
		// Finishing the tutorial clears the flag, so the tutorial is not shown again.
		assertFalse(SystemInfo.showTutorials(tutorial));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tutorialShownAgainInTheSameProcessDraws() {
		// The user backs out of the tutorial and starts the app again: the pages must still draw.
		ActivityController<Tutorial> first = Robolectric.buildActivity(Tutorial.class).setup();
		first.get().onBackPressed();
		// The first instance is taken all the way to destroy, so whatever it releases on the way
		// out is gone before the second instance is built.
		first.pause().stop().destroy();
		View root = Robolectric.buildActivity(Tutorial.class).setup().get().getWindow().getDecorView();
		// The bitmap matches the decor view's size. NATIVE graphics mode makes the pages' drawing
		// code actually run.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void settingsClearsCacheAndOpensPreferences() {
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		LeftMenu leftMenu = (LeftMenu) main.getLocalActivityManager().getActivity("leftmenu");
		// Row 2's screen writes into the cache folder. The wait makes sure there is something for
		// the clear to remove.
		Host.menuRow(main, 2).performClick();
		final File cache = new File(FileHelper.getSDPATH());
		Host.waitFor(() -> cache.list() != null && cache.list().length > 0);
		leftMenu.findViewById(R.id.menu_topbar_ib_setting).performClick();
		final Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(leftMenu).getNextStartedActivity()).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.setting_list);
		// Signed out, row 1 offers login.
		assertEquals(settings.getString(R.string.settings_login), list.getAdapter().getItem(1));

		list.performItemClick(null, 0, 0);
		Host.waitFor(() -> settings.getString(R.string.settings_clear_cache_success).equals(ShadowToast.getTextOfLatestToast()));
		// list() still returns an array, so the folder itself is kept and only its files are
		// removed.
		assertEquals(0, cache.list().length);
		list.performItemClick(null, 2, 2);
		assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void campaignLinksOpenTheBrowser() {
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		Host.menuRow(main, 6).performClick();
		CampaignActivity campaign = (CampaignActivity) main.getLocalActivityManager().getCurrentActivity();
		TextView text = (TextView) campaign.findViewById(R.id.lezhi_action_text);
		// The links are ClickableSpans in the text, and exactly two are expected.
		ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		// The URLs are collected in a set, so the order of the spans does not matter.
		Set<String> loaded = new HashSet<String>();
		for (ClickableSpan link : links) {
			link.onClick(text);
			Intent intent = shadowOf(campaign).getNextStartedActivity();
			assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
			BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
			loaded.add(shadowOf((WebView) browser.findViewById(R.id.bshare_web)).getLastLoadedUrl());
		}
		assertEquals(new HashSet<String>(Arrays.asList("http://e.weibo.com/u/1000000000?ref=http%3A%2F%2Freader.example%2F",
				"http://points.example/shop")), loaded);
	}

	@Test
	public void browserOpensTheUrlOfABshareLinkOnlyIfHttp() {
		String page = "http://www.reader.example/articles/101.html";
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent().setData(Uri.parse("bshare://open?url=" + Uri.encode(page)))).setup().get();
		assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.bshare_web)).getLastLoadedUrl());
		browser.findViewById(R.id.browser_close_button).performClick();
		assertTrue(browser.isFinishing());

		browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent().setData(Uri.parse("bshare://open?url=" + Uri.encode("file:///etc/hosts")))).setup().get();
		// A file: URL is rejected: nothing is loaded and the invalid-URL toast shows.
		assertNull(shadowOf((WebView) browser.findViewById(R.id.bshare_web)).getLastLoadedUrl());
		assertEquals(browser.getString(R.string.browser_invalid_url), ShadowToast.getTextOfLatestToast());
	}

	/** The page the pager shows (its children are not kept in page order). */
	private static View currentPage(ViewPager pager) {
		// Idling for a second lets any scroll to the new page finish, so the children's positions
		// are final.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Page n lies at a left edge of n times the pager width: page 2 of a 480-wide pager
			// sits at 960.
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page at " + pager.getCurrentItem());
	}
}
