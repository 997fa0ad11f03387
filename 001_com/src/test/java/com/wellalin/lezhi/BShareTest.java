/*
 * Robolectric tests that drive the bShare flow end to end against the ServerRule server. BShare
 * queues a ShareEditorActivity intent, and the editor helper builds the activity from it and
 * clicks platform grid cells. The approve helper completes the OAuth dialog by handing the
 * platform's callback URL to the dialog WebView's client. The tests check what the Kaixin and
 * Tencent stubs recorded, the share statistics the server received, the toasts, and the tokens
 * left in bShare's preferences.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.fenrilin.BShare;
import com.fenrilin.ShareEditorActivity;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.PlatformType;
import com.fenrilin.api.tencent.connect.api.T_API;
import com.fenrilin.platform.Kaixin;
import com.fenrilin.platform.Tencent;
import com.fenrilin.utils.BSUtils;
import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.MyRecommend;
import com.wellalin.lezhi.activity.RecommendList;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer.Article;

/** The bShare editor, list, platforms, credentials and statistic. */
@RunWith(RobolectricTestRunner.class)
public class BShareTest {
	/**
	 * Supplies the test server; assertions read its recorded articles, statistics and tokens
	 * through server.get().
	 */
	@Rule public final ServerRule server = new ServerRule();
	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the editor the way BShare starts it and picks the platforms at these grid positions. */
	static ShareEditorActivity editor(Application app, int... positions) {
		// Consumes the intent BShare queued, so each call must follow a showShareEditor call or a
		// share menu action.
		Intent started = shadowOf(app).getNextStartedActivity();
		ShareEditorActivity editor = Robolectric.buildActivity(ShareEditorActivity.class, started).setup().get();
		GridView grid = (GridView) editor.findViewById(R.id.bs_share_platform_grid);
		// Creates the grid's child views so getChildAt returns a cell for each position clicked
		// below.
		shadowOf(grid).populateItems();
		for (int p : positions) {
			grid.performItemClick(grid.getChildAt(p), p, p);
		}
		return editor;
	}

