/*
 * Gathers the helpers the tests share: starting the ReplacementServer, running the main looper
 * until a condition holds, and imitating a user's taps, swipes, menu picks and logins. Both
 * waitFor forms check the condition before each step and run the looper between checks, so work
 * posted back from the app's own threads gets delivered. They give up after about 60 s of real
 * time. setNetwork, setPageSize and login change state the app reads later, so tests call them
 * before the screen that depends on it. login also points the app's singletons at the current
 * test's Application.
 */
package com.wellalin.lezhi.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellalin.lezhi.activity.Main;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.business.LoginBLL;
import com.wellalin.lezhi.business.WeiboBLL;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.ReplacementServer;

/**
 * What the tests share: the replacement server (see ServerRule), running the main looper while the app's own
 * threads (ThreadPool, AsyncTask) work, and the steps many tests take as a user does.
 */
public final class Host {

	private Host() {
	}

	/** A fresh server on port 80 of the address the hosts file gives "localhost", seeded from its data file. */
	public static ReplacementServer startServer() {
		try {
			// Any failure to start, such as the port being taken, becomes an unchecked exception
			// so that rules and tests need no throws clause.
			return ReplacementServer.start(80);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper (advancing its clock) until the condition holds, for at most 60 s of real time
	 * (a busy machine is slow).
	 */
	public static void waitFor(Callable<Boolean> condition) {
		// Each step moves the looper clock 200 ms and then sleeps 20 ms, so delayed messages fire
		// while the app's background threads get real time to work.
		waitFor(condition, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)), 20);
	}

	/**
	 * Runs the main looper without moving its clock, for at most 60 s of real time: for what the app
	 * times with real time (java.util.Timer) while its delayed messages must wait.
	 */
	public static void waitForRealTime(Callable<Boolean> condition) {
		// idle runs only messages that are already due, and the 50 ms sleep gives real-time timers
		// a chance to fire.
		waitFor(condition, () -> shadowOf(Looper.getMainLooper()).idle(), 50);
	}

	/** Takes the step, then sleeps for the pause, until the condition holds (at most 60 s of real time). */
	private static void waitFor(Callable<Boolean> condition, Runnable step, long pause) {
		// Real time is measured with nanoTime, so advancing the looper clock does not count toward
		// the 60 s limit.
		long end = System.nanoTime() + 60000000000L;
		try {
			// The condition is checked first, so one that already holds returns without running
			// the looper at all.
			while (!condition.call()) {
				if (System.nanoTime() > end) {
					throw new AssertionError("condition not met in time");
				}
				step.run();
				Thread.sleep(pause);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The device's connection: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
	public static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// A negative type sets no active network, so the app sees no connection; otherwise a
		// connected NetworkInfo of that type is set.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Adds n more articles of a category to the server (ids from 9000 + its article count + 1 on, 9018 with the seed alone; older than the seeded ones). */
	public static void addArticles(ReplacementServer server, int category, int n) {
		// The store is changed under the server's own lock, so code that synchronizes on the same
		// server does not see it half filled.
		synchronized (server) {
			for (int i = 1; i <= n; i++) {
				ReplacementServer.Article a = new ReplacementServer.Article();
				// The map grows with each put, so ids follow one another: with 17 articles stored,
				// the first new one is 9018, then 9019, and so on.
				a.id = 9000 + server.articles.size() + 1;
				a.category = category;
				a.title = "文章" + a.id;
				a.summary = "摘要" + a.id;
				a.content = "<p>正文" + a.id + "</p>";
				a.from = "来源";
				a.thumbnail = "";
				// createAt runs 1 to n, so among the added articles the last one is the newest.
				a.createAt = i;
				server.articles.put(a.id, a);
			}
		}
	}

	/** The list page size the user sets (prefs "lezhi", default_page_size). */
	public static void setPageSize(int size) {
		// commit writes at once, so a screen built right after this line reads the new size.
		RuntimeEnvironment.getApplication().getSharedPreferences("lezhi", Context.MODE_PRIVATE).edit()
				.putString("default_page_size", String.valueOf(size)).commit();
	}

	/** The rows of a pull-to-refresh list without its header and footers, -1 before it has an adapter. */
	public static int rows(ListView list) {
		// Counting the wrapped adapter leaves out the header and the "more" footer that the
		// HeaderViewListAdapter adds.
		return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Taps a list's "more" footer. */
	public static void clickMore(ListView list) {
		// The footer is the last adapter position; asking the adapter for it returns the footer
		// view that the list holds.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.findViewById(R.id.rl_rl_More).performClick();
	}

	/** The text of a view in a list's row, as the list's adapter makes the row. */
	public static String rowText(ListView list, int position, int id) {
		// Positions are the list's own, header included, so position 1 is the first row.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Row {@code row} of Main's left menu. */
	public static View menuRow(Main main, int row) {
		// getChildAt counts visible child views, so this works only for a row that is on screen.
		return ((ListView) main.getLocalActivityManager().getActivity("leftmenu").findViewById(R.id.left_menu_list)).getChildAt(row);
	}

	/** The next activity {@code screen} starts, once it has. */
	public static Intent started(Activity screen) {
		// peek waits without taking the intent; the get below then takes it, so the next call sees
		// the activity after it.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** A quick upward swipe (a fling) across the screen. */
	public static void swipeUp(Activity screen) {
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 300, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160, 200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160, 100, 0));
		// Half a second of looper time lets the fling and anything it posts run before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A tap in the middle of the screen. */
	public static void tap(Activity screen) {
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
		// Down and up at the same point 50 ms apart, with no move, so it is read as a tap.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Presses a button of the latest dialog (an AlertDialog) and runs the main looper. */
	public static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// The button's click usually posts the dismiss and listener work, and idle runs it before
		// returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills a login form (Login's, LezhiWidgetLogin's) and taps its login button. */
	public static void submit(Activity screen, String name, String password) {
		((EditText) screen.findViewById(R.id.edt_userName_Login)).setText(name);
		((EditText) screen.findViewById(R.id.edt_passWord_Login)).setText(password);
		// The tap starts the login; a caller that needs the result waits for it.
		screen.findViewById(R.id.btn_login_Login).performClick();
	}

	/**
	 * Logs in as the app does, in a class of more than one test. Robolectric makes a new Application
	 * for each test while the app's singletons (LoginBLL, WeiboBLL) keep the first one; they are pointed at
	 * this test's.
	 */
	public static void login(String name, String password) throws Exception {
		// The field is private, so reflection is the only way to reach it from here.
		Field loginApp = LoginBLL.class.getDeclaredField("application");
		loginApp.setAccessible(true);
		loginApp.set(LoginBLL.Instance(), RuntimeEnvironment.getApplication());
		Field weiboApp = WeiboBLL.class.getDeclaredField("application");
		weiboApp.setAccessible(true);
		// The field is set with a null target, so it is static; it is cleared here.
		weiboApp.set(null, null);
		LoginBLL.Instance().TryLogIn(name, password);
	}

	/** What the server answers at this url, as bytes. */
	public static byte[] fetch(String url) throws Exception {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
