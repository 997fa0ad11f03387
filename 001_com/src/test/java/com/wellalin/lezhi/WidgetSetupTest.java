package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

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
import org.robolectric.shadows.ShadowToast;

/** D5 the widget's sign-in screen (LezhiWidgetLogin) and configure screen (LezhiWidgetInit). */
@RunWith(RobolectricTestRunner.class)
public class WidgetSetupTest {
	@Rule public final ServerRule server = new ServerRule();

	@Test
	public void signInFromTheWidgetStartsItsServiceThenConfiguringReturnsTheWidgetId() {
		Application app = RuntimeEnvironment.getApplication();
		// tapped from the widget's sign-in view: a wrong password is refused, the right one starts the services
		LezhiWidgetLogin login = Robolectric.buildActivity(LezhiWidgetLogin.class, new Intent(app, LezhiWidgetLogin.class)).setup().get();
		Host.submit(login, "alice", "wrong");
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.login_error_invalid_username_password), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		Host.submit(login, "alice", "alice123");
		Host.waitFor(() -> login.isFinishing());
		assertEquals(NotificationServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent widget = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdateServices.class.getName(), widget.getComponent().getClassName());
		assertEquals(WidgetUpdateServices.LOGIN, widget.getIntExtra(WidgetUpdateServices.EXTRA_ACTION, 0));

		// a widget added by the signed-in user: its configure screen answers at once with the widget id
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, LezhiWidgetInit.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		LezhiWidgetInit init = Robolectric.buildActivity(LezhiWidgetInit.class, configure).setup().get();
		Host.waitFor(() -> init.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(init).getResultCode());
		assertEquals(7, shadowOf(init).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}
}
