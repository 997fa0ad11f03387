package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** B1: the popular lists of the 8 category tabs, as Main opens them by default. */
@RunWith(RobolectricTestRunner.class)
public class PopularityTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void tabsListTheirCategoryPageOnRefreshAndOpenTheReader() {
		Host.addArticles(server.get(), 1, 12); // TECH: 3 seeded + 12 = 15, page size 10
		Host.setPageSize(10);
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		PopularityContainer pop = (PopularityContainer) main.getLocalActivityManager().getCurrentActivity();
		TabHost tabs = (TabHost) pop.findViewById(R.id.mytab);

		// another tab lists its own category
		tabs.setCurrentTab(1);
		final ListView ent = list(pop);
		Host.waitFor(() -> Host.rows(ent) == 2);
		assertEquals("音乐节阵容公布", Host.rowText(ent, 1, R.id.tv_title));
		assertEquals("暑期电影档开幕", Host.rowText(ent, 2, R.id.tv_title));

		tabs.setCurrentTab(0);
		final ListView tech = list(pop);
		Host.waitFor(() -> tech.getFooterViewsCount() == 1);
		assertEquals(10, Host.rows(tech));
		Host.clickMore(tech);
		Host.waitFor(() -> Host.rows(tech) == 15);
		// refresh starts again from page 1, and "more" goes on from there
		pop.findViewById(R.id.ibtn_refresh_Recommend).performClick();
		Host.waitFor(() -> tech.getFooterViewsCount() == 1);
		assertEquals(10, Host.rows(tech));
		Host.clickMore(tech);
		Host.waitFor(() -> Host.rows(tech) == 15);

		tech.performItemClick(null, 2, 2);
		Intent read = shadowOf(pop.getCurrentActivity()).getNextStartedActivity();
		assertEquals(Content.class.getName(), read.getComponent().getClassName());
		assertEquals(1, read.getIntExtra("indexId", -1));
		assertEquals(15, JSON.parseArray(read.getStringExtra("JSONArray")).size());
	}

	private static ListView list(PopularityContainer pop) {
		return (ListView) ((PopularityContent) pop.getCurrentActivity()).findViewById(android.R.id.list);
	}
}
