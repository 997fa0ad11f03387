/*
 * Checks that loading the TECH list makes the app fetch each article of that category into
 * ArticleCache in the background, so that the reader still finds one after the connection is gone.
 * The test adds articles on the ReplacementServer, opens Main, and waits for the list rows. It
 * then waits for the cache to hold every category-1 article on the server, and only after that
 * cuts the network.
 */
package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.PopularityContainer;
import com.wellalin.lezhi.business.ArticleServices;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

/** A list's load preloads its articles (batches of 10), which the reader then finds offline. */
@RunWith(RobolectricTestRunner.class)
public class PreloadTest {
	/**
	 * No user is given, so the rule starts the server without logging in.
	 */
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void listLoadPreloadsItsArticlesForReadingOffline() {
		Host.addArticles(server.get(), 1, 22); // 25 TECH articles (9018 to 9039 added): batches of 10, 10 and 5
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		PopularityContainer pop = (PopularityContainer) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) pop.getCurrentActivity().findViewById(android.R.id.list);
		Host.waitFor(() -> Host.rows(list) == 25);
		// Loading the rows is not enough: preloading runs after the list shows, so the test waits
		// until every category-1 article on the server, seeded or added, has a cached copy.
		Host.waitFor(() -> {
			for (ReplacementServer.Article a : server.get().articles.values()) {
				if (a.category == 1 && ArticleCache.getArticleById(a.id) == null) {
					return false;
				}
			}
			return true;
		});

		// With no active network the lookup below can only be answered from the cache; the
		// expected title is the "文章" + id form that addArticles gives.
		Host.setNetwork(-1);
		assertEquals("文章9018", ArticleServices.Instance().getArticleById(9018).getTitle());
	}
}
