package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.wellalin.lezhi.activity.AlbumActivity;
import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.business.HotManBLL;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.http.LezhiJavascriptImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** B4: the reader as a list opens it, with its page and the `lezhi` bridge the page calls. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void readerShowsTheArticleLikesItAndMarksItRead() throws Exception {
		// what PopularityContent hands over for its first row: the list and the row's index
		Intent intent = new Intent();
		intent.putExtra("JSONArray", HotManBLL.Instance().returnJsonArrayDefault(1).toString());
		intent.putExtra("indexId", 0);
		intent.putExtra("isMyRe", true);
		intent.putExtra("title", "HotMan");
		final Content content = Robolectric.buildActivity(Content.class, intent).setup().get();
		final ViewPager pager = (ViewPager) content.findViewById(R.id.view_pager);
		Host.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
		Host.waitFor(() -> server.get().isRead(1001, 101));

		WebView page = (WebView) pager.getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("lezhi.asyncGetContent"));
		LezhiJavascriptImpl lezhi = (LezhiJavascriptImpl) shadowOf(page).getJavascriptInterface("lezhi");
		assertEquals("新一代手机芯片发布", lezhi.getTitle());
		assertEquals("科技日报", lezhi.getFrom());
		lezhi.asyncGetContent(101);
		Host.waitFor(() -> "javascript:loadRelatedArticles(101)".equals(shadowOf(page).getLastLoadedUrl()));
		assertTrue(lezhi.getContent(101).contains("source_url=\"http://localhost/images/chip.png\""));
		assertTrue(lezhi.getRelatedArticle(101).contains("开源浏览器引擎更新"));

		content.findViewById(R.id.linearLayout_like_content).performClick();
		Host.waitFor(() -> server.get().isLiked(1001, 101));

		// a tap on the page's picture opens the album, a related link a reader of the related articles
		lezhi.displayImg("http://localhost/images/chip.png");
		Intent album = shadowOf(content).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("http://localhost/images/chip.png", album.getStringExtra("path"));
		lezhi.loadArticle(101, "1");
		Intent related = Host.started(content);
		assertEquals(1, related.getIntExtra("indexId", -1));
		assertEquals(2, related.getParcelableArrayListExtra("articleList").size());

		// the next pages are marked read as they show (103 alice had read already)
		content.findViewById(R.id.btn_next_page).performClick();
		content.findViewById(R.id.btn_next_page).performClick();
		Host.waitFor(() -> server.get().isRead(1001, 102));
	}
}
