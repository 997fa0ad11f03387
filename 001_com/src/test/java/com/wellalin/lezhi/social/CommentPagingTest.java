/*
 * Checks Comment's paging against the replacement server. Page 1 holds 20 comments and page 2 the
 * rest, and the next button turns off on a short page. A post made from page 2 leaves the list on
 * page 2, while the page buttons still work. Emptying page 2 on the server then shows an empty
 * next page clearing the list, and a later post reloads page 1.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.wellalin.lezhi.activity.Comment;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Comment paging: 20 comments a page; an empty next page goes back to the page before. */
@RunWith(RobolectricTestRunner.class)
public class CommentPagingTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void pagesByTwentyAndAnEmptyNextPageKeepsThePageBefore() {
		// Users 1002 and 1003 alternate as authors (i % 2). The 19 added comments plus the seed's
		// 2 on article 101 make 21, so page 1 holds 20 and page 2 holds 1.
		for (int i = 0; i < 19; i++) {
			addComment(server.get(), 1002 + i % 2, 101, 0, "评论" + i);
		}
		final Comment c = Robolectric.buildActivity(Comment.class, CommentTest.commentIntent()).setup().get();
		final ListView list = (ListView) c.findViewById(R.id.lv_listview_Comment);
		Host.waitFor(() -> list.getAdapter() != null && list.getCount() == 20);
		c.findViewById(R.id.ibtn_nextPage_Comment).performClick();
		// Page 2 holds the single oldest comment, a seed one, which is why its text is the one
		// asserted below.
		Host.waitFor(() -> list.getCount() == 1);
		layout(list);
		assertEquals("续航终于有进步了", text(list.getChildAt(0), R.id.tv_contentItem_Comment));
		assertFalse(c.findViewById(R.id.ibtn_nextPage_Comment).isEnabled());
		// a comment posted from page 2 goes first on page 1; page 2 keeps its own comments
		c.findViewById(R.id.bt_comment_Comment).performClick();
		// next(c) is the CommentPost intent the comment button just started; post runs that editor
		// and hands its result back to c.
		CommentTest.post(c, next(c), "第二页上的评论");
		Host.waitFor(() -> list.getCount() == 2);
		layout(list);
		// After the post the list is still page 2, now holding the two oldest comments, both from
		// the seed, because the new comment pushed one of them down.
		assertEquals("//@阿博:续航终于有进步了 同意", text(list.getChildAt(0), R.id.tv_contentItem_Comment));
		c.findViewById(R.id.ibtn_prePage_Comment).performClick();
		Host.waitFor(() -> list.getCount() == 20);
		// Back on page 1, which again has a page after it, so next is enabled.
		assertTrue(c.findViewById(R.id.ibtn_nextPage_Comment).isEnabled());

		// page 2 is now empty (two comments gone): the list empties and the page stays 1
		synchronized (server.get()) {
			// Takes the same lock commentWithText does. Removing index 0 twice drops the two seed
			// comments, leaving exactly 20, so page 2 has nothing.
			server.get().comments.remove(0);
			server.get().comments.remove(0);
		}
		c.findViewById(R.id.ibtn_nextPage_Comment).performClick();
		// Count 0 is how the empty page shows; the post below proves the screen still counts
		// itself on page 1.
		Host.waitFor(() -> list.getCount() == 0);
		// posting reloads the page the screen is on: page 1 with the new comment first
		c.findViewById(R.id.bt_comment_Comment).performClick();
		CommentTest.post(c, next(c), "翻页之后的评论");
		// 20, not 1: the reload is of page 1, which now holds the new comment plus 19 of the 20
		// left.
		Host.waitFor(() -> list.getCount() == 20);
		layout(list);
		assertEquals("翻页之后的评论", text(list.getChildAt(0), R.id.tv_contentItem_Comment));
	}
}
