/*
 * Opens Main with act=rec for the signed-in user and checks the RecommendList screen. It pages
 * with a page size of 10, and repeated refresh leaves one footer. It also checks a long press on
 * the footer, liking, marking read and unliking through the context menu, and opening the reader.
 * The server's stores show the like and read marks the app sent, and the reader's intent and
 * ArticleCache slot 1 show how the list is handed over.
 */
package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.RecommendList;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The signed-in user's recommendations, as the launcher opens Main with act=rec. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void recommendationsPageOnTakeLikesAndReadMarksAndOpenTheReader() throws Exception {
		// With a page size of 10, the first load fills rows 1 to 10 and a "more" footer follows.
		Host.setPageSize(10);
		Intent start = new Intent().putExtra("act", "rec").putExtra("isFirst", true);
		Main main = Robolectric.buildActivity(Main.class, start).setup().get();
		final RecommendList rec = (RecommendList) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) rec.findViewById(R.id.lv_listview_Recommend);
		// The footer appears only once the first page is in, so this also waits for the load.
		Host.waitFor(() -> list.getFooterViewsCount() == 1);
		assertEquals(10, Host.rows(list));
		// Two refreshes in a row must not leave two footers.
		TopicTest.refreshTwice(rec.findViewById(R.id.ibtn_refresh_Recommend));
		assertEquals(1, list.getFooterViewsCount());
		// a long press on the footer (row 11) is no article's: no menu
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 11, 11));
		Host.clickMore(list);
		// The second page adds the remaining 7, giving 17.
		Host.waitFor(() -> Host.rows(list) == 17);

		// long-press the first row (unread first, newest first: 401), then like, mark read, unlike
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// Menu item 2 is like and item 3 is mark read, both applied to the row that was
		// long-pressed.
		rec.onContextItemSelected(new RoboMenuItem(2));
		rec.onContextItemSelected(new RoboMenuItem(3));
		Host.waitFor(() -> server.get().isLiked(1001, 401) && server.get().isRead(1001, 401));
		assertEquals("lezhi:401", server.get().readFeedback(1001, 401)); // the read mark carries the article's feedback
		// Long-pressing the same row again and choosing item 2 a second time takes the like back.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		rec.onContextItemSelected(new RoboMenuItem(2));
		Host.waitFor(() -> !server.get().isLiked(1001, 401));

		// Position 3 is the third row, since the header takes position 0, so the reader gets
		// indexId 2.
		list.performItemClick(null, 3, 3);
		Intent read = Host.started(main);
		assertEquals(Content.class.getName(), read.getComponent().getClassName());
		assertEquals(2, read.getIntExtra("parentActivity", -1));
		assertEquals(2, read.getIntExtra("indexId", -1));
		// The whole 17-row list, not just one page, is handed to the reader through cache slot 1.
		assertEquals(17, ArticleCache.getCachedArticles(1).size());
	}
}
