package com.wellalin.lezhi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.GridView;

import com.fenrilin.BShare;
import com.fenrilin.ShareEditorActivity;
import com.fenrilin.ShareStatistic;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.PlatformType;
import com.fenrilin.platform.Kaixin;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** E1-E7: the bShare editor, list, platforms, credentials and statistic. */
@RunWith(RobolectricTestRunner.class)
public class BShareTest {
	private ReplacementServer server;
	private Application app;

	@Before
	public void setUp() {
		server = Host.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static byte[] picture(String name) throws Exception {
		try (InputStream in = new URL("http://localhost/images/" + name + ".png").openStream()) {
			return in.readAllBytes();
		}
	}

	/** Opens the editor the way BShare starts it and picks the platforms at these grid positions. */
	static ShareEditorActivity editor(Application app, int... positions) {
		Intent started = shadowOf(app).getNextStartedActivity();
		ShareEditorActivity editor = Robolectric.buildActivity(ShareEditorActivity.class, started).setup().get();
		GridView grid = (GridView) editor.findViewById(R.id.bs_share_platform_grid);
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
		Host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String token = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
		String callback = kaixin ? com.fenrilin.api.kaixin.connect.Kaixin.authorize(token, user)
				: com.fenrilin.api.tencent.connect.utils.OAuthClient.authorize(token, user);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
	}

	@Test
	public void kaixinAuthorizesThenSharesTextAndPictureAndKeepsTheUser() throws Exception {
		final byte[] pic = picture("album1");
		final BSShareItem item = new BSShareItem();
		item.setImg(pic);
		item.setContent("#比你更懂你# 分享美图 ");
		// AlbumActivity calls it from a worker thread with a base context.
		Thread t = new Thread(() -> BShare.instance(app).showShareEditor(app, item));
		t.start();
		t.join();
		ShareEditorActivity editor = editor(app, 0);
		editor.findViewById(R.id.bs_button_share).performClick();
		approve("开心果", true);
		final java.util.List<Map<String, Object>> records = com.fenrilin.api.kaixin.connect.Kaixin.RECORDS;
		Host.waitFor(() -> records.size() == 1 && server.shareStats.size() == 1);
		assertEquals("#比你更懂你# 分享美图 ", records.get(0).get("content"));
		assertArrayEquals(pic, (byte[]) records.get(0).get("pic"));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals("开心果", new Kaixin(app).getUserName(app));
		assertEquals("kaixin", server.shareStats.get(0).get("site"));
		assertEquals(records.get(0).get("uid"), server.shareStats.get(0).get("ui"));

		// The token is kept: the next share goes straight out.
		item.setImg(null);
		BShare.instance(app).showShareEditor(app, item);
		editor = editor(app, 0);
		editor.findViewById(R.id.bs_button_share).performClick();
		Host.waitFor(() -> records.size() == 2);
		assertNull(records.get(1).get("pic"));
	}

	@Test
	public void statisticReachesTheStatsHost() {
		BSShareItem item = new BSShareItem();
		item.setUrl("http://localhost/articles/101.html");
		ShareStatistic.postShareStatistic(PlatformType.QQMB, item, "u9");
		assertEquals(1, server.shareStats.size());
		Map<String, String> stat = server.shareStats.get(0);
		assertEquals("qqmb", stat.get("site"));
		assertEquals("http://localhost/articles/101.html", stat.get("url"));
		assertEquals("u9", stat.get("ui"));
		assertEquals("12", stat.get("type"));
	}
}
