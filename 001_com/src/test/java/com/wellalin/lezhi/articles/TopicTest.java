package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.TopicActivity;
import com.wellalin.lezhi.activity.TopicList;
import com.wellalin.lezhi.bean.Topic;
import com.wellalin.lezhi.business.TopicServices;
import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** B3: the topics of the left menu's "topic" item, then one topic's articles. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void topicsPageOnAndATopicListsItsArticlesForTheReader() {
		Host.setPageSize(2);
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		Host.menuRow(main, 2).performClick();
		TopicActivity topics = (TopicActivity) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) topics.findViewById(R.id.lv_listview_Recommend);
		Host.waitFor(() -> list.getFooterViewsCount() == 1 && Host.rows(list) == 2);
		Host.clickMore(list);
		Host.waitFor(() -> Host.rows(list) == 3);
		assertEquals("欧洲杯", Host.rowText(list, 3, R.id.topic_item_title));
		assertEquals("2", Host.rowText(list, 3, R.id.topic_item_count));

		list.performItemClick(null, 1, 1);
		Intent open = Host.started(main);
		assertEquals(TopicList.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("topicId", -1));

		TopicList topic = Robolectric.buildActivity(TopicList.class, open).setup().get();
		assertEquals("移动互联网", ((TextView) topic.findViewById(R.id.tv_title_Recommend)).getText().toString());
		final ListView articles = (ListView) topic.findViewById(R.id.lv_listview_Recommend);
		Host.waitFor(() -> articles.getFooterViewsCount() == 1 && Host.rows(articles) == 2);
		Host.clickMore(articles);
		Host.waitFor(() -> Host.rows(articles) == 3);

		articles.performItemClick(null, 2, 2);
		Intent read = Host.started(topic);
		assertEquals(Content.class.getName(), read.getComponent().getClassName());
		assertEquals(3, read.getIntExtra("parentActivity", -1));
		assertEquals(1, read.getIntExtra("indexId", -1));
		assertEquals(3, ArticleCache.getCachedArticles(3).size());
	}

	@Test
	public void aFailedPageIsFetchedAgainByTheNextMore() throws Exception {
		Host.setPageSize(2); // as the other test: the app keeps its preferences object
		TopicServices topics = TopicServices.getInstance();
		assertEquals(2, topics.getFirstPageTopics(RuntimeEnvironment.getApplication()).size());
		server.stop();
		assertEquals(0, topics.getNextPageTopics(RuntimeEnvironment.getApplication()).size());
		server.start();
		List<Topic> second = topics.getNextPageTopics(RuntimeEnvironment.getApplication());
		assertEquals("欧洲杯", second.get(0).getTitle());
	}
}
