/*
 * Drives the eight popular tabs of PopularityContainer inside Main against the local server.
 * Host.addArticles grows the server's article store per category. The page size is set to 10, so
 * categories with 15 or 22 articles need a "more" footer. A footer view is present only while more
 * pages remain, and Host.rows counts the listed articles. The tests cover paging, refresh, a
 * pull-to-refresh that cancels "more", tabs that page on their own, and a row reused during a
 * fling that never takes a late picture. backgroundDone waits on AsyncTask's serial executor, and
 * list finds the current tab's ListView.
 */
package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.alibaba.fastjson.JSON;
import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.PopularityContainer;
import com.wellalin.lezhi.activity.PopularityContent;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.FileHelper;

import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.ReplacementServer;

/** The popular lists of the 8 category tabs, as Main opens them by default. */
@RunWith(RobolectricTestRunner.class)
public class PopularityTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void tabsListTheirCategoryPageOnRefreshAndOpenTheReader() {
		Host.addArticles(server.get(), 1, 12); // TECH: 3 seeded + 12 = 15, page size 10
		// 10 per page means 15 TECH articles take a full page 1 and a page 2 of 5.
		Host.setPageSize(10);
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		PopularityContainer pop = (PopularityContainer) main.getLocalActivityManager().getCurrentActivity();
		TabHost tabs = (TabHost) pop.findViewById(R.id.mytab);

		// another tab lists its own category
		tabs.setCurrentTab(1);
		final ListView ent = list(pop);
		// The second tab shows only its own category's 2 articles.
		Host.waitFor(() -> Host.rows(ent) == 2);
		assertEquals("音乐节阵容公布", Host.rowText(ent, 1, R.id.tv_title));
		assertEquals("暑期电影档开幕", Host.rowText(ent, 2, R.id.tv_title));

		tabs.setCurrentTab(0);
		final ListView tech = list(pop);
		// The first page came back full, with 10 rows, so the footer offers more.
		Host.waitFor(() -> tech.getFooterViewsCount() == 1);
		assertEquals(10, Host.rows(tech));
		Host.clickMore(tech);
		// Page 2 adds the last 5: 10 + 5 = 15.
		Host.waitFor(() -> Host.rows(tech) == 15);
		// refresh starts again from page 1, and "more" goes on from there
		pop.findViewById(R.id.ibtn_refresh_Recommend).performClick();
		Host.waitFor(() -> tech.getFooterViewsCount() == 1);
		// The refresh dropped back to the 10 rows of page 1. The later "more" again reaches 15,
		// which shows the page counter was reset.
		assertEquals(10, Host.rows(tech));
		Host.clickMore(tech);
		Host.waitFor(() -> Host.rows(tech) == 15);

