/*
 * Tests NotificationServices pulling alice's pushed bookmarks into MessageDao and their article
 * resources into resource.db, then posting notifications. pullBookmarks is also the setup for the
 * list and reader tests.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.bean.Message;
import com.wellalin.lezhi.business.LezhiBookmarkServices;
import com.wellalin.lezhi.db.MessageDao;
import com.wellalin.lezhi.db.ResourceDao;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.services.NotificationServices;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** NotificationServices: pushed bookmarks (alice has two) into resource.db with their resources; notifications. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkPullTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	/** Starts NotificationServices as Login does; its message checker runs at once. */
	static NotificationServices pullBookmarks() {
		// Creating the service and delivering one start command runs the message checker at once;
		// the wait ends when both bookmarks are stored.
		NotificationServices service = Robolectric.buildService(NotificationServices.class).create().startCommand(0, 1).get();
		Host.waitFor(() -> MessageDao.instance().getMessages(1, 10).size() == 2);
		return service;
	}

	@Test
	public void notificationServicePullsBookmarksWithResourcesAndNotifies() {
		// mark as unread, the first call on the shared async client, comes with the owner's header
		server.get().bookmark(2).read = true;
		// Bookmark 2 is first set read on the server, so the wait below proves the unread call
		// arrived.
		LezhiBookmarkServices.getInstance().asyncMarkAsUnread(2, null);
		Host.waitFor(() -> !server.get().bookmark(2).read);

		NotificationServices service = pullBookmarks();
		List<Message> list = MessageDao.instance().getMessages(1, 10);
		// The newest bookmark, id 2, comes first in the stored list.
		assertEquals(2, list.get(0).getMessageId());
		assertEquals("博物馆夜场开放", list.get(0).getTitle());
		// Opened read-only on the file itself, to count rows independently of ResourceDao.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(service.getFilesDir(), "resource.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		for (Message m : list) {
			// Resources can arrive after their messages, so each one is awaited by the message's
			// from value.
			Host.waitFor(() -> ResourceDao.instance().getResourceBySource(m.getFrom()) != null);
			assertTrue(ResourceDao.instance().getResourceBySource(m.getFrom()).getContent().startsWith("<p>"));
			// stored again when fetched again (the pull loads each one through two channels): still one row
			ResourceDao.instance().insertResource(ResourceDao.instance().getResourceBySource(m.getFrom()));
			assertEquals(1, DatabaseUtils.queryNumEntries(db, "resources", "source=?", new String[] { m.getFrom() }));
		}
		db.close();
		// the two-hourly notice (run now) has nothing preloaded; then the notification/count check (every 5
		// minutes), run now: new recommendations, preloaded (alice has no new message)
		ReflectionHelpers.callInstanceMethod(service, "showRecNotification", ClassParameter.from(boolean.class, false));
		((Runnable) ReflectionHelpers.getField(service, "checkUpdateTask")).run();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both tasks above were run directly through reflection instead of on their timers, so the
		// notification is already posted when it is read here.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(service.getText(R.string.local_service_new_rec_label), n.tickerText);
		// The tap intent is checked through its saved intent: it must carry act "rec" and
		// reloadSucc true.
		assertEquals("rec", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("act"));
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("reloadSucc", false));
	}
}
