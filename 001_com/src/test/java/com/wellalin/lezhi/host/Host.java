package com.wellalin.lezhi.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.wellalin.lezhi.activity.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.ReplacementServer;

/**
 * What the tests share: the replacement server, and running the main looper while the app's own
 * threads (ThreadPool, AsyncTask) work.
 */
public final class Host {

	private Host() {
	}

	/** A fresh server on port 80 of the address the hosts file gives "localhost", seeded from its data file. */
	public static ReplacementServer startServer() {
		try {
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
		long end = System.nanoTime() + 60000000000L;
		try {
			while (!condition.call()) {
				if (System.nanoTime() > end) {
					throw new AssertionError("condition not met in time");
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper without moving its clock, for at most 60 s of real time: for what the app
	 * times with real time (java.util.Timer) while its delayed messages must wait.
	 */
	public static void waitForRealTime(Callable<Boolean> condition) {
		long end = System.nanoTime() + 60000000000L;
		try {
			while (!condition.call()) {
				if (System.nanoTime() > end) {
					throw new AssertionError("condition not met in time");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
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
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Adds n more articles of a category to the server (ids from 9001 on, older than the seeded ones). */
	public static void addArticles(ReplacementServer server, int category, int n) {
		synchronized (server) {
			for (int i = 1; i <= n; i++) {
				ReplacementServer.Article a = new ReplacementServer.Article();
				a.id = 9000 + server.articles.size() + 1;
				a.category = category;
				a.title = "文章" + a.id;
				a.summary = "摘要" + a.id;
				a.content = "<p>正文" + a.id + "</p>";
				a.from = "来源";
				a.thumbnail = "";
				a.createAt = i;
				server.articles.put(a.id, a);
			}
		}
	}

	/** The list page size the user sets (prefs "lezhi", default_page_size). */
	public static void setPageSize(int size) {
		RuntimeEnvironment.getApplication().getSharedPreferences("lezhi", Context.MODE_PRIVATE).edit()
				.putString("default_page_size", String.valueOf(size)).commit();
	}

	/** The rows of a pull-to-refresh list without its header and footers, -1 before it has an adapter. */
	public static int rows(ListView list) {
		return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Taps a list's "more" footer. */
	public static void clickMore(ListView list) {
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.findViewById(R.id.rl_rl_More).performClick();
	}
}
