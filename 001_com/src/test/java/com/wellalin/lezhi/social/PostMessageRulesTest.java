package com.wellalin.lezhi.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.wellalin.lezhi.activity.PostMessage;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** C13's error path: a reply the server refuses (nobody logged in) ends with result code 1 and its message. */
@RunWith(RobolectricTestRunner.class)
public class PostMessageRulesTest {
	private ReplacementServer server;

	@Before
	public void setUp() {
		server = Host.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void refusedReplyEndsWithResultCodeOne() {
		Intent intent = new Intent().putExtra("id", 101L).putExtra("cid", 1L).putExtra("comment", "//@阿博:续航终于有进步了");
		final PostMessage pm = Robolectric.buildActivity(PostMessage.class, intent).setup().get();
		pm.findViewById(R.id.btCommentPost).performClick();
		Host.waitFor(() -> "回复失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, shadowOf(pm).getResultCode());
		assertEquals(3, server.comments.size());
	}
}
