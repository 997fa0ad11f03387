/*
 * Builds PostMessage from the extras that the message center passes and posts a reply with nobody
 * logged in. The test waits for the failure toast, then checks the result code 1 and that the
 * server still holds its fixture count of three comments, so nothing was stored.
 */
package com.wellalin.lezhi.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.wellalin.lezhi.activity.PostMessage;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The reply editor's error path: a reply the server refuses (nobody logged in) ends with result code 1 and its message. */
@RunWith(RobolectricTestRunner.class)
public class PostMessageRulesTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void refusedReplyEndsWithResultCodeOne() {
		// The extras are the article id, the id of the comment being replied to, and the text that
		// prefills the editor.
		Intent intent = new Intent().putExtra("id", 101L).putExtra("cid", 1L).putExtra("comment", "//@阿博:续航终于有进步了");
		final PostMessage pm = Robolectric.buildActivity(PostMessage.class, intent).setup().get();
		pm.findViewById(R.id.btCommentPost).performClick();
		Host.waitFor(() -> "回复失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, shadowOf(pm).getResultCode());
		assertEquals(3, server.get().comments.size());
	}
}
