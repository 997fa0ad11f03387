/*
 * Drives three reader classes directly instead of through a reader activity: an ArticleChannel
 * over a one-article list, the related-articles markup built by LezhiJavascriptImpl_new, and a
 * LezhiViewPager receiving taps. Article 102 on the server first gets a title longer than a line,
 * so article 101's related list has to shorten it. The pager part asserts nothing and passes as
 * long as both touch sequences are dispatched without an exception.
 */
package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.cache.ArticleChannel;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.http.LezhiJavascriptImpl_new;
import com.wellalin.lezhi.ui.LezhiViewPager;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The reader's parts that nothing in the app calls (ArticleChannel, LezhiJavascriptImpl_new, LezhiViewPager). */
@RunWith(RobolectricTestRunner.class)
public class ReaderPartsTest {
	/**
	 * Logs in before the test body runs, so the article lookups below are made as the signed-in
	 * user.
	 */
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void oneArticleListsLongRelatedTitlesAndRepeatedTouches() {
		String longTitle = "开源浏览器引擎更新：新版本改进了脚本性能，支持更多网页标准，页面加载更快，占用内存更少，开发者工具也有新功能，"
				+ "插件接口保持兼容，旧网页无需修改即可运行，移动版本同步发布";
		// The title is changed on the server before anything is fetched, so article 101's related
		// articles carry the long form.
		server.get().articles.get(102L).title = longTitle;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// a channel over a list of one article reads that article
		Article one = ArticleServices.Instance().getArticleById(101);
		ArticleChannel channel = new ArticleChannel(Collections.singletonList(one));
		channel.moveTo(0);
		// Reading index 0 after moveTo(0) must give back the single article the channel was built
		// on.
		assertEquals(101, channel.readArticle(0).getArticleId());

		// a related title too long for its line is cut to a start of it and an ellipsis
		String related = new LezhiJavascriptImpl_new(null, activity, null, one).buildRelatedList(one.getRelatedArticles());
		// If the ellipsis is missing, indexOf returns -1 and substring throws, so a title shown in
		// full also fails this line.
		assertTrue(longTitle.startsWith(related.substring(related.indexOf("开源浏览器引擎更新"), related.indexOf("\u2026"))));

		// the pager takes one touch after another
		LezhiViewPager pager = new LezhiViewPager(activity);
		for (int i = 0; i < 2; i++) {
			// Each round gets fresh timestamps, so the second down/up pair is a new gesture rather
			// than a continuation of the first.
			long t = SystemClock.uptimeMillis();
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		}
	}
}
