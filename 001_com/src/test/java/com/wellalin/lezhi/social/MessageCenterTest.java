/*
 * Exercises the message center end to end against the replacement server that the rule holds,
 * logged in as user 1001. Comments are seeded on the server first, so the new-message count can be
 * read before and after the reply arrives. Main then opens the message center from the side menu,
 * and the two rows and the cleared count are checked. The reply button's intent is fed into a
 * fresh PostMessage, whose posted comment, result and toast are checked against the server.
 * Host.waitFor polls throughout, because the app loads on background threads.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.MessageCenter;
import com.wellalin.lezhi.activity.PostMessage;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.business.NotificationBLL;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/**
 * Alice's messages (replies to her comments, comments on her articles), from the left menu's item; a reply.
 * The new-message count (notification/count, as NotificationServices reads it) counts them until listed.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void menuItemListsMessagesAndAReplyReachesTheServer() throws Exception {
		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		// carol comments on 801, which alice liked; then bob answers alice's comment 3 on article 401
		addComment(server.get(), 1003, 801, 0, "这个窍门有用");
		// The count is read after the first comment is added, so the assertion below only proves
		// that the reply to the user's own comment 3 adds exactly one.
		int before = newMessages();
		ReplacementServer.Comment reply = addComment(server.get(), 1002, 401, 3, "//@小爱:比赛很精彩 下半场更好看");
		assertEquals(before + 1, newMessages());

		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		Host.menuRow(main, 5).performClick();
		final MessageCenter mc = (MessageCenter) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) mc.findViewById(R.id.lv_listview_MessageCenter);
		// Footer rows are subtracted, so only message rows count, and the wait ends at exactly
		// two.
		Host.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
		layout(list);
		// Row 0 holds the reply that was added last and row 1 the earlier comment, so the list is
		// newest first.
		assertEquals("阿博", text(list.getChildAt(0), R.id.tv_userNameItem_MessageCenter));
		assertEquals(reply.text, text(list.getChildAt(0), R.id.tv_contentItem_MessageCenter));
		assertEquals("卡罗", text(list.getChildAt(1), R.id.tv_userNameItem_MessageCenter));
		// The count is zero here, after listing, where it was before + 1 above.
		assertEquals(0, newMessages());
		// Waits until row 0's avatar has become a bitmap before the row's reply button is used.
		Host.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.iv_iconItem_MessageCenter)).getDrawable() instanceof BitmapDrawable);

		list.getChildAt(0).findViewById(R.id.bt_huifu_MessageCenter).performClick();
		// The message center is embedded in Main, so the started intent is taken from Main's
		// shadow.
		Intent replyIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(PostMessage.class.getName(), replyIntent.getComponent().getClassName());
		// The id extra carries the article (401) and cid the comment being replied to.
		assertEquals(401, replyIntent.getLongExtra("id", 0));
		assertEquals(reply.id, replyIntent.getLongExtra("cid", 0));

		ActivityController<PostMessage> pm = Robolectric.buildActivity(PostMessage.class, replyIntent).setup();
		// The editor is prefilled with a quote prefix naming the replier, followed by the reply's
		// own text, which already holds a quote.
		assertEquals("//@阿博:" + reply.text, text(pm.get().getWindow().getDecorView(), R.id.etComment));
		pm.get().findViewById(R.id.btCommentPost).performClick();
		Host.waitFor(() -> pm.get().isFinishing());
		// The posted comment is found by its text; its cid must be the reply and its userId the
		// logged-in user 1001.
		ReplacementServer.Comment sent = commentWithText(server.get(), "//@阿博:" + reply.text);
		assertEquals(reply.id, sent.cid);
		assertEquals(1001, sent.userId);
		assertEquals(Activity.RESULT_OK, shadowOf(pm.get()).getResultCode());
		// The result intent carries the new comment as JSON under common_json, and its id must
		// match the server's record.
		assertEquals(sent.id, JSON.parseObject(shadowOf(pm.get()).getResultIntent().getStringExtra("common_json")).getLongValue("id"));
		Host.waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Reads the new-message count as the integer under menNewCount in the notification JSON.
	 */
	private static int newMessages() throws Exception {
		return NotificationBLL.Instance().returnJsonObject().getIntValue("menNewCount");
	}
}
