/*
 * Covers the topic list reached from Main's left menu and the article list of one topic, both
 * paging with a page size of 2. The first test checks that refreshing twice leaves one footer,
 * that "more" fills the rest, and that a row opens the next screen with its id or index, with the
 * articles handed over in ArticleCache slot 3. The second test stops the server during "more",
 * then starts a fresh one, on both lists. refreshTwice is shared with RecommendTest and waits for
 * the refresh work to finish before returning.
 */
package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.TopicActivity;
import com.wellalin.lezhi.activity.TopicList;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The topics of the left menu's "topic" item, then one topic's articles. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void topicsPageOnAndATopicListsItsArticlesForTheReader() throws Exception {
		// Two per page: the first load shows 2 rows and a footer, and one "more" brings the rest.
		Host.setPageSize(2);
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		// Row 2 of the left menu opens the topics screen inside Main.
		Host.menuRow(main, 2).performClick();
		TopicActivity topics = (TopicActivity) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) topics.findViewById(R.id.lv_listview_Recommend);
		Host.waitFor(() -> list.getFooterViewsCount() == 1 && Host.rows(list) == 2);
		refreshTwice(topics.findViewById(R.id.ibtn_refresh_Recommend));
		assertEquals(1, list.getFooterViewsCount());
		Host.clickMore(list);
		Host.waitFor(() -> Host.rows(list) == 3);
		// Position 3 is the third topic, after the header at 0; its count view shows the topic's
		// article count as text.
		assertEquals("欧洲杯", Host.rowText(list, 3, R.id.topic_item_title));
		assertEquals("2", Host.rowText(list, 3, R.id.topic_item_count));

		// Position 1 is the first topic, and its intent carries topic id 2.
		list.performItemClick(null, 1, 1);
		Intent open = Host.started(main);
		assertEquals(TopicList.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("topicId", -1));

		TopicList topic = Robolectric.buildActivity(TopicList.class, open).setup().get();
		// The topic screen's title is the topic's name taken from the intent.
		assertEquals("移动互联网", ((TextView) topic.findViewById(R.id.tv_title_Recommend)).getText().toString());
		final ListView articles = (ListView) topic.findViewById(R.id.lv_listview_Recommend);
		Host.waitFor(() -> articles.getFooterViewsCount() == 1 && Host.rows(articles) == 2);
		refreshTwice(topic.findViewById(R.id.ibtn_refresh_Recommend));
		assertEquals(1, articles.getFooterViewsCount());
		// a long press on the footer (row 3) is no article's: no menu
		assertTrue(articles.getOnItemLongClickListener().onItemLongClick(articles, null, 3, 3));
		Host.clickMore(articles);
		Host.waitFor(() -> Host.rows(articles) == 3);

		// Position 2 is the second row, so indexId is 1; the reader gets the whole three-article
		// list through cache slot 3.
		articles.performItemClick(null, 2, 2);
		Intent read = Host.started(topic);
		assertEquals(Content.class.getName(), read.getComponent().getClassName());
		assertEquals(3, read.getIntExtra("parentActivity", -1));
		assertEquals(1, read.getIntExtra("indexId", -1));
		assertEquals(3, ArticleCache.getCachedArticles(3).size());
	}

	@Test
	public void aFailedMoreKeepsItsFooterAndTheNextMoreFetchesThatPage() throws Exception {
		Host.setPageSize(2); // as the other test: the app keeps its preferences object
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		Host.menuRow(main, 2).performClick();
		final ListView list = (ListView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.lv_listview_Recommend);
		Host.waitFor(() -> list.getFooterViewsCount() == 1 && Host.rows(list) == 2);
		moreFailsOnceThenFetchesThatPage(list);
		assertEquals("欧洲杯", Host.rowText(list, 3, R.id.topic_item_title));

		// The intent is built by hand with the id and the name, as the topics screen would send
		// them.
		Intent open = new Intent().putExtra("topicId", 2).putExtra("topicName", "移动互联网");
		TopicList topic = Robolectric.buildActivity(TopicList.class, open).setup().get();
		final ListView articles = (ListView) topic.findViewById(R.id.lv_listview_Recommend);
		Host.waitFor(() -> articles.getFooterViewsCount() == 1 && Host.rows(articles) == 2);
		moreFailsOnceThenFetchesThatPage(articles);
	}

	/** "More" while the server is down keeps the footer; once it is back, "more" fetches the next page. */
	private void moreFailsOnceThenFetchesThatPage(final ListView list) {
		// With no server, the "more" request fails.
		server.stop();
		Host.clickMore(list);
		// The footer is the adapter's last position; its progress bar going away means the failed
		// request has ended.
		final View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		Host.waitFor(() -> footer.findViewById(R.id.pb).getVisibility() == View.GONE);
		// After the failure the footer stays, so "more" can be tried again.
		assertEquals(1, list.getFooterViewsCount());
		// start() makes a fresh server seeded as before, so the page that failed is still there to
		// fetch.
		server.start();
		Host.clickMore(list);
		Host.waitFor(() -> Host.rows(list) == 3);
	}

	/** Taps the refresh button twice in a row and lets both taps' work finish. */
	static void refreshTwice(View refresh) throws InterruptedException {
		// Two taps before anything runs, so both refreshes are under way at once.
		refresh.performClick();
		refresh.performClick();
		CountDownLatch done = new CountDownLatch(1);
		// Queued behind whatever the taps put on the serial executor, the countdown runs only
		// after that work is done.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown); // AsyncTasks run one after another
		done.await();
		// The results of that work are posted to the main looper, and idle delivers them before
		// returning.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
