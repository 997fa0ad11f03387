/*
 * Opens user 1002's profile as user 1001, who follows them, and checks the list, where row 0 is a
 * profile header and the posts follow. The follow button is toggled against the server, and the
 * refresh button restarts PersonNews with a new intent, which the test builds to see the changed
 * follower count. The header's links start Friends, Business and MyRecommend carrying the
 * profile's id. A post tap starts Content, and the return button finishes the standalone activity.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.wellalin.lezhi.activity.Business;
import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.Friends;
import com.wellalin.lezhi.activity.FriendsNews;
import com.wellalin.lezhi.activity.MyRecommend;
import com.wellalin.lezhi.activity.PersonNews;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A profile with its posts, as Friends, Business and FriendsNews open it, seen by alice (who follows bob). */
@RunWith(RobolectricTestRunner.class)
public class PersonNewsTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void personNewsShowsProfileAndPostsFollowsUnfollowsAndLinks() {
		final PersonNews p = Robolectric.buildActivity(PersonNews.class, personNewsIntent(1002)).setup().get();
		final ListView list = (ListView) p.findViewById(R.id.lv_listview_PersonNews);
		Host.waitFor(() -> list.getAdapter() != null);
		layout(list);
		View header = list.getChildAt(0);
		assertEquals("阿博", text(header, R.id.tv_userName_PersonNews));
		assertEquals("1", text(header, R.id.tv_friendsCount));
		assertEquals("2", text(header, R.id.tv_followersCount));
		// Three posts, with one subtracted for the header row.
		assertEquals(3, list.getCount() - 1);
		assertEquals("阿博", text(list.getChildAt(1), R.id.tv_userNameItem_PersonNews));
		assertEquals("喜欢了《欧洲杯小组赛开战》", text(list.getChildAt(1), R.id.tv_contentItem_PersonNews));
		// the header is not a post: a tap opens nothing, a long press no menu
		list.performItemClick(header, 0, 0);
		assertNull(next(p));
		// The long press on the header returns true, so it is consumed without a menu.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, header, 0, 0));

		Button follow = (Button) header.findViewById(R.id.bt_isConcerned_PersonNews);
		assertEquals("取消关注", follow.getText().toString());
		// The server is checked right after the click with no wait, so the unfollow is sent and
		// stored before performClick returns.
		follow.performClick();
		assertFalse(server.get().isFollowing(1001, 1002));
		assertEquals("关注", follow.getText().toString());
		// refreshed, the profile has one follower less; following again adds her
		p.findViewById(R.id.ibtn_refresh_PersonNews).performClick();
		final PersonNews again = Robolectric.buildActivity(PersonNews.class, next(p)).setup().get();
		final ListView refreshedList = (ListView) again.findViewById(R.id.lv_listview_PersonNews);
		Host.waitFor(() -> refreshedList.getAdapter() != null);
		layout(refreshedList);
		// The follower count drops from 2 to 1 after the unfollow.
		assertEquals("1", text(refreshedList.getChildAt(0), R.id.tv_followersCount));
		refreshedList.getChildAt(0).findViewById(R.id.bt_isConcerned_PersonNews).performClick();
		assertTrue(server.get().isFollowing(1001, 1002));
		assertEquals("取消关注", text(refreshedList.getChildAt(0), R.id.bt_isConcerned_PersonNews));

		// The links are clicked on the first activity's header, so their intents come from p, not
		// from the refreshed copy.
		header.findViewById(R.id.linearLayout_friends).performClick();
		Intent friends = next(p);
		assertEquals(Friends.class.getName(), friends.getComponent().getClassName());
		assertEquals(1002, friends.getLongExtra("id", 0));
		header.findViewById(R.id.linearLayout_follows).performClick();
		Intent business = next(p);
		assertEquals(Business.class.getName(), business.getComponent().getClassName());
		assertEquals(1002, business.getLongExtra("id", 0));
		header.findViewById(R.id.linearLayout_like).performClick();
		Intent likes = next(p);
		assertEquals(MyRecommend.class.getName(), likes.getComponent().getClassName());
		// MyRecommend reads the user from a userId extra, while Friends and Business read it from
		// id.
		assertEquals(1002, likes.getLongExtra("userId", 0));

		// Position 2 is the second post; because the header is excluded, Content gets indexId 1.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent content = next(p);
		assertEquals(Content.class.getName(), content.getComponent().getClassName());
		assertEquals(1, content.getIntExtra("indexId", -1));
		// started on its own, its home button closes it
		p.findViewById(R.id.ibtn_return_PersonNews).performClick();
		assertTrue(p.isFinishing());
	}
}
