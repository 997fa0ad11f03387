package com.wellalin.lezhi.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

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

	/** Runs the main looper (advancing its clock) until the condition holds, for at most 20 s of real time. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.nanoTime() + 20000000000L;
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
}
