/*
 * Exercises Comment, the list of an article's comments, as a logged-in user. It shows the seed's
 * two comments; the reply button on a row starts CommentPost with that comment quoted and its id
 * as cid, and the comment button starts one with cid 0. The post helper plays CommentPost's whole
 * round trip and is shared with CommentPagingTest. After both posts the list holds four, and
 * Comment's result reports how many were posted.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.wellalin.lezhi.activity.Comment;
import com.wellalin.lezhi.activity.CommentPost;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An article's comments, as Content opens them; alice replies to one, then comments. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	/**
	 * Extras as Content passes them; sourceId 101 is the seeded article that holds the comments.
	 */
	static Intent commentIntent() {
		return new Intent().putExtra("sourceId", 101L).putExtra("title", "新一代手机芯片发布").putExtra("summary", "芯片厂商发布了新一代低功耗手机芯片。")
				.putExtra("url", "http://localhost/articles/101.html");
	}

	/** Runs the CommentPost that {@code caller} started, types the text, posts it and hands its result back. */
	static CommentPost post(Activity caller, Intent postIntent, String text) {
		// Built from the caller's started intent, so its extras, such as cid and the quoted
		// comment, are the ones the caller chose.
		final CommentPost cp = Robolectric.buildActivity(CommentPost.class, postIntent).setup().get();
		((EditText) cp.findViewById(R.id.etComment)).setText(text);
		cp.findViewById(R.id.btCommentPost).performClick();
		// Polls until the editor finishes, the point at which its result code and intent are
		// final.
		Host.waitFor(() -> cp.isFinishing());
		// Delivered under the same intent the caller started, so the caller's result handling sees
		// its own request.
		shadowOf(caller).receiveResult(postIntent, shadowOf(cp).getResultCode(), shadowOf(cp).getResultIntent());
		return cp;
	}

	@Test
	public void listsCommentsRepliesAndComments() {
		final Comment c = Robolectric.buildActivity(Comment.class, commentIntent()).setup().get();
		final ListView list = (ListView) c.findViewById(R.id.lv_listview_Comment);
		// 2 is the seed's comments on article 101; the adapter check guards getCount before the
		// list has been filled.
		Host.waitFor(() -> list.getAdapter() != null && list.getCount() == 2);
		// layout gives the ListView a fixed size so it creates its rows; without it getChildAt has
		// nothing to return.
		layout(list);
		assertEquals("卡罗", text(list.getChildAt(0), R.id.tv_userNameItem_Comment));
		assertEquals("续航终于有进步了", text(list.getChildAt(1), R.id.tv_contentItem_Comment));

		// reply to bob's comment: quoted, sent with its id
		list.getChildAt(1).findViewById(R.id.huifu).performClick();
		Intent reply = next(c);
		assertEquals("//@阿博:续航终于有进步了", reply.getStringExtra("comment"));
		// cid is the replied comment's id, 1, read with 0 as the default.
		assertEquals(1, reply.getLongExtra("cid", 0));
		post(c, reply, "//@阿博:续航终于有进步了 赞同");
		assertEquals(1, commentWithText(server.get(), "//@阿博:续航终于有进步了 赞同").cid);

		// then a comment of its own: not a reply
		c.findViewById(R.id.bt_comment_Comment).performClick();
		Intent comment = next(c);
		assertEquals(CommentPost.class.getName(), comment.getComponent().getClassName());
		// A default of −1 proves cid is present and equals 0, rather than being absent.
		assertEquals(0, comment.getLongExtra("cid", -1));
		post(c, comment, "芯片不错");
		assertEquals(0, commentWithText(server.get(), "芯片不错").cid);

		// 2 seed comments plus the reply plus the comment make 4; the newest, by the logged-in
		// user, is first.
		Host.waitFor(() -> list.getCount() == 4);
		layout(list);
		assertEquals("芯片不错", text(list.getChildAt(0), R.id.tv_contentItem_Comment));
		assertEquals("小爱", text(list.getChildAt(0), R.id.tv_userNameItem_Comment));
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// commentCount 2 is the number of comments posted from this screen.
		assertEquals(2, shadowOf(c).getResultIntent().getIntExtra("commentCount", 0));
	}
}
