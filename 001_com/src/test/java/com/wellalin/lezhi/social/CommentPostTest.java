/*
 * Drives CommentPost as a logged-in user. The @ button starts FriendListEditor, and the picked
 * name comes back as a result and is inserted as a mention; the counters then track the length.
 * Posting with the Weibo box checked stores the comment and creates a status for user 1001 quoting
 * the title and url. The editor's result hands the stored comment back as JSON.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.wellalin.lezhi.activity.CommentPost;
import com.wellalin.lezhi.activity.FriendListEditor;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

/** The comment editor as Comment opens it: @ a friend, sync to Weibo, post. */
@RunWith(RobolectricTestRunner.class)
public class CommentPostTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void insertsAFriendPostsTheCommentAndSyncsItToWeibo() {
		Intent intent = new Intent().putExtra("id", 101L).putExtra("cid", 0L).putExtra("title", "新一代手机芯片发布")
				.putExtra("url", "http://localhost/articles/101.html");
		final CommentPost cp = Robolectric.buildActivity(CommentPost.class, intent).setup().get();
		EditText edit = (EditText) cp.findViewById(R.id.etComment);
		cp.findViewById(R.id.btn_at).performClick();
		// Takes the intent the @ button just started; receiveResult then delivers the name as if
		// FriendListEditor had returned it.
		Intent pick = next(cp);
		assertEquals(FriendListEditor.class.getName(), pick.getComponent().getClassName());
		shadowOf(cp).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("friend_name", "阿博"));
		edit.getText().append("看看这个");
		// The picked name arrives as "@", the name and a space, ahead of the typed text.
		assertEquals("@阿博 看看这个", edit.getText().toString());
		// 8 characters: "@阿博 " is 4 and "看看这个" is 4, so 140 − 8 leaves 132.
		assertEquals("8", text(cp.getWindow().getDecorView(), R.id.tvAlready));
		assertEquals("132", text(cp.getWindow().getDecorView(), R.id.tvRemain));

		CheckBox sync = (CheckBox) cp.findViewById(R.id.sync_to_weibo_checkbox);
		// Sync is off by default, so it must be checked for the status to be created.
		assertFalse(sync.isChecked());
		sync.setChecked(true);
		cp.findViewById(R.id.btCommentPost).performClick();
		Host.waitFor(() -> cp.isFinishing());
		ReplacementServer.Comment sent = commentWithText(server.get(), "@阿博 看看这个");
		assertEquals(101, sent.articleId);
		assertEquals(Activity.RESULT_OK, shadowOf(cp).getResultCode());
		// The result's common_json must carry the id the server gave the stored comment.
		assertEquals(sent.id, JSON.parseObject(shadowOf(cp).getResultIntent().getStringExtra("common_json")).getLongValue("id"));
		// Read under the server's lock, as commentWithText does; index 0 is the status this post
		// created, with no other status created first.
		synchronized (server.get()) {
			// The status text is 【title】url | comment, built from the title and url extras this
			// intent passed.
			assertEquals("【新一代手机芯片发布】http://localhost/articles/101.html | @阿博 看看这个", server.get().statuses.get(0).text);
			assertEquals(1001, server.get().statuses.get(0).userId);
		}
	}
}
