/*
 * Opens CommentPost directly for article 101 as a new comment, without a login, and checks two
 * client-side rules. Posting empty text shows its toast, leaves the editor open and sends nothing.
 * Typing past 140 characters is refused with a toast, and the remaining counter stays at zero.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.wellalin.lezhi.activity.CommentPost;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The comment editor's rules: an empty comment is refused, and the editor holds at most 140 characters. */
@RunWith(RobolectricTestRunner.class)
public class CommentPostRulesTest {
	@Rule public final ServerRule server = new ServerRule();

	private static CommentPost editor() {
		// cid 0 marks a top-level comment rather than a reply, as CommentTest's intents show.
		return Robolectric.buildActivity(CommentPost.class, new Intent().putExtra("id", 101L).putExtra("cid", 0L)).setup().get();
	}

	@Test
	public void emptyCommentIsRefusedWithItsMessage() {
		final CommentPost cp = editor();
		cp.findViewById(R.id.btCommentPost).performClick();
		Host.waitFor(() -> "评论内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cp.isFinishing());
		// 3 is the seed's comment count, so the refused post never reached the server.
		assertEquals(3, server.get().comments.size());
	}

	@Test
	public void the141stCharacterIsDropped() {
		CommentPost cp = editor();
		EditText edit = (EditText) cp.findViewById(R.id.etComment);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 140; i++) {
			sb.append('字');
		}
		edit.setText(sb);
		edit.setSelection(140);
		// The 141st character goes through the Editable, the path typed text takes; the text must
		// still equal the 140 characters afterwards.
		edit.getText().append("多");
		assertEquals(sb.toString(), edit.getText().toString());
		assertEquals("评论不能超过140字", ShadowToast.getTextOfLatestToast());
		// The remaining counter is 140 minus the 140 held, so 0.
		assertEquals("0", text(cp.getWindow().getDecorView(), R.id.tvRemain));
	}
}
