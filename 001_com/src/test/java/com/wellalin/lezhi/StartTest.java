package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import com.wellalin.lezhi.activity.LeftMenu;
import com.wellalin.lezhi.activity.Login;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.PopularityContainer;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.TopicActivity;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A2 Main with its left menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void mainShowsLeftMenuAndPopularTabsAndAsksLoginForLoginItems() {
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		LeftMenu leftMenu = (LeftMenu) main.getLocalActivityManager().getActivity("leftmenu");
		ListView items = (ListView) leftMenu.findViewById(R.id.left_menu_list);
		assertEquals(7, items.getAdapter().getCount());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof PopularityContainer);
		TabHost tabs = (TabHost) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.mytab);
		assertEquals("TECH", tabs.getCurrentTabTag());
		tabs.setCurrentTab(7);
		assertEquals("LIFE", tabs.getCurrentTabTag());

		// Topic (row 2) needs no login: the content switches.
		items.getChildAt(2).performClick();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof TopicActivity);
		// Recommend (row 0) needs login: Login opens for a result.
		items.getChildAt(0).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
	}
}
