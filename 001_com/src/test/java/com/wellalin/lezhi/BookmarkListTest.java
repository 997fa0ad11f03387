/*
 * One Robolectric test walks LezhiBookmark, opened from Main's left menu after
 * NotificationServices has pulled alice's two bookmarks. It checks the first-visit help overlay,
 * opening a row in BookmarkContent, removing and sharing through the long-press menu, and the
 * paging row that follows a full page.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.wellalin.lezhi.activity.BookmarkContent;
import com.wellalin.lezhi.activity.LezhiBookmark;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.db.MessageDao;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** LezhiBookmark from the left menu: the pulled bookmarks, help, open, remove, share. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void bookmarkListShowsHelpOpensReaderRemovesAndShares() {
		// Stores alice's two bookmarks locally before the screen opens.
		BookmarkPullTest.pullBookmarks();
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		Host.menuRow(main, 3).performClick();
		// The screen is a child activity hosted by Main's LocalActivityManager, not a separately
		// started one.
		LezhiBookmark bookmark = (LezhiBookmark) main.getLocalActivityManager().getCurrentActivity();
		// first visit: the help overlay, gone on a tap
		ViewGroup root = (ViewGroup) bookmark.findViewById(R.id.lv_listview_Recommend).getParent();
		// The overlay is the last child of the list's parent, so the type of that child tells
		// whether it is still shown.
		View help = root.getChildAt(root.getChildCount() - 1);
		assertTrue(help instanceof ImageView);
		help.performClick();
		assertFalse(root.getChildAt(root.getChildCount() - 1) instanceof ImageView);

		ListView list = (ListView) bookmark.findViewById(R.id.lv_listview_Recommend);
		// Three rows hold two bookmarks, so position 2 is the second bookmark and maps to indexId
		// 1 below.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("开源浏览器引擎更新", Host.rowText(list, 2, R.id.tv_title));

		list.performItemClick(null, 2, 2);
		Intent reader = Host.started(main);
		assertEquals(BookmarkContent.class.getName(), reader.getComponent().getClassName());
		assertEquals(1, reader.getIntExtra("indexId", -1));
		// The reader receives the whole list of two messages plus the index to start at.
		assertEquals(2, reader.getParcelableArrayListExtra("message_list").size());

		// long press on the first message: remove (server and local), then share the other
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		bookmark.onContextItemSelected(new RoboMenuItem(0));
		// Removal must reach both the server, where bookmark 2 is flagged deleted, and the local
		// store, where one message remains.
		Host.waitFor(() -> server.get().bookmark(2).deleted && MessageDao.instance().getMessages(1, 10).size() == 1);
		assertEquals(2, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		bookmark.onContextItemSelected(new RoboMenuItem(1));
		// The share action leaves its item in BShare's editorItem field, which is read by
		// reflection to check the title.
		BSShareItem shared = ReflectionHelpers.getField(BShare.instance(bookmark), "editorItem");
		assertEquals("开源浏览器引擎更新", shared.getTitle());

		// one bookmark a page: the "more" row follows it; a long press there offers no menu
		Host.setPageSize(1);
		// After the refresh with a page size of 1, the list holds the non-bookmark first row, one
		// bookmark and the row that follows it.
		bookmark.findViewById(R.id.ibtn_refresh_Recommend).performClick();
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
		// A true return means the long press was consumed without opening a context menu.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2));
	}
}
