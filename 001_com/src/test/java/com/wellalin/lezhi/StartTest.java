/*
 * Drives Main under Robolectric against the local server that ServerRule runs for each test. One
 * test walks the left menu and the default popular tabs, and the other walks the double-back exit.
 * Each test builds a fresh Main with setup(), which runs the whole create, start and resume chain.
 * The left menu is the embedded activity that Main's LocalActivityManager holds under "leftmenu".
 * The content screen is whatever that manager reports as current, so a menu click is checked by
 * that activity's type.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabHost;

import com.wellalin.lezhi.activity.LeftMenu;
import com.wellalin.lezhi.activity.Login;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.PopularityContainer;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.TopicActivity;
import com.wellalin.lezhi.host.ServerRule;

import java.security.Permission;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Main with its left menu. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the exit shuts the app's thread pool down: it runs last
public class StartTest {
	/**
	 * The rule is built with no user, and the login prompt on row 0 below relies on no one being
	 * signed in.
	 */
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void mainShowsLeftMenuAndPopularTabsAndAsksLoginForLoginItems() {
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		LeftMenu leftMenu = (LeftMenu) main.getLocalActivityManager().getActivity("leftmenu");
		ListView items = (ListView) leftMenu.findViewById(R.id.left_menu_list);
		// The left menu's adapter holds 8 rows.
		assertEquals(8, items.getAdapter().getCount());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof PopularityContainer);
		TabHost tabs = (TabHost) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.mytab);
		// The first tab opens by default, and its tag is TECH.
		assertEquals("TECH", tabs.getCurrentTabTag());
		// Index 7 is the last of the eight tabs.
		tabs.setCurrentTab(7);
		assertEquals("LIFE", tabs.getCurrentTabTag());

		// Topic (row 2) needs no login: the content switches.
		items.getChildAt(2).performClick();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof TopicActivity);
		// Recommend (row 0) needs login: Login opens for a result.
		items.getChildAt(0).performClick();
		// getNextStartedActivity pops the intent that Robolectric recorded, because the Login
		// activity is not run by itself.
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void pressingBackTwiceWithinTwoSecondsExits() throws Exception {
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		// Only the ACTION_DOWN event is sent, and it is enough for Main's back handling here.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// System.exit is refused, so the test sees it
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// each press more than 2 s after the last only shows the toast again
			for (int i = 0; i < 3; i++) {
				ShadowToast.reset();
				main.dispatchKeyEvent(back);
				assertEquals(main.getString(R.string.navigation_exit_notification), ShadowToast.getTextOfLatestToast());
				Thread.sleep(2500);
			}
			// After the last 2.5 s sleep this press again only shows the toast. The next press
			// comes at once, within 2 s, so Main exits.
			main.dispatchKeyEvent(back);
			assertThrows(SecurityException.class, () -> main.dispatchKeyEvent(back));
		} finally {
			// The default is restored even when an assertion fails, so later tests in the same JVM
			// can exit normally.
			System.setSecurityManager(null);
		}
	}
}
