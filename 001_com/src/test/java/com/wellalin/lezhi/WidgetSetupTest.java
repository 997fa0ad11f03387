/*
 * Tests the widget's two sign-in paths while the local server starts with no one signed in. Widget
 * id 7 is bound to LezhiWidget, and WidgetUpdateServices is started by hand, because Robolectric
 * records started services without running them. Its RemoteViews are then polled through
 * ShadowAppWidgetManager until the sign-in text shows. The refused helper checks one failed
 * submit. The test signs in through LezhiWidgetLogin, hands the LOGIN intent that login starts
 * back to the same service controller, and waits for the first article. The configure screen,
 * opened again while signed in, then finishes at once with the widget id.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.wellalin.lezhi.activity.LezhiWidget;
import com.wellalin.lezhi.activity.LezhiWidgetInit;
import com.wellalin.lezhi.activity.LezhiWidgetLogin;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.services.NotificationServices;
import com.wellalin.lezhi.services.WidgetUpdateServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The widget's sign-in screen (LezhiWidgetLogin) and configure screen (LezhiWidgetInit); a widget bound
 * while signed out shows its articles once signed in through its sign-in text.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetSetupTest {
	@Rule public final ServerRule server = new ServerRule();

	/** The widget's first article title, null while it shows none. */
	private static String title(View widget) {
		// The sign-in layout has no title view, so findViewById returns null there.
		TextView t = (TextView) widget.findViewById(R.id.widget_item_title);
		return t == null ? null : t.getText().toString();
	}

	/** Empty and wrong passwords: the invalid-credentials toast (the n-th toast) and the dialog closed. */
	private static void refused(Activity screen, String password, int n) {
		// Host.submit fills in the sign-in dialog and submits it.
		Host.submit(screen, "alice", password);
		// ShadowToast is never reset in this test, so its count keeps growing. Callers pass 1, 2
		// and 3 in the order they submit.
		Host.waitFor(() -> ShadowToast.shownToastCount() == n);
		assertEquals(screen.getString(R.string.login_error_invalid_username_password), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The screen stays open after a refusal so the user can try again.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void signInFromTheWidgetShowsItsArticlesThenConfiguringReturnsTheWidgetId() {
		Application app = RuntimeEnvironment.getApplication();
		// a widget bound while signed out shows its sign-in text; the configure screen refuses an empty password
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Binds id 7 to the widget provider, so the service's updates for LezhiWidget reach this
		// id.
		widgets.bindAppWidgetId(7, new ComponentName(app, LezhiWidget.class));
		// Flags 0 and start id 1. The LOGIN intent later goes to the same controller as start id
		// 2.
		ServiceController<WidgetUpdateServices> service = Robolectric.buildService(WidgetUpdateServices.class).create().startCommand(0, 1);
		// The widget has a view only after the service's first update. R.id.message exists only in
		// the sign-in layout.
		Host.waitFor(() -> widgets.getViewFor(7) != null && widgets.getViewFor(7).findViewById(R.id.message) != null);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, LezhiWidgetInit.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		// The configure screen submits with an empty password, which gives the first toast.
		refused(Robolectric.buildActivity(LezhiWidgetInit.class, configure).setup().get(), "", 1);

		// tapped from the widget's sign-in view: empty and wrong passwords are refused, the right one starts the services
		widgets.getViewFor(7).findViewById(R.id.message).performClick();
		// The click's intent was only recorded, so the activity is built from that popped intent.
		LezhiWidgetLogin login = Robolectric.buildActivity(LezhiWidgetLogin.class, shadowOf(app).getNextStartedActivity()).setup().get();
		refused(login, "", 2);
		refused(login, "wrong", 3);
		Host.submit(login, "alice", "alice123");
		Host.waitFor(() -> login.isFinishing());
		// getNextStartedService pops in start order. After sign-in, NotificationServices is
		// started first and WidgetUpdateServices second.
		assertEquals(NotificationServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent widget = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdateServices.class.getName(), widget.getComponent().getClassName());
		// 0 is the fallback for a missing EXTRA_ACTION, so a missing action would fail this check.
		assertEquals(WidgetUpdateServices.LOGIN, widget.getIntExtra(WidgetUpdateServices.EXTRA_ACTION, 0));
		// The intent is delivered to the running service instance, which then loads the articles
		// for id 7.
		service.withIntent(widget).startCommand(0, 2);
		Host.waitFor(() -> "欧洲杯小组赛开战".equals(title(widgets.getViewFor(7))));

		// a widget added by the signed-in user: its configure screen answers at once with the widget id
		LezhiWidgetInit init = Robolectric.buildActivity(LezhiWidgetInit.class, configure).setup().get();
		// The configure screen finishes without asking for a password, because a user is now
		// signed in.
		Host.waitFor(() -> init.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(init).getResultCode());
		// The -1 fallback keeps a missing id apart from the expected 7.
		assertEquals(7, shadowOf(init).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}
}
