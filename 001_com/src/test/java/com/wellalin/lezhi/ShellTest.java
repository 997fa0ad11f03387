package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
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

import org.robolectric.RuntimeEnvironment;

import com.fenrilin.utils.BSUtils;
import com.wellalin.lezhi.activity.BrowserActivity;
import com.wellalin.lezhi.activity.CampaignActivity;
import com.wellalin.lezhi.activity.CoverStoryActivity;
import com.wellalin.lezhi.activity.LeftMenu;
import com.wellalin.lezhi.activity.Login;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.PopularityContainer;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.RecommendList;
import com.wellalin.lezhi.activity.Settings;
import com.wellalin.lezhi.activity.SettingsActivity;
import com.wellalin.lezhi.activity.Tutorial;
import com.wellalin.lezhi.business.LoginBLL;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.services.NotificationServices;
import com.wellalin.lezhi.services.WidgetUpdateServices;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** A3 tutorial, A4 logout, A5 Settings, A6 SettingsActivity, A7 campaign, A8 browser, from their starts. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	private ReplacementServer server;
	private Application app;

	@Before
	public void setUp() {
		server = Host.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void tutorialPagesThroughToMain() {
		final CoverStoryActivity cover = Robolectric.buildActivity(CoverStoryActivity.class).setup().get();
		Host.waitFor(() -> cover.isFinishing());
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, shadowOf(cover).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_view_pager);
		for (int page = 0; page < 5; page++) {
			assertEquals(page, pager.getCurrentItem());
			currentPage(pager).performClick();
		}
		assertTrue(tutorial.isFinishing());
		Intent main = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("isFirst", false));
		assertFalse(SystemInfo.showTutorials(tutorial));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tutorialShownAgainInTheSameProcessDraws() {
		ActivityController<Tutorial> first = Robolectric.buildActivity(Tutorial.class).setup();
		first.get().onBackPressed();
		first.pause().stop().destroy();
		View root = Robolectric.buildActivity(Tutorial.class).setup().get().getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The page the pager shows (its children are not kept in page order). */
	private static View currentPage(ViewPager pager) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page at " + pager.getCurrentItem());
	}
}
