/*
 * Clicks the rows of SettingsActivity's five-row preference list and reads each result back
 * through SystemInfo. Rows 0, 1, 2 and 4 are toggles, and each one's first click turns it off. Row
 * 0 also stops or starts NotificationServices. Row 3 opens a choice dialog for the page size.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.wellalin.lezhi.activity.SettingsActivity;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.services.NotificationServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The preference screen, read back through SystemInfo. A class of its own: SystemInfo keeps the
 * preferences of the first Application of the class, and Robolectric gives each test a new one (a Robolectric limit).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void preferencesAreReadBackAndNotificationsStopAndStart() {
		Application app = RuntimeEnvironment.getApplication();
		SettingsActivity prefs = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = prefs.getListView();
		assertEquals(5, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		assertFalse(SystemInfo.isOpenNotification(app));
		assertEquals(NotificationServices.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// A second click turns notifications back on and starts the service again.
		list.performItemClick(null, 0, 0);
		assertTrue(SystemInfo.isOpenNotification(app));
		assertEquals(NotificationServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		list.performItemClick(null, 1, 1);
		assertFalse(SystemInfo.isAutoLoadMore(app));
		list.performItemClick(null, 2, 2);
		assertFalse(SystemInfo.isLoadPicOnlyWIFI(app));
		list.performItemClick(null, 4, 4);
		assertFalse(SystemInfo.isReadability(app));
		// The page size is 40 before the dialog on row 3 is used.
		assertEquals(40, SystemInfo.getDefaultPageSize(app));
		list.performItemClick(null, 3, 3);
		// Idling the main looper lets the dialog appear before it is read. Idling again after the
		// pick lets the saved value land, and list item 1 gives a page size of 20.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20, SystemInfo.getDefaultPageSize(app));
	}
}
