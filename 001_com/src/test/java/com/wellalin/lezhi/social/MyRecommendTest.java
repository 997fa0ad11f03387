/*
 * Checks the liked-articles list opened from item 4 of Main's side menu, with one like seeded on
 * top of the fixture's like of article 801. It covers the row tap that starts Content and the
 * four-item long-press menu for comment, share, unlike and mark read. Then, with a page size of
 * one, it checks that the load-more footer gets no article menu and still loads after a
 * pull-to-refresh interrupts it. Adapter position 0 is the pull-to-refresh header, so an article's
 * index in Content is its position minus one.
 */
package com.wellalin.lezhi.social;

import static com.wellalin.lezhi.social.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.fenrilin.ShareEditorActivity;
import com.wellalin.lezhi.activity.CommentPost;
import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.MyRecommend;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

/** The logged-in user's liked articles, from the left menu's item. */
@RunWith(RobolectricTestRunner.class)
public class MyRecommendTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void menuItemListsLikedArticlesOpensContentAndUnlikes() {
		// Stamped with the current time, this like is the newest, so article 101 lands on row 1
		// above the fixture's liked article.
		ReplacementServer.Like like = new ReplacementServer.Like();
		like.userId = 1001;
		like.articleId = 101;
		like.time = System.currentTimeMillis();
		server.get().likes.add(like);
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		Host.menuRow(main, 4).performClick();
		final MyRecommend my = (MyRecommend) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) my.findViewById(R.id.lv_listview_MyRecommend);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == 2);
		// Measure and layout with fixed bounds create the child views, so getChildAt returns real
		// rows.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		// newest like first; row 0 is the pull-to-refresh header
		assertEquals("新一代手机芯片发布", text(list.getChildAt(1), R.id.tv_titleItem_MyRecommend));
		assertEquals("家常菜的十个窍门", text(list.getChildAt(2), R.id.tv_titleItem_MyRecommend));

		// Position 2 is the second article: Content gets indexId 1, because the header is
		// excluded, and both articles as a JSON array.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent content = shadowOf(main).getNextStartedActivity();
		// The intent may be started by the hosting Main or by MyRecommend itself, so both shadows
		// are tried.
		if (content == null) {
			content = shadowOf(my).getNextStartedActivity();
		}
		assertEquals(Content.class.getName(), content.getComponent().getClassName());
		assertEquals(1, content.getIntExtra("indexId", -1));
		assertEquals(2, JSON.parseArray(content.getStringExtra("JSONArray")).size());

		// long-press the liked, unread article: its menu offers unlike and mark read
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		ContextMenuBuilder menu = new ContextMenuBuilder(my);
		list.createContextMenu(menu);
		assertEquals(4, menu.size());
		assertEquals("取消喜欢", menu.findItem(2).getTitle().toString());
		assertEquals("标为已读", menu.findItem(3).getTitle().toString());
		// Item 0 starts CommentPost with the article's id; item 1 starts ShareEditorActivity
		// through the application context, as BShare.showShareEditor starts it with a new-task
		// flag.
		my.onContextItemSelected(menu.findItem(0));
		Intent comment = shadowOf(my).getNextStartedActivity();
		assertEquals(CommentPost.class.getName(), comment.getComponent().getClassName());
		assertEquals(101, comment.getLongExtra("id", 0));
		my.onContextItemSelected(menu.findItem(1));
		assertEquals(ShareEditorActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		my.onContextItemSelected(menu.findItem(2));
		my.onContextItemSelected(menu.findItem(3));
		// Unlike and mark-read reach the server asynchronously, so the test waits; article 801
		// staying liked shows that only the pressed row changed.
		Host.waitFor(() -> !server.get().isLiked(1001, 101) && server.get().isRead(1001, 101));
		assertTrue(server.get().isLiked(1001, 801));

		// a page of one: "more" is not an article; a load-more that a pull-to-refresh cuts short leaves "more" working
		Host.setPageSize(1);
		for (long article : new long[] { 102, 501 }) {
			ReplacementServer.Like l = new ReplacementServer.Like();
			l.userId = 1001;
			l.articleId = article;
			server.get().likes.add(l);
		}
		// The header view is taken from the adapter and clicked to start a refresh, which now
		// returns one row plus the load-more footer.
		final View pull = list.getAdapter().getView(0, null, list);
		pull.performClick();
		Host.waitFor(() -> Host.rows(list) == 1 && list.getFooterViewsCount() == 1);
		int last = list.getAdapter().getCount() - 1;
		final View more = list.getAdapter().getView(last, null, list);
		// A long press on the footer returns true, so it is consumed and no article menu opens.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, more, last, last));
		Host.clickMore(list);
		pull.performClick();
		// After the refresh cuts the load short, the footer's progress bar must be gone and the
		// footer still present.
		Host.waitFor(() -> more.findViewById(R.id.pb).getVisibility() == View.GONE && list.getFooterViewsCount() == 1);
		Host.clickMore(list);
		// A second load-more then brings the list to two rows.
		Host.waitFor(() -> Host.rows(list) == 2);
	}
}
