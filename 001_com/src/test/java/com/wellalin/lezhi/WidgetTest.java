/*
 * Exercises the home-screen widget while signed in, since the rule is given a user and password.
 * Sending the update broadcast for bound id 7 makes LezhiWidget start WidgetUpdateServices. The
 * test pops that intent and runs the service through a ServiceController. The widget is then read
 * back as inflated RemoteViews with getViewFor(7). After a destroy and a restart, the test waits
 * for the timed flip and taps next, prev and the title. It then signs out from Main's left menu
 * and passes the recorded LOGOUT intent to the same controller, and a later flip must leave the
 * sign-in view in place.
 */
package com.wellalin.lezhi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.wellalin.lezhi.activity.Content;
import com.wellalin.lezhi.activity.LezhiWidget;
import com.wellalin.lezhi.activity.LezhiWidgetLogin;
import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.bean.Article;
import com.wellalin.lezhi.host.Host;
import com.wellalin.lezhi.host.ServerRule;
import com.wellalin.lezhi.services.WidgetUpdateServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget: the update broadcast starts WidgetUpdateServices; articles, prev/next, tap; sign-in
 * view after logout; a destroyed service pages no more. The service's updateAppWidget(ComponentName, ...) reaches the bound widget through
 * host/ShadowWidgetManager (a Robolectric limit).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * The rule signs the given user in on the local server, so the widget asks for recommended
	 * articles rather than sign-in.
	 */
	@Rule public final ServerRule server = new ServerRule("alice", "alice123");

	private static String title(View widget) {
		// The title view exists only in the article layout. Once the sign-in layout replaces it,
		// this returns null.
		TextView t = (TextView) widget.findViewById(R.id.widget_item_title);
		return t == null ? null : t.getText().toString();
	}

	@Test
	public void widgetPagesRecommendedArticlesOpensContentAndShowsSignInAfterLogout() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.bindAppWidgetId(7, new ComponentName(app, LezhiWidget.class));
		// The broadcast names only id 7, the one bound above.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7 }));
		// peek waits without removing the intent, and the next line then pops it.
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdateServices.class.getName(), start.getComponent().getClassName());
		// Flags 0 and start id 1. Start id 2 is used for the LOGOUT intent later.
		ServiceController<WidgetUpdateServices> service = Robolectric.buildService(WidgetUpdateServices.class, start).create().startCommand(0, 1);

		Host.waitFor(() -> widgets.getViewFor(7) != null && title(widgets.getViewFor(7)) != null);
		assertEquals("欧洲杯小组赛开战", title(widgets.getViewFor(7)));
		// destroyed and started again: only the new service pages the widget (the sign-in view below stays)
		service.destroy();
		service = Robolectric.buildService(WidgetUpdateServices.class, start).create().startCommand(0, 1);
		// the widget flips by itself every 5 s; next and prev are tapped right after a flip
		Host.waitFor(() -> "马拉松报名开启".equals(title(widgets.getViewFor(7))));
		widgets.getViewFor(7).findViewById(R.id.widget_next).performClick();
		// Idling the main looper runs the work the click posted before the view is read.
		shadowOf(Looper.getMainLooper()).idle();
		// next moves from the second article to the third, and prev below goes back to the second.
		assertEquals("小微企业贷款新政", title(widgets.getViewFor(7)));
		widgets.getViewFor(7).findViewById(R.id.widget_prev).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("马拉松报名开启", title(widgets.getViewFor(7)));
		widgets.getViewFor(7).findViewById(R.id.widget_item_title).performClick();
		Intent content = shadowOf(app).getNextStartedActivity();
		assertEquals(Content.class.getName(), content.getComponent().getClassName());
		// The Content intent carries the article list, and the title just tapped has article id
		// 402.
		assertEquals(402L, content.<Article>getParcelableArrayListExtra("articleList").get(0).getArticleId());

		// logout from the left menu restarts the service with LOGOUT: the sign-in view, still there after the 5 s flip
		Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		// While signed in, the left menu's login button asks for logout, and the positive button
		// confirms it.
		main.getLocalActivityManager().getActivity("leftmenu").findViewById(R.id.menu_topbar_ib_login).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent logout = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdateServices.LOGOUT, logout.getIntExtra(WidgetUpdateServices.EXTRA_ACTION, 0));
		// The LOGOUT intent goes to the live service as start id 2.
		service.withIntent(logout).startCommand(0, 2);
		Host.waitFor(() -> widgets.getViewFor(7).findViewById(R.id.widget_item_title) == null);
		// 6 s is more than one 5 s flip period, so a leftover flip task would have replaced the
		// sign-in view by now.
		Thread.sleep(6000);
		shadowOf(Looper.getMainLooper()).idle();
		TextView signIn = (TextView) widgets.getViewFor(7).findViewById(R.id.message);
		assertEquals(app.getString(R.string.widget_need_signin), signIn.getText().toString());
		// The sign-in text opens LezhiWidgetLogin, the screen WidgetSetupTest signs in through.
		signIn.performClick();
		assertEquals(LezhiWidgetLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
