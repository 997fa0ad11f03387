/*
 * Opens Content the way a list row does and follows one article through its WebView page and the
 * "lezhi" JavaScript bridge. The first test covers fetching content, the related list, like, the
 * album, outside links, a related reader, the top bar and read marks. The second covers taps made
 * before the list has loaded, keeping the list when the reader is recreated, and closing when a
 * topic list is gone. The server's stores show what the app sent, and Host.waitFor runs the main
 * looper until those stores or the views reflect it.
 */
package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONArray;
import com.wellalin.lezhi.activity.AlbumActivity;
import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.ContentActivitySource;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.bean.ArticleImpl;
import com.wellalin.lezhi.business.HotManBLL;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.http.LezhiJavascriptImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The reader as a list opens it, with its page and the `lezhi` bridge the page calls. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void readerShowsTheArticleLikesItAndMarksItRead() throws Exception {
		// a related title too long for its line is cut to a start of it and an ellipsis
		String longTitle = "开源浏览器引擎更新：新版本改进了脚本性能，支持更多网页标准，页面加载更快，占用内存更少，开发者工具也有新功能，"
				+ "插件接口保持兼容，旧网页无需修改即可运行，移动版本同步发布";
		// Set before the reader opens, so the related list it fetches already carries the long
		// title.
		server.get().articles.get(102L).title = longTitle;

		// what PopularityContent hands over for its first row: the list and the row's index
		Intent intent = new Intent();
		// The list goes in as a JSON string plus the index of the row to open, here the first one.
		intent.putExtra("JSONArray", HotManBLL.Instance().returnJsonArrayDefault(1).toString());
		intent.putExtra("indexId", 0);
		intent.putExtra("isMyRe", true);
		intent.putExtra("title", "HotMan");
		final Content content = Robolectric.buildActivity(Content.class, intent).setup().get();
		final ViewPager pager = (ViewPager) content.findViewById(R.id.view_pager);
		// The pager gets its adapter and first page only after the list is read on a background
		// thread.
		Host.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
		// Showing the first page is enough for the reader to send a read mark for article 101.
		Host.waitFor(() -> server.get().isRead(1001, 101));

		WebView page = (WebView) pager.getChildAt(0);
		// The page's HTML does not hold the article; it calls back through the bridge for it.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("lezhi.asyncGetContent"));
		LezhiJavascriptImpl lezhi = (LezhiJavascriptImpl) shadowOf(page).getJavascriptInterface("lezhi");
		assertEquals("新一代手机芯片发布", lezhi.getTitle());
		assertEquals("科技日报", lezhi.getFrom());
		// The content comes back asynchronously; the page being told to load the related articles
		// for 101 is the sign that it has arrived.
		lezhi.asyncGetContent(101);
		Host.waitFor(() -> "javascript:loadRelatedArticles(101)".equals(shadowOf(page).getLastLoadedUrl()));
		// Pictures in the content carry their address in a source_url attribute.
		assertTrue(lezhi.getContent(101).contains("source_url=\"http://localhost/images/chip.png\""));
		String related101 = lezhi.getRelatedArticle(101);
		assertTrue(related101.contains("开源浏览器引擎更新"));
		// The bridge's related list is cut the same way: a prefix of the long title, then an
		// ellipsis, or substring throws.
		assertTrue(longTitle.startsWith(related101.substring(related101.indexOf("开源浏览器引擎更新"), related101.indexOf("\u2026"))));

		// Like goes to the server in the background, so the test waits for the server's store
		// instead of checking right away.
		content.findViewById(R.id.linearLayout_like_content).performClick();
		Host.waitFor(() -> server.get().isLiked(1001, 101));

		// a tap on the page's picture opens the album, a related link a reader of the related articles
		lezhi.displayImg("http://localhost/images/chip.png");
		Intent album = shadowOf(content).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("http://localhost/images/chip.png", album.getStringExtra("path"));
		// a link the page lets through opens in the app's browser, not in the page that has the bridge
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.example.com/news.html"));
		assertEquals("http://www.example.com/news.html", shadowOf(content).getNextStartedActivity().getStringExtra("url"));
		// Opening a related link starts a new Content with the related articles as a parcelable
		// list and the picked one's index.
		lezhi.loadArticle(101, "1");
		Intent related = Host.started(content);
		assertEquals(1, related.getIntExtra("indexId", -1));
		assertEquals(2, related.getParcelableArrayListExtra("articleList").size());

		// with the related reader open too, a swipe on this one still lets a later tap bring up its top bar
		Robolectric.buildActivity(Content.class, related).setup();
		Host.swipeUp(content);
		Host.tap(content);
		// After a swipe the top bar is hidden, and the tap is what brings it back.
		assertTrue(content.findViewById(R.id.content_top_zoom_in).isShown());

		// the next pages are marked read as they show (103 alice had read already)
		content.findViewById(R.id.btn_next_page).performClick();
		content.findViewById(R.id.btn_next_page).performClick();
		Host.waitFor(() -> server.get().isRead(1001, 102));
	}

	@Test
	public void readerActsOnlyOnALoadedListAndKeepsItWhenRecreated() throws Exception {
		// A list of the same articles built from the JSON, used later to fill the cache slot that
		// a recommended reader reads from.
		List<Article> articles = new ArrayList<Article>();
		JSONArray json = HotManBLL.Instance().returnJsonArrayDefault(1);
		for (int i = 0; i < json.size(); i++) {
			articles.add(new ArticleImpl(json.getJSONObject(i)));
		}

		// taps while the list is still being read: the dialog is dismissed, like, the menu and its comments item
		final List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask is held instead of run, so the reader stays in its loading state during
		// the taps below.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Intent intent = new Intent();
		intent.putExtra("JSONArray", json.toString());
		intent.putExtra("indexId", 0);
		intent.putExtra("title", "HotMan");
		final Content loading = Robolectric.buildActivity(Content.class, intent).setup().get();
		// Backing out of the loading dialog leaves the reader up with no article to act on.
		ShadowDialog.getLatestDialog().onBackPressed();
		loading.findViewById(R.id.linearLayout_like_content).performClick();
		// Like with no article only shows a toast.
		assertEquals(loading.getString(R.string.content_no_article_object), ShadowToast.getTextOfLatestToast());
		RoboMenu menu = new RoboMenu(loading);
		loading.onCreateOptionsMenu(menu);
		loading.onPrepareOptionsMenu(menu);
		shadowOf(loading).clickMenuItem(R.id.optmenu_comment_show);
		// Asking for comments with no article must not close the reader.
		assertFalse(loading.isFinishing());
		// The default executor is restored before the held tasks run, so any task they start is
		// not held too.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable r : held) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		}
		final ViewPager loaded = (ViewPager) loading.findViewById(R.id.view_pager);
		// The held load now finishes, and the pager has one page for each of the three articles.
		Host.waitFor(() -> loaded.getAdapter() != null && loaded.getAdapter().getCount() == 3);

		// a recommended list (handed over in cache slot 1) is still there when the reader is made anew
		ArticleCache.putCachedArticles(1, articles);
		// No JSON extra here: the reader takes its list from the cache by parentActivity and
		// starts at indexId.
		Intent rec = new Intent().putExtra("indexId", 1).putExtra("parentActivity", ContentActivitySource.RECOMMEND.getSourceCode());
		ActivityController<Content> controller = Robolectric.buildActivity(Content.class, rec).setup();
		// Recreation makes a new Content instance, which has to find the same list again: three
		// pages, on page 1.
		controller.recreate();
		Content again = controller.get();
		ViewPager pager = (ViewPager) again.findViewById(R.id.view_pager);
		assertFalse(again.isFinishing());
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		// a topic reader whose list is gone (topic cache slot 3 empty) closes instead of staying blank
		Intent topic = new Intent().putExtra("indexId", 0).putExtra("parentActivity", ContentActivitySource.TOPIC.getSourceCode());
		// The activity finishing during setup is the only thing asserted.
		assertTrue(Robolectric.buildActivity(Content.class, topic).setup().get().isFinishing());
	}
}