	/** The user approves on the platform page of the latest authorize dialog. */
	static void approve(String user, boolean kaixin) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		final WebView web = (WebView) dialog.findViewById(R.id.bshare_web);
		// The authorize page loads asynchronously; its URL carries the request token that the
		// callback must echo.
		Host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String token = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
		String callback = kaixin ? com.fenrilin.api.kaixin.connect.Kaixin.authorize(token, user)
				: com.fenrilin.api.tencent.connect.utils.OAuthClient.authorize(token, user);
		// The redirect after approval is delivered by calling the client's override hook with the
		// callback URL directly.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
	}

	/** Bob logs in and opens his likes (MyRecommend for user 1002), loaded. */
	private static MyRecommend bobsLikes() throws Exception {
		Host.login("bob", "bob123");
		MyRecommend list = Robolectric.buildActivity(MyRecommend.class, new Intent().putExtra("userId", 1002L)).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.lv_listview_MyRecommend);
		// More than two rows are needed because the tests act on position 2.
		Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
		return list;
	}

	@Test
	public void kaixinAuthorizesThenSharesTextAndPictureAndKeepsTheUser() throws Exception {
		final byte[] pic = Host.fetch("http://localhost/images/album1.png");
		final BSShareItem item = new BSShareItem();
		item.setImg(pic);
		item.setContent("#比你更懂你# 分享美图 ");
		item.setUrl("http://localhost/articles/101.html");
		// AlbumActivity calls it from a worker thread with a base context.
		Thread t = new Thread(() -> BShare.instance(app).showShareEditor(app, item));
		// Joining makes sure the editor intent is queued before editor() reads it.
		t.start();
		t.join();
		ShareEditorActivity editor = editor(app, 0);
		editor.findViewById(R.id.bs_button_share).performClick();
		approve("开心果", true);
		final List<Map<String, Object>> records = com.fenrilin.api.kaixin.connect.Kaixin.RECORDS;
		// The statistic post and the success toast both arrive asynchronously after authorization,
		// so the test waits for both before reading records.
		Host.waitFor(() -> server.get().shareStats.size() == 1 && "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("#比你更懂你# 分享美图 ", records.get(0).get("content"));
		assertArrayEquals(pic, (byte[]) records.get(0).get("pic"));
		assertEquals("开心果", new Kaixin(app).getUserName(app));
		assertEquals("kaixin", server.get().shareStats.get(0).get("site"));
		// The statistic carries the uid that the Kaixin stub recorded with the post.
		assertEquals(records.get(0).get("uid"), server.get().shareStats.get(0).get("ui"));
		assertEquals("http://localhost/articles/101.html", server.get().shareStats.get(0).get("url"));
		assertEquals("12", server.get().shareStats.get(0).get("type"));

		// The token is kept: the next share goes straight out, here with the picture dropped.
		BShare.instance(app).showShareEditor(app, item);
		// No approve step follows, so this share reaches the stub only through the Kaixin token
		// saved by the first share.
		editor = editor(app, 0);
		editor.findViewById(R.id.bs_share_pic).performClick();
		editor.findViewById(R.id.bs_button_share).performClick();
		Host.waitFor(() -> records.size() == 2);
		assertNull(records.get(1).get("pic"));
	}

	@Test
	public void deniedAuthorizationSaysSoAndSharesNothing() {
		BSShareItem item = new BSShareItem();
		item.setContent("一条分享");
		BShare.instance(app).showShareEditor(app, item);
		ShareEditorActivity editor = editor(app, 0);
		editor.findViewById(R.id.bs_button_share).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		final WebView web = (WebView) dialog.findViewById(R.id.bshare_web);
		Host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// RECORDS is a static list that can hold earlier entries, so its size is taken before the
		// refusal and compared afterwards.
		int before = com.fenrilin.api.kaixin.connect.Kaixin.RECORDS.size();
		// The user refuses: the page goes back to the callback without a verifier.
		String token = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/share?oauth_token=" + token);
		// The dialog closing marks that the refusal has been handled.
		Host.waitFor(() -> !dialog.isShowing());
		assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
		assertEquals(before, com.fenrilin.api.kaixin.connect.Kaixin.RECORDS.size());
		// A refused authorization saves no Kaixin access token in bShare's preferences.
		assertNull(BSUtils.getSharedPreference(app).getString(PlatformType.KAIXIN.getPlatformId() + "_access_token", null));
		// The editor stays open after the failure, unlike after the successful email share.
		assertFalse(editor.isFinishing());
	}

	@Test
	public void myRecommendMenuShareEmailsTheEditedTextWithItsTitle() throws Exception {
		MyRecommend list = bobsLikes();
		ListView rows = (ListView) list.findViewById(R.id.lv_listview_MyRecommend);
		// The long press selects row 2 for the context menu; menu item 1 is the share entry, as
		// the editor opened below shows.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 0);
		list.onContextItemSelected(new RoboMenuItem(1));
		// Article 101 is the one at row 2; the content test expects its URL too.
		Article second = server.get().articles.get(101L);

		// Grid position 2 leads to email: sharing starts an intent wrapping an ACTION_SEND one.
		ShareEditorActivity editor = editor(app, 2);
		EditText text = (EditText) editor.findViewById(R.id.bs_share_edittext);
		// The prefilled text starts with the tag, the article title and a space. The user's edit
		// below must reach the mail body unchanged.
		assertTrue(text.getText().toString().startsWith("#比你更懂你#" + second.title + " "));
		text.setText("值得一读 " + text.getText());
		editor.findViewById(R.id.bs_button_share).performClick();
		// The started intent carries the actual send intent in its EXTRA_INTENT extra, as a
		// chooser does.
		Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(second.title, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text.getText().toString(), send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertTrue(editor.isFinishing());
		// The success toast is posted to the main looper, so the looper is idled before the toast
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contentShareButtonOpensTheEditorOnTheShownArticle() throws Exception {
		MyRecommend list = bobsLikes();
		ListView rows = (ListView) list.findViewById(R.id.lv_listview_MyRecommend);
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		Intent open = shadowOf(list).getNextStartedActivity();
		Content content = Robolectric.buildActivity(Content.class, open).setup().get();
		content.findViewById(R.id.iv_share_to_weibo_content).performClick();
		// No platform is picked; only the text prefilled from the Content screen is checked: tag,
		// title, space and article URL.
		ShareEditorActivity editor = editor(app);
		Article second = server.get().articles.get(101L);
		assertEquals("#比你更懂你#" + second.title + " " + "http://localhost/articles/101.html",
				((EditText) editor.findViewById(R.id.bs_share_edittext)).getText().toString());
	}

	@Test
	public void recommendMenuShareAuthorizesTencentAndPostsWithoutAnEmptyPicture() throws Exception {
		Host.login("alice", "alice123");
		RecommendList list = Robolectric.buildActivity(RecommendList.class, new Intent()).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.lv_listview_Recommend);
		// Waits until the list is loaded past position 2 before the long press.
		Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 3);
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 0);
		list.onContextItemSelected(new RoboMenuItem(1));

		// Grid position 1 is Tencent, as the T_API post and the "qqmb" site confirm.
		ShareEditorActivity editor = editor(app, 1);
		String text = ((EditText) editor.findViewById(R.id.bs_share_edittext)).getText().toString();
		editor.findViewById(R.id.bs_button_share).performClick();
		approve("腾讯用户", false);
		final List<Map<String, Object>> posts = T_API.POSTS;
		Host.waitFor(() -> posts.size() == 1 && "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, posts.get(0).get("content"));
		// The item has no image, and the post records no picture at all rather than an empty one.
		assertNull(posts.get(0).get("pic"));
		assertEquals("腾讯用户", new Tencent(app).getUserName(app));
		Host.waitFor(() -> server.get().shareStats.size() == 1);
		assertEquals("qqmb", server.get().shareStats.get(0).get("site"));
	}

	@Test
	public void weiboLoginHandsItsTokenOver() throws Exception {
		Host.login("alice", "alice123");
		SharedPreferences sp = BSUtils.getSharedPreference(app);
		String id = PlatformType.SINAMINIBLOG.getPlatformId();
		// The Weibo login stores a Weibo access token in bShare's preferences, which the server
		// maps to alice's id 1001.
		assertEquals(Long.valueOf(1001), server.get().tokens.get(sp.getString(id + "_access_token", null)));
		// The stored expiry is an epoch-millisecond string that lies in the future.
		assertTrue(Long.parseLong(sp.getString(id + "_expired_time", null)) > System.currentTimeMillis());
	}
}
