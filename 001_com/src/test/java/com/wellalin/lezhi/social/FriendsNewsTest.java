/*
 * Walks the friends' news screen end to end. Main's left-menu row 7 asks for login, and the Login
 * result is handed back to Main, which then shows FriendsNews inside its LocalActivityManager.
 * With 22 extra feed entries the first page holds 20, and scrolling to the end loads the short
 * last page. Tapping a post or an avatar starts PersonNews for its author, which opens Friends and
 * Business; each closes by its return button. Refresh finally starts FriendsNews as an activity of
 * its own.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.wellalin.lezhi.activity.Business;
import com.wellalin.lezhi.activity.Friends;
import com.wellalin.lezhi.activity.FriendsNews;
import com.wellalin.lezhi.activity.Login;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.PersonNews;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * From the left menu, after login, the posts of the users alice follows (bob, carol), grouped by user,
 * with load more; a post opens its author's profile, which links to Friends and Business.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsNewsTest {
	/**
	 * No login in the rule: the test logs in through the Login screen as a user would.
	 */
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void friendsNewsListsFollowedUsersPostsLoadsTheLastPageAndOpensThem() {
		// 22 entries alternate between 1002 and 1003; the last, 动态21, is by 1003, and it shows
		// first.
		addFeeds(server.get(), 22, 1002, 1003);
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		Host.menuRow(main, 7).performClick();
		Intent asked = next(main);
		assertEquals(Login.class.getName(), asked.getComponent().getClassName());
		final Login login = Robolectric.buildActivity(Login.class, asked).setup().get();
		Host.submit(login, "alice", "alice123");
		Host.waitFor(() -> login.isFinishing());
		// Login's result code goes back with no data; the current activity of Main's
		// LocalActivityManager is read next.
		shadowOf(main).receiveResult(asked, shadowOf(login).getResultCode(), null);
		final FriendsNews fn = (FriendsNews) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) fn.findViewById(R.id.lv_listview_FriendsNews);
		Host.waitFor(() -> list.getAdapter() != null);
		// One page is 20 rows, starting with the newest entry.
		assertEquals(20, list.getCount());
		layout(list);
		assertEquals("卡罗", text(list.getChildAt(0), R.id.tv_userNameItem_FriendsNews));
		assertEquals("动态21", text(list.getChildAt(0), R.id.tv_contentItem_FriendsNews));

		scrollToEnd(list);
		// Any increase in the count shows the next page has arrived.
		Host.waitFor(() -> list.getCount() > 20);
		// the short page is the last: no further load is offered
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());

		// Back to the top with a layout on each side, so child 0 is row 0 again before the click.
		layout(list);
		list.setSelection(0);
		layout(list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent person = next(fn);
		assertEquals(PersonNews.class.getName(), person.getComponent().getClassName());
		assertEquals(1003, person.getLongExtra("userid", 0));
		// fids count up as list size + 1, so the newest fid equals the number of feeds; the row
		// click passes it as a string.
		assertEquals(String.valueOf(server.get().feeds.size()), person.getStringExtra("fidmax"));
		// The avatar on row 1, 1002's post, starts the same screen, but without fidmax.
		list.getChildAt(1).findViewById(R.id.iv_iconItem_FriendsNews).performClick();
		person = next(fn);
		assertEquals(1002, person.getLongExtra("userid", 0));
		assertNull(person.getStringExtra("fidmax"));

		// bob's profile opens whom he follows and his followers; their home buttons close them
		final PersonNews p = Robolectric.buildActivity(PersonNews.class, person).setup().get();
		// Rows are read from child 0, which carries the links to the user's friends and follows
		// lists.
		final ListView posts = (ListView) p.findViewById(R.id.lv_listview_PersonNews);
		Host.waitFor(() -> posts.getAdapter() != null);
		layout(posts);
		posts.getChildAt(0).findViewById(R.id.linearLayout_friends).performClick();
		Friends friends = Robolectric.buildActivity(Friends.class, next(p)).setup().get();
		friends.findViewById(R.id.ibtn_return_Friends).performClick();
		assertTrue(friends.isFinishing());
		posts.getChildAt(0).findViewById(R.id.linearLayout_follows).performClick();
		Business business = Robolectric.buildActivity(Business.class, next(p)).setup().get();
		business.findViewById(R.id.ibtn_return_Business).performClick();
		assertTrue(business.isFinishing());
		p.findViewById(R.id.ibtn_return_PersonNews).performClick();
		assertTrue(p.isFinishing());

		// refreshed, friends' news is started on its own: its return button closes it
		fn.findViewById(R.id.ibtn_refresh_FriendsNews).performClick();
		// next(fn) takes the intent the refresh button started, so this FriendsNews is a separate
		// activity, not the embedded one.
		FriendsNews again = Robolectric.buildActivity(FriendsNews.class, next(fn)).setup().get();
		again.findViewById(R.id.ibtn_return_FriendsNews).performClick();
		assertTrue(again.isFinishing());
	}
}