		// Position 2 becomes indexId 1 below, so list positions are offset by one from article
		// indexes.
		tech.performItemClick(null, 2, 2);
		// The tab activity inside the container starts the reader, not Main.
		Intent read = shadowOf(pop.getCurrentActivity()).getNextStartedActivity();
		assertEquals(Content.class.getName(), read.getComponent().getClassName());
		assertEquals(1, read.getIntExtra("indexId", -1));
		// The reader gets all 15 loaded articles, not only the current page.
		assertEquals(15, JSON.parseArray(read.getStringExtra("JSONArray")).size());
	}

	@Test
	public void refreshAndMoreKeepTheListInStepAndEachTabPagesOnItsOwn() throws Exception {
		Host.setPageSize(10);
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		PopularityContainer pop = (PopularityContainer) main.getLocalActivityManager().getCurrentActivity();
		TabHost tabs = (TabHost) pop.findViewById(R.id.mytab);
		final ListView tech = list(pop);
		// The first load sees only the 3 seeded articles. The articles added next are seen only by
		// later requests.
		Host.waitFor(() -> Host.rows(tech) == 3);
		Host.addArticles(server.get(), 1, 12); // TECH: 15
		Host.addArticles(server.get(), 2, 20); // ENT: 22

		// the refreshed list takes the list's place only with the list's notice, on the main thread
		pop.findViewById(R.id.ibtn_refresh_Recommend).performClick();
		backgroundDone();
		// The background work is done, yet the list still shows the old 3 rows until the main
		// thread applies the result.
		assertEquals(3, Host.rows(tech));
		// After the looper runs, the refreshed page 1 shows 10 of the 15 rows, with a footer.
		Host.waitFor(() -> tech.getFooterViewsCount() == 1 && Host.rows(tech) == 10);

		// "more" cancelled by a pull to refresh (a tap on the header): the footer is idle again
		Host.clickMore(tech);
		((HeaderViewListAdapter) tech.getAdapter()).getView(0, null, tech).performClick();
		backgroundDone();
		shadowOf(Looper.getMainLooper()).idle();
		// The footer is the adapter's last view, and its progress bar must be hidden again.
		View footer = tech.getAdapter().getView(tech.getAdapter().getCount() - 1, null, tech);
		assertEquals(View.GONE, footer.findViewById(R.id.pb).getVisibility());

		// ENT's second page, then TECH's second page
		tabs.setCurrentTab(1);
		final ListView ent = list(pop);
		Host.waitFor(() -> ent.getFooterViewsCount() == 1);
		Host.clickMore(ent);
		// ENT has 22 articles: 10 + 10 = 20 after "more", with 2 still left.
		Host.waitFor(() -> Host.rows(ent) == 20);
		tabs.setCurrentTab(0);
		Host.clickMore(tech);
		// TECH goes on from its own page 1: 10 + 5 = 15. The short last page removes the footer.
		Host.waitFor(() -> tech.getFooterViewsCount() == 0);
		assertEquals(15, Host.rows(tech));
	}

	@Test
	public void aRowReusedWhileTheListFlingsNeverShowsItsFormerArticlesPicture() throws Exception {
		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		Host.setPageSize(10);
		// 3 seeded + 7 = 10 TECH articles, exactly one page.
		Host.addArticles(server.get(), 1, 7); // TECH: 10; the last two, below the screen, get pictures of their own
		for (ReplacementServer.Article a : server.get().articles.values()) {
			// The TECH articles with createAt 1 and 2 get their own thumbnail urls.
			if (a.category == 1 && a.createAt <= 2) {
				a.thumbnail = "http://localhost/images/late" + a.createAt + ".png";
			}
		}
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		final ListView tech = list((PopularityContainer) main.getLocalActivityManager().getCurrentActivity());
		Host.waitFor(() -> Host.rows(tech) == 10);
		// The wrapped adapter indexes articles only, without the list's header and footer.
		ListAdapter rows = ((HeaderViewListAdapter) tech.getAdapter()).getWrappedAdapter();
		// The listener is read by reflection because ListView does not expose it, so the test can
		// fire state changes itself.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(tech, "mOnScrollListener");

		View row = rows.getView(8, null, tech); // its picture (late2) starts loading
		scroll.onScrollStateChanged(tech, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// The same row view is handed back for position 9 during the fling.
		row = rows.getView(9, row, tech); // the row is reused for the next article while the list flings
		ImageView picture = (ImageView) row.findViewById(R.id.iv_thumbnail);
		// This is the drawable the row shows right after reuse, and it must still be the one at
		// the end.
		Drawable placeholder = picture.getDrawable();
		scroll.onScrollStateChanged(tech, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		final String late2 = "thumbnail/" + FileHelper.getSavedFileName("http://localhost/images/late2.png");
		// The loader's private cache check uses the key "thumbnail/" plus the saved file name. A
		// non-null result means late2 has finished loading.
		Host.waitForRealTime(() -> ReflectionHelpers.callInstanceMethod(AsyncImageLoader.getInstance(), "checkImageCache",
				ReflectionHelpers.ClassParameter.from(String.class, late2)) != null);
		Thread.sleep(200); // the loader hands the picture to the main thread
		shadowOf(Looper.getMainLooper()).idle();
		// The picture that finished late never reached the reused row.
		assertSame(placeholder, picture.getDrawable());
	}

	/** Waits until the AsyncTasks started so far (run one after another) are through their background work. */
	private static void backgroundDone() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The executor runs tasks one after another, so this countDown runs only after every task
		// queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
	}

	private static ListView list(PopularityContainer pop) {
		// The current tab's activity is a PopularityContent, and its list uses the
		// android.R.id.list id.
		return (ListView) ((PopularityContent) pop.getCurrentActivity()).findViewById(android.R.id.list);
	}
}
