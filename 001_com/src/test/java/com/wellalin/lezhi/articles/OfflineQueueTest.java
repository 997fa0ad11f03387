/*
 * Checks that a like and a read mark made with no connection reach the server later. Content is
 * opened with no network on the first default HotMan article. OfflineServices is run by hand from
 * the intent Content starts, and the queued rows are read back through DBHelper. The test then
 * reports a mobile connection and sends the connectivity broadcast. The service must deliver both
 * records to the server and empty the local queue. Destroying the service must leave no
 * connectivity receiver registered.
 */
package com.wellalin.lezhi.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;

import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.business.HotManBLL;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.services.OfflineServices;
import com.wellalin.lezhi.utils.DBHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** A like and a read mark made without a connection reach the server when it returns. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	@Test
	public void likeAndReadMadeOfflineAreSentWhenTheConnectionReturns() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The reader gets the default HotMan array for page 1 as JSON text, starting at index 0.
		Intent intent = new Intent().putExtra("JSONArray", HotManBLL.Instance().returnJsonArrayDefault(1).toString())
				.putExtra("indexId", 0).putExtra("isMyRe", true).putExtra("title", "HotMan");

		// -1 reports no active network.
		Host.setNetwork(-1);
		final Content content = Robolectric.buildActivity(Content.class, intent).setup().get();
		// the service the reader starts (the host runs it as Android would)
		Intent started = shadowOf(content).getNextStartedService();
		assertEquals(OfflineServices.class.getName(), started.getComponent().getClassName());
		// Flags 0 and start id 1, and the second start below uses start id 2.
		ServiceController<OfflineServices> service = Robolectric.buildService(OfflineServices.class, started).create()
				.startCommand(0, 1);
		// the next reader starts it again: one receiver stays registered
		service.startCommand(0, 2);
		// The count is taken across all of the app's registered receivers, so a second
		// registration would show as 2.
		assertEquals(1, connectivityReceivers(app));
		final ViewPager pager = (ViewPager) content.findViewById(R.id.view_pager);
		Host.waitFor(() -> pager.getAdapter() != null);
		// Opening the article queues a read mark and the tap queues a like, and each is waited for
		// as one stored row.
		content.findViewById(R.id.linearLayout_like_content).performClick();
		final DBHelper db = new DBHelper(app);
		Host.waitFor(() -> db.loadAllLikeInfo().size() == 1 && db.loadAllMarkAsReadInfo().size() == 1);
		// User 1001 and article 101 are the ones the reader showed.
		assertFalse(server.get().isLiked(1001, 101));
		assertFalse(server.get().isRead(1001, 101));

		Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		// The broadcast is sent by hand so that the service's registered receiver runs.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitFor(() -> server.get().isLiked(1001, 101) && server.get().isRead(1001, 101));
		// The local rows are removed only once they have been sent.
		Host.waitFor(() -> db.loadAllLikeInfo().isEmpty() && db.loadAllMarkAsReadInfo().isEmpty());
		service.destroy();
		assertEquals(0, connectivityReceivers(app));
	}

	/**
	 * Counts the registered receivers whose filter has CONNECTIVITY_ACTION, whoever registered
	 * them.
	 */
	private static int connectivityReceivers(Context app) {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf((Application) app).getRegisteredReceivers()) {
			n += w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION) ? 1 : 0;
		}
		return n;
	}
}
