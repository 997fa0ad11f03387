/*
 * Shows the likers of article 101 in Like as a logged-in user, 1001. Two users are added with
 * likes on the article, one whose name is null, which gives four grid cells together with the
 * seed's two. Each cell's icon shows whether 1001 follows that user. Tapping a cell that is not
 * followed asks for confirmation; the positive button follows the user on the server, and the icon
 * changes.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.Like;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** Who liked an article, as Content opens it; alice follows one of them. */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void likeShowsLikersAndFollowsOneAfterConfirming() {
		// 2001 follows and is followed only by itself, so 1001 does not follow it.
		addUser(server.get(), 2001, "dave", 2001, 2001);
		ReplacementServer.Like daveLike = new ReplacementServer.Like();
		daveLike.userId = 2001;
		daveLike.articleId = 101;
		server.get().likes.add(daveLike);
		// a liker without a name: the reply leaves it out
		addUser(server.get(), 2002, "erin", 2002, 2002);
		// Cleared after addUser has set it; the cell then shows an empty string.
		server.get().users.get(2002L).name = null;
		ReplacementServer.Like erinLike = new ReplacementServer.Like();
		erinLike.userId = 2002;
		erinLike.articleId = 101;
		server.get().likes.add(erinLike);
		Bundle b = new Bundle();
		b.putLong("id", 101);
		b.putString("title", "新一代手机芯片发布");
		b.putString("summary", "芯片厂商发布了新一代低功耗手机芯片。");
		b.putString("likeCount", "3");
		final Like like = Robolectric.buildActivity(Like.class, new Intent().putExtras(b)).setup().get();
		final AdapterView<?> grid = (AdapterView<?>) like.findViewById(R.id.gv_gv_Like);
		Host.waitFor(() -> grid.getAdapter() != null);
		layout(grid);
		// Four cells: the seed's two likers, then 2001 and 2002 in the order their likes were
		// added.
		assertEquals(4, grid.getCount());
		assertEquals("dave", text(grid.getChildAt(2), R.id.tv_userNameItem_Like));
		assertEquals("", text(grid.getChildAt(3), R.id.tv_userNameItem_Like));
		// getCreatedFromResId names the resource the icon was made from: R.drawable.hui before the
		// follow, R.drawable.liang after it.
		assertEquals(R.drawable.hui, shadowOf(((ImageView) grid.getChildAt(2).findViewById(R.id.iv_userIsConcernedItem_Like)).getDrawable()).getCreatedFromResId());

		grid.performItemClick(grid.getChildAt(2), 2, 0);
		// Host.press presses the positive button of the confirmation dialog the cell click opened.
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// Server side: user 1001 now follows 2001.
		assertTrue(server.get().isFollowing(1001, 2001));
		assertEquals(R.drawable.liang, shadowOf(((ImageView) grid.getChildAt(2).findViewById(R.id.iv_userIsConcernedItem_Like)).getDrawable()).getCreatedFromResId());
		// started on its own, its home button closes it
		like.findViewById(R.id.ibtn_return_Like).performClick();
		assertTrue(like.isFinishing());
	}
}
