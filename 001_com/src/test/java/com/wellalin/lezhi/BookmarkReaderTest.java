/*
 * One Robolectric test opens BookmarkContent on alice's two pulled bookmarks and follows it page
 * by page. It waits for the pages and calls the "lezhi" bridge object in place of the page script.
 * It then checks the read marks on the server, the last-page toast, the zoom script, link handling
 * and the toolbar.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.wellalin.lezhi.activity.BookmarkContent;
import com.wellalin.lezhi.activity.BrowserActivity;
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
 * BookmarkContent with the extras LezhiBookmark gives: the page gets its resource, the opened and the paged-to are marked read,
 * the last page is told, zoom, links, the toolbar after a second reader, the error message. Robolectric's WebView runs no script, so the page's calls into the bridge
 * are made here.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkReaderTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void readerShowsTheFetchedResourceMarksReadPagesAndZooms() {
		// bookmark 1's article has no text on the server
		server.get().articles.get(server.get().bookmark(1).articleId).content = null;
		// Pulling after the article text is removed means the second page's fetch later fails and
		// gets showErrorMessage.
		BookmarkPullTest.pullBookmarks();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarkContent.class);
		intent.putExtra("indexId", 0);
		// Index 0 together with the first 40 stored messages, the same extras LezhiBookmark
		// passes.
		intent.putParcelableArrayListExtra("message_list", (ArrayList<Message>) LezhiBookmarkServices.getInstance().getMessageList(1, 40));
		BookmarkContent reader = Robolectric.buildActivity(BookmarkContent.class, intent).setup().get();
		// the first row (bookmark 2, the newest) is marked read when opened, the next one when paged to
		Host.waitFor(() -> server.get().bookmark(2).read);
		ViewGroup pager = (ViewGroup) reader.findViewById(R.id.view_pager);
		// Both bookmark pages must exist as pager children before they are inspected.
		Host.waitFor(() -> pager.getChildCount() == 2);
		WebView page = (WebView) pager.getChildAt(0);
		// the page is told to load its content once the reader has the resource
		Host.waitFor(() -> "javascript:loadContent(1)".equals(shadowOf(page).getLastLoadedUrl()));
		// The bridge registered as "lezhi" is read only after loadContent(1) has reached the page;
		// calling it directly takes the script's part.
		BookmarkJavascriptImpl js = (BookmarkJavascriptImpl) shadowOf(page).getJavascriptInterface("lezhi");
		assertTrue(js.getContent(js.getArticleId()).contains("博物馆每周五延长开放至晚上九点"));
		// the next page (bookmark 1) fails to load: it gets the error message as one script string
		WebView next = (WebView) pager.getChildAt(1);
		Host.waitFor(() -> "javascript:loadContent(1)".equals(shadowOf(next).getLastLoadedUrl()));
		BookmarkJavascriptImpl nextJs = (BookmarkJavascriptImpl) shadowOf(next).getJavascriptInterface("lezhi");
		// This is the async content call the page script makes; for the article without text, the
		// reader answers with showErrorMessage.
		nextJs.asyncGetContent(nextJs.getArticleId());
		Host.waitFor(() -> shadowOf(next).getLastLoadedUrl().startsWith("javascript:showErrorMessage("));
		// The error HTML is passed as one single-quoted JavaScript string, so its inner quotes are
		// escaped with backslashes.
		assertEquals("javascript:showErrorMessage('<div id=\\'loading_hint\\'>" + reader.getString(R.string.str_loading_resource) + "</div>')",
				shadowOf(next).getLastLoadedUrl());

		// No paging has happened yet, so bookmark 1 is still unread.
		assertFalse(server.get().bookmark(1).read);
		reader.findViewById(R.id.btn_next_page).performClick();
		Host.waitFor(() -> server.get().bookmark(1).read);
		reader.findViewById(R.id.btn_next_page).performClick();
		// On the last page, next does not advance and shows the bottom toast instead.
		assertEquals(reader.getString(R.string.content_page_is_bottom), ShadowToast.getTextOfLatestToast());

		reader.findViewById(R.id.content_top_zoom_in).performClick();
		// Zooming in applies the new size through an applyFont script on the current page.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:applyFont("));

		// a link followed in the article opens in the app's browser, not in the page that has the bridge
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.example.com/news.html"));
		// The true return above means the WebView does not follow the link itself; the reader
		// starts BrowserActivity with the URL instead.
		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://www.example.com/news.html", browser.getStringExtra("url"));

		// a second reader opened over this one (as a related article opens one); back here, a tap after a fling
		// shows the toolbar again
		Robolectric.buildActivity(BookmarkContent.class, intent).setup();
		View toolbar = ((ViewGroup) reader.findViewById(R.id.topMenu)).getChildAt(0);
		// Before the gestures, the first reader's toolbar is invisible.
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		Host.swipeUp(reader);
		Host.tap(reader);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
	}
}
