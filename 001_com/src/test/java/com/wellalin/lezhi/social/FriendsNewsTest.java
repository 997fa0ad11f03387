package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import com.wellalin.lezhi.activity.FriendsNews;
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

/** C7: the posts of the users alice follows (bob, carol), grouped by user, with load more. */
@RunWith(RobolectricTestRunner.class)
public class FriendsNewsTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void friendsNewsListsFollowedUsersPostsLoadsTheLastPageAndOpensThem() {
		addFeeds(server.get(), 22, 1002, 1003);
		final FriendsNews fn = Robolectric.buildActivity(FriendsNews.class, new Intent()).setup().get();
		final ListView list = (ListView) fn.findViewById(R.id.lv_listview_FriendsNews);
		Host.waitFor(() -> list.getAdapter() != null);
		assertEquals(20, list.getCount());
		layout(list);
		assertEquals("卡罗", text(list.getChildAt(0), R.id.tv_userNameItem_FriendsNews));
		assertEquals("动态21", text(list.getChildAt(0), R.id.tv_contentItem_FriendsNews));

		scrollToEnd(list);
		Host.waitFor(() -> list.getCount() > 20);
		// the short page is the last: no further load is offered
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());

		layout(list);
		list.setSelection(0);
		layout(list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent person = next(fn);
		assertEquals(PersonNews.class.getName(), person.getComponent().getClassName());
		assertEquals(1003, person.getLongExtra("userid", 0));
		assertEquals(String.valueOf(server.get().feeds.size()), person.getStringExtra("fidmax"));
		list.getChildAt(1).findViewById(R.id.iv_iconItem_FriendsNews).performClick();
		person = next(fn);
		assertEquals(1002, person.getLongExtra("userid", 0));
		assertNull(person.getStringExtra("fidmax"));
	}
}
