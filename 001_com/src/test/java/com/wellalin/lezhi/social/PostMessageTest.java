/*
 * Turns on the share-to-Weibo preference, seeds a reply on the server and builds PostMessage with
 * the extras the message center passes. The test prepends text in the editor, posts, and checks
 * that the server stores the edited text as a reply to the seeded comment and also as its first
 * status.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.wellalin.lezhi.activity.PostMessage;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** A reply from the message center, with the setting "share to Weibo" on. */
@RunWith(RobolectricTestRunner.class)
public class PostMessageTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void repliesAndSyncsTheReplyToWeibo() {
		// The preference is committed synchronously before the activity is built, so PostMessage
		// sees it on creation.
		RuntimeEnvironment.getApplication().getSharedPreferences("lezhi", Context.MODE_PRIVATE).edit().putBoolean("sharetoweibo_load", true).commit();
		ReplacementServer.Comment reply = addComment(server.get(), 1002, 401, 3, "//@小爱:比赛很精彩 下半场更好看");
		Intent intent = new Intent().putExtra("id", 401L).putExtra("cid", reply.id).putExtra("comment", "//@阿博:" + reply.text);
		final PostMessage pm = Robolectric.buildActivity(PostMessage.class, intent).setup().get();
		EditText edit = (EditText) pm.findViewById(R.id.etComment);
		// The edited text, prefix included, is what must reach both the comment and the status
		// below.
		edit.setText("同感 " + edit.getText());
		pm.findViewById(R.id.btCommentPost).performClick();
		Host.waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Activity.RESULT_OK, shadowOf(pm).getResultCode());
		String text = "同感 //@阿博:" + reply.text;
		assertEquals(reply.id, commentWithText(server.get(), text).cid);
		// The server's status list is read under the server's lock, because the app's sync writes
		// it from another thread.
		synchronized (server.get()) {
			assertEquals(text, server.get().statuses.get(0).text);
		}
	}
}
