/*
 * Starts Share with the intent the app builds for article 101, and checks each way out: a direct
 * Weibo post, the length limit, and the share list's Kaixin and email rows. Each test first logs
 * in an account through Host.login. pickPlatform opens the platform dialog and clicks a row of its
 * three-row list by position: 0 for Kaixin and 2 for email. The Kaixin test uses
 * BShareTest.approve to answer the authorization and reads Kaixin.RECORDS to see what was sent.
 * The Weibo test reads the server's statuses and following sets.
 */
package com.wellalin.lezhi;

import static com.wellalin.lezhi.BShareTest.approve;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellalin.lezhi.activity.FriendListEditor;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.Share;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;
import server.ReplacementServer.Article;

/** The app's Share screen, started by its own intent; the share list and email through its platform list. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {
	@Rule public final ServerRule server = new ServerRule();
	private Article article;

	@Before
	public void setUp() throws Exception {
		// Article 101 as the server holds it, so the title and thumbnail put into the intent match
		// the server's.
		article = server.get().articles.get(101L);
	}

	private Intent intent(byte[] img) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Share.class);
		i.putExtra("url", "http://localhost/articles/101.html").putExtra("title", article.title);
		i.putExtra("sourceId", article.id).putExtra("thumbnail", article.thumbnail);
		// Share reads these extras to prefill its text. imgArray may be null for a share without a
		// picture.
		return i.putExtra("topic", "科技").putExtra("mention", "小爱").putExtra("imgArray", img);
	}

	/** Presses the platform button and picks the list row at this position. */
	private static Dialog pickPlatform(Share share, int position) {
		share.findViewById(R.id.bt_platform_selector).performClick();
		// A dialog alone does not end the wait; the condition also requires the list view, so some
		// other latest dialog cannot pass it.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.bs_share_button_list_view) != null);
		Dialog list = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) list.findViewById(R.id.bs_share_button_list_view);
		// populateItems makes the ListView build its rows under Robolectric, so
		// getChildAt(position) returns a view that can be clicked.
		shadowOf(rows).populateItems();
		assertEquals(3, rows.getCount());
		rows.performItemClick(rows.getChildAt(position), position, position);
		return list;
	}

	@Test
	public void postsToWeiboWithPictureAndMentionThenFollowsTheMention() throws Exception {
		Host.login("carol", "carol123");
		byte[] pic = Host.fetch("http://localhost/images/share1.png");
		Share share = Robolectric.buildActivity(Share.class, intent(pic)).setup().get();
		EditText text = (EditText) share.findViewById(R.id.etComment);
		// The prefill is the topic wrapped in #, then the title, a space, the URL, and @ followed
		// by the mention.
		String prefilled = "#科技#" + article.title + " http://localhost/articles/101.html @小爱";
		assertEquals(prefilled, text.getText().toString());
		// The remaining count is 140 minus the text length: a 60-character prefill shows 80.
		assertEquals(String.valueOf(140 - prefilled.length()), ((TextView) share.findViewById(R.id.tvRemain)).getText());

		share.findViewById(R.id.btn_at).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(FriendListEditor.class.getName(), pick.intent.getComponent().getClassName());
		// The cursor is put at the end, so the picked name is inserted after the prefill, followed
		// by a trailing space.
		text.setSelection(text.length());
		shadowOf(share).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("friend_name", "阿博"));
		assertEquals(prefilled + "@阿博 ", text.getText().toString());

		share.findViewById(R.id.btCommentPost).performClick();
		// The post has finished once the latest dialog is no longer a progress dialog.
		Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		ReplacementServer.Status status = server.get().statuses.get(0);
		assertEquals(1003, status.userId);
		assertEquals(prefilled + "@阿博 ", status.text);
		// The server records only the picture's size, which is compared with the length of the
		// fetched bytes.
		assertEquals(pic.length, status.pictureBytes);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		// The positive button of the dialog shown after posting makes user 1003 follow 1001, which
		// the wait then looks for.
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> server.get().following.get(1003L).contains(1001L));
		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
	}

	@Test
	public void refusesTextOverTheLimitWithItsMessage() throws Exception {
		Host.login("carol", "carol123");
		Share share = Robolectric.buildActivity(Share.class, intent(null)).setup().get();
		EditText text = (EditText) share.findViewById(R.id.etComment);
		StringBuilder more = new StringBuilder();
		// Appends until the text plus the additions reach 141, one more than fits, so the editor
		// has to drop the surplus. With a 90-character prefill, the loop adds 51 and the field
		// stays at 140.
		while (text.length() + more.length() <= 140) {
			more.append('多');
		}
		text.setSelection(text.length());
		text.getText().append(more);
		assertEquals(140, text.length());
		assertEquals("0", ((TextView) share.findViewById(R.id.tvRemain)).getText());
		// Going past the limit also raises the toast.
		assertEquals("分享内容不能超过140字", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listSharesTheEditedTextAndPictureToKaixinAndStaysOpen() throws Exception {
		Host.login("bob", "bob123");
		byte[] pic = Host.fetch("http://localhost/images/share2.png");
		Share share = Robolectric.buildActivity(Share.class, intent(pic)).setup().get();
		EditText text = (EditText) share.findViewById(R.id.etComment);
		text.setText("推荐一篇 http://localhost/articles/101.html");
		Dialog list = pickPlatform(share, 0);
		// approve answers the Kaixin authorization as the user would.
		approve("阿博", true);
		final List<Map<String, Object>> records = com.fenrilin.api.kaixin.connect.Kaixin.RECORDS;
		// Both conditions are needed, since the record can appear before the toast.
		Host.waitFor(() -> records.size() == 1 && "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("推荐一篇 http://localhost/articles/101.html", records.get(0).get("content"));
		assertArrayEquals(pic, (byte[]) records.get(0).get("pic"));
		// The list dialog stays up after sharing, so the user can still share to another platform.
		assertTrue(list.isShowing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
	}

	@Test
	public void listEmailsTheArticleWithItsTitle() throws Exception {
		Host.login("bob", "bob123");
		Share share = Robolectric.buildActivity(Share.class, intent(null)).setup().get();
		pickPlatform(share, 2);
		// The started intent wraps the SEND intent in EXTRA_INTENT, as a chooser does.
		Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(article.title, send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body must carry both the article text and the mention name.
		assertTrue(body, body.contains("芯片厂商今天发布了新一代低功耗手机芯片") && body.contains("阿博"));
		Host.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
	}
}
