/*
 * Logs out twice in one test: first through LeftMenu's login button, then through Settings' row 1.
 * Each time the confirm dialog is cancelled first, to prove nothing changes. ServerRule is given
 * an account, so the test starts with user id 1001 signed in. Before each logout, cached.txt is
 * created in the app's cache folder so that its removal can be checked. assertLoggedOut takes the
 * next stopped service from the shadow's queue. The cancel paths assert that the same queue is
 * empty, which fails if a cancelled dialog stopped a service.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrilin.utils.BSUtils;
import com.wellalin.lezhi.activity.LeftMenu;
import com.wellalin.lezhi.activity.Login;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.PopularityContainer;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.RecommendList;
import com.wellalin.lezhi.activity.Settings;
import com.wellalin.lezhi.business.LoginBLL;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.info.UserInfo;
import com.wellalin.lezhi.services.NotificationServices;
import com.wellalin.lezhi.services.WidgetUpdateServices;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Logout, from LeftMenu's login button and from Settings' logout row. One test only: Robolectric keeps
 * the app's singletons (LoginBLL holds the first Application) across the tests of a class, while it gives
 * each test a new Application (a Robolectric limit), so a class can log in for one test.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void logoutFromLeftMenuAndSettingsClearsSessionAndOffersLogin() throws Exception {
		// The act extra set to rec makes Main open on RecommendList, as the next line asserts.
		Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra("act", "rec")).setup().get();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof RecommendList);
		cached().createNewFile();
		// LeftMenu is a child activity held by Main's LocalActivityManager under the id leftmenu.
		LeftMenu leftMenu = (LeftMenu) main.getLocalActivityManager().getActivity("leftmenu");
		View login = leftMenu.findViewById(R.id.menu_topbar_ib_login);

		// Cancelled: nothing changes.
		login.performClick();
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		// No stopped service means the cancel left NotificationServices running.
		assertNull(shadowOf(app).getNextStoppedService());
		assertEquals(1001L, (long) UserInfo.getLezhiUserId(app));

		login.performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		// After the confirmed logout, Main switches to PopularityContainer, and the wait ends once
		// that is the current child.
		Host.waitFor(() -> main.getLocalActivityManager().getCurrentActivity() instanceof PopularityContainer);
		assertLoggedOut();
		Intent widget = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdateServices.class.getName(), widget.getComponent().getClassName());
		// The widget service is started with the LOGOUT action. The 0 is only the default returned
		// if the extra is missing.
		assertEquals(WidgetUpdateServices.LOGOUT, widget.getIntExtra(WidgetUpdateServices.EXTRA_ACTION, 0));
		// The menu now offers login: its button and the Recommend row open Login.
		login.performClick();
		// Signed out, the same button starts Login directly instead of showing the confirm dialog.
		assertEquals(Login.class.getName(), shadowOf(leftMenu).getNextStartedActivity().getComponent().getClassName());
		Host.menuRow(main, 0).performClick();
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Again from Settings (LeftMenu's settings button), its row 1 reading "logout".
		LoginBLL.Instance().TryLogIn("alice", "alice123");
		cached().createNewFile();
		leftMenu.findViewById(R.id.menu_topbar_ib_setting).performClick();
		// Settings is built from the intent LeftMenu started, as the system would do.
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(leftMenu).getNextStartedActivity()).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.setting_list);
		assertEquals("小爱", ((TextView) settings.findViewById(R.id.text_username)).getText().toString());
		assertEquals(settings.getString(R.string.settings_logout), list.getAdapter().getItem(1));
		// Position and id are both 1; this row is the logout entry only while signed in.
		list.performItemClick(null, 1, 1);
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStoppedService());
		list.performItemClick(null, 1, 1);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		// Row 1 switches to the login text once logout completes, and that is what the wait
		// watches.
		Host.waitFor(() -> settings.getString(R.string.settings_login).equals(list.getAdapter().getItem(1)));
		assertLoggedOut();
		list.performItemClick(null, 1, 1);
		// Signed out, the same row starts Login for a result.
		assertEquals(Login.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private void assertLoggedOut() {
		// The cache folder went (the popular list shown after logout may cache anew).
		assertFalse(cached().exists());
		assertEquals(-1L, (long) UserInfo.getLezhiUserId(app));
		assertNull(((LezhiApplication) app).getLezhiUserId());
		// Every shared preference reached through BSUtils must be gone.
		assertTrue(BSUtils.getSharedPreference(app).getAll().isEmpty());
		assertEquals(NotificationServices.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	private static File cached() {
		// The folder is made first so that createNewFile can succeed. The path is joined to the
		// file name with no separator added, so the file lands inside the folder only if getSDPATH
		// ends in one.
		new File(FileHelper.getSDPATH()).mkdirs();
		return new File(FileHelper.getSDPATH() + "cached.txt");
	}
}
