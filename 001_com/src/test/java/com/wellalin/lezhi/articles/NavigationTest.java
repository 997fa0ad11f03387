/*
 * Checks the tile home, Navigation, as reached inside Main. The test runs
 * NavigationTilesServices.checkUpdate itself and waits until the recommended and popular menu
 * items have icon files on disk. It then opens friends' news from the left menu and returns home
 * with its button. The checks cover the tile adapter's row count, each tile's title and background
 * bitmap width, and that a tile tap switches Main's content.
 */
package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.Navigation;
import com.wellalin.lezhi.activity.PopularityContainer;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.RecommendList;
import com.wellalin.lezhi.activity.TopicActivity;
import com.wellalin.lezhi.bean.Menu;
import com.wellalin.lezhi.bean.MenuItem;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.services.NavigationTilesServices;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The tile home. The screens' "home" buttons reach it through Main.changeContent(Navigation.class), here
 * friends' news's return button (the last item of the left menu);
 * its tile covers come from NavigationTilesServices, which the start (Initializer) runs.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void tileHomeShowsTheMainMenusWithTheirCoversAndOpensTheirScreens() throws Exception {
		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		// The update runs directly and not through the app's start, so the covers are ready before
		// Main is built.
		NavigationTilesServices.getInstance().checkUpdate();
		Host.waitFor(() -> cover(RecommendList.class) && cover(PopularityContainer.class));

		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		// Row 7 is the last of the left menu's 8 rows.
		Host.menuRow(main, 7).performClick();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.ibtn_return_FriendsNews).performClick();
		// The return button has switched Main's content to Navigation, so the cast holds.
		Navigation home = (Navigation) main.getLocalActivityManager().getCurrentActivity();
		ListView tiles = (ListView) home.findViewById(R.id.tiles_container);
		assertEquals(3, tiles.getAdapter().getCount()); // 5 main menus: one big tile, then two rows of two

		// Passing a null convertView makes the adapter build a fresh first row, whether or not it
		// is on screen.
		View big = tiles.getAdapter().getView(0, null, tiles);
		assertEquals(home.getString(R.string.navigation_item_name_recommended),
				((TextView) big.findViewById(R.id.nav_item_title)).getText().toString());
		BitmapDrawable recCover = (BitmapDrawable) big.findViewById(R.id.nav_item_container).getBackground();
		// The recommended cover is resized to LezhiApplication's width.
		assertEquals(LezhiApplication.getWidth(), recCover.getBitmap().getWidth()); // the article picture, resized
		View row = tiles.getAdapter().getView(1, null, tiles);
		BitmapDrawable popCover = (BitmapDrawable) row.findViewById(R.id.nav_item_container_right).getBackground();
		assertEquals(160, popCover.getBitmap().getWidth()); // the popular article's picture

		// The left tile of the second row opens the topic screen in Main's content.
		row.findViewById(R.id.nav_item_container_Left).performClick();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof TopicActivity);
	}

	/**
	 * Returns true only when the main menu has an item for the screen, that item has an icon path,
	 * and the file at that path exists. It returns false when no item matches.
	 */
	private static boolean cover(Class<?> screen) {
		for (MenuItem item : Menu.getInstance().getMainMenuList()) {
			if (item.getItemClass() == screen) {
				return item.getIconPath() != null && new File(item.getIconPath()).exists();
			}
		}
		return false;
	}
}
