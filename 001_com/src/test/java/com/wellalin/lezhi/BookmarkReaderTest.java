package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.wellalin.lezhi.activity.BookmarkContent;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.bean.Message;
import com.wellalin.lezhi.business.LezhiBookmarkServices;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.http.BookmarkJavascriptImpl;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * D2 BookmarkContent with the extras LezhiBookmark gives: the page gets its resource, the opened and the paged-to are marked read,
 * the last page is told, zoom. Robolectric's WebView runs no script, so the page's calls into the bridge
 * are made here.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkReaderTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void readerShowsTheFetchedResourceMarksReadPagesAndZooms() {
		BookmarkPullTest.pullBookmarks();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarkContent.class);
		intent.putExtra("indexId", 0);
		intent.putParcelableArrayListExtra("message_list", (ArrayList<Message>) LezhiBookmarkServices.getInstance().getMessageList(1, 40));
		BookmarkContent reader = Robolectric.buildActivity(BookmarkContent.class, intent).setup().get();
		// the first row (bookmark 2, the newest) is marked read when opened, the next one when paged to
		Host.waitFor(() -> server.get().bookmark(2).read);
		ViewGroup pager = (ViewGroup) reader.findViewById(R.id.view_pager);
		Host.waitFor(() -> pager.getChildCount() == 2);
		WebView page = (WebView) pager.getChildAt(0);
		// the page is told to load its content once the reader has the resource
		Host.waitFor(() -> "javascript:loadContent(1)".equals(shadowOf(page).getLastLoadedUrl()));
		BookmarkJavascriptImpl js = (BookmarkJavascriptImpl) shadowOf(page).getJavascriptInterface("lezhi");
		assertTrue(js.getContent(js.getArticleId()).contains("博物馆每周五延长开放至晚上九点"));

		assertFalse(server.get().bookmark(1).read);
		reader.findViewById(R.id.btn_next_page).performClick();
		Host.waitFor(() -> server.get().bookmark(1).read);
		reader.findViewById(R.id.btn_next_page).performClick();
		assertEquals(reader.getString(R.string.content_page_is_bottom), ShadowToast.getTextOfLatestToast());

		reader.findViewById(R.id.content_top_zoom_in).performClick();
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:applyFont("));
	}
}
