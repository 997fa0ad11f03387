/*
 * Checks paging in PersonNews and in the Friends and Business user grids, with nobody logged in.
 * Users are seeded with addUser before each activity starts. The grids move between pages with
 * next and previous buttons, and a click past the last page only toasts. One test checks that an
 * avatar fetched for another page does not replace the image of a cell on the page now shown. The
 * last test opens MyRecommend for another user's likes and closes it with the back key.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.wellalin.lezhi.activity.Business;
import com.wellalin.lezhi.activity.Friends;
import com.wellalin.lezhi.activity.MyRecommend;
import com.wellalin.lezhi.activity.PersonNews;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.utils.FileHelper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Friends and Business (paged grids of users), and PersonNews paging, with the extras their callers give. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void personNewsLoadsFullPagesUntilAShortOne() {
		// With the three posts already in the fixture, 48 posts load as pages of 20, 20 and a
		// short 8, and the short page ends paging; one is subtracted for the profile header row.
		addFeeds(server.get(), 45, 1002);
		final PersonNews p = Robolectric.buildActivity(PersonNews.class, personNewsIntent(1002)).setup().get();
		final ListView list = (ListView) p.findViewById(R.id.lv_listview_PersonNews);
		Host.waitFor(() -> list.getAdapter() != null);
		assertEquals(20, list.getCount() - 1);
		// Each scroll to the end triggers one more page load, so the count goes 20, 40, 48.
		scrollToEnd(list);
		Host.waitFor(() -> list.getCount() - 1 == 40);
		scrollToEnd(list);
		Host.waitFor(() -> list.getCount() - 1 == 48);
	}

	@Test
	public void friendsPagesFollowedUsersAndOpensOne() {
		for (long id = 2001; id <= 2005; id++) {
			addUser(server.get(), id, "user" + id, 1001, 1001);
		}
		server.get().users.get(2004L).name = null; // a user without a name: the reply leaves it out
		final Friends f = Robolectric.buildActivity(Friends.class, new Intent().putExtra("id", 1001L)).setup().get();
		final AdapterView<?> grid = (AdapterView<?>) f.findViewById(R.id.gv_gv_Friends);
		Host.waitFor(() -> grid.getAdapter() != null);
		layout(grid);
		// The first page shows five cells and the second page two, with the nameless user 2004 at
		// cell 0 of page 2.
		assertEquals(5, grid.getCount());
		assertEquals("阿博", text(grid.getChildAt(0), R.id.tv_userNameItem_Friends));
		f.findViewById(R.id.ibtn_nextPage_Friends).performClick();
		layout(grid);
		assertEquals(2, grid.getCount());
		// A user whose name is missing from the reply shows as an empty string, not as a null
		// placeholder.
		assertEquals("", text(grid.getChildAt(0), R.id.tv_userNameItem_Friends));
		assertEquals("user2005", text(grid.getChildAt(1), R.id.tv_userNameItem_Friends));
		f.findViewById(R.id.ibtn_nextPage_Friends).performClick();
		// A click on the last page only toasts, and the page keeps its two cells.
		assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
		assertEquals(2, grid.getCount());

		// Cell 1 of page 2 opens PersonNews with that user's id under the userid extra.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent person = next(f);
		assertEquals(PersonNews.class.getName(), person.getComponent().getClassName());
		assertEquals(2005, person.getLongExtra("userid", 0));
	}

	@Test
	public void friendsAvatarLoadingForAnotherPageStaysOffThisPage() throws Exception {
		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		for (long id = 2101; id <= 2107; id++) {
			addUser(server.get(), id, "user" + id, 2100, 2100);
		}
		final Friends f = Robolectric.buildActivity(Friends.class, new Intent().putExtra("id", 2100L)).setup().get();
		final AdapterView<?> grid = (AdapterView<?>) f.findViewById(R.id.gv_gv_Friends);
		Host.waitFor(() -> grid.getAdapter() != null);
		layout(grid);
		// Page 1's avatars are loaded before the switch, so the cell's drawable below is page 1's
		// own image.
		Host.waitFor(() -> avatarSaved(2101));
		// to page 2 and back before page 2's avatars have come
		f.findViewById(R.id.ibtn_nextPage_Friends).performClick();
		layout(grid);
		f.findViewById(R.id.ibtn_prePage_Friends).performClick();
		layout(grid);
		// After page 2 and back, this cell shows page 1's first user again, and its current
		// drawable is kept for comparison.
		ImageView first = (ImageView) grid.getChildAt(0).findViewById(R.id.iv_userIconItem_Friends);
		Drawable own = first.getDrawable();
		// Once page 2's avatar for user 2106 is saved, its late load has finished and can only try
		// to land now.
		Host.waitFor(() -> avatarSaved(2106));
		Thread.sleep(200); // the loader hands the image over just after saving it
		// Idling the main looper runs any posted image handover before the drawable is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(own, first.getDrawable());
	}

	/** Whether the app's image loader has saved a user's avatar. */
	private static boolean avatarSaved(long userId) {
		// The avatar is a file named by the user id under image/user_head/ in the app's storage
		// path.
		return new File(FileHelper.getSDPATH() + "image/user_head/" + userId).exists();
	}

	@Test
	public void businessPagesFollowersAndOpensOne() {
		for (long id = 2001; id <= 2003; id++) {
			addUser(server.get(), id, "user" + id, id, 1002);
		}
		server.get().users.get(2003L).name = null;
		final Business b = Robolectric.buildActivity(Business.class, new Intent().putExtra("id", 1002L)).setup().get();
		final AdapterView<?> grid = (AdapterView<?>) b.findViewById(R.id.gv_gv_Business);
		Host.waitFor(() -> grid.getAdapter() != null);
		layout(grid);
		// The first page holds four cells and the second page one, the nameless follower 2003.
		assertEquals(4, grid.getCount());
		assertEquals("小爱", text(grid.getChildAt(0), R.id.tv_userNameItem_Business));
		b.findViewById(R.id.ibtn_nextPage_Business).performClick();
		layout(grid);
		assertEquals(1, grid.getCount());
		assertEquals("", text(grid.getChildAt(0), R.id.tv_userNameItem_Business));
		// The cell's own click listener is used here, unlike the item click in the Friends test,
		// and it still opens PersonNews with that user's id.
		grid.getChildAt(0).performClick();
		Intent person = next(b);
		assertEquals(PersonNews.class.getName(), person.getComponent().getClassName());
		assertEquals(2003, person.getLongExtra("userid", 0));
	}

	@Test
	public void anotherUsersLikesFromTheirProfileAndBack() {
		// The userId extra makes MyRecommend show user 1002's two likes under a title for another
		// user, and the back key finishes it.
		final MyRecommend my = Robolectric.buildActivity(MyRecommend.class, new Intent().putExtra("userId", 1002L)).setup().get();
		final ListView list = (ListView) my.findViewById(R.id.lv_listview_MyRecommend);
		Host.waitFor(() -> list.getAdapter() != null && list.getCount() - list.getHeaderViewsCount() == 2);
		assertEquals("TA的喜欢", text(my.getWindow().getDecorView(), R.id.tv_title_MyRecommend));
		my.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(my.isFinishing());
	}
}
