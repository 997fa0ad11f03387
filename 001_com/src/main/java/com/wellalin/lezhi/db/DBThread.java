/*
 * Runs a background thread with its own Looper, and its constructor blocks until that Looper
 * exists, so getLooper() is non-null once construction returns.
 */
package com.wellalin.lezhi.db;

import android.os.Looper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DBThread implements Runnable {
	private Looper myLooper;

	private Lock lock = new ReentrantLock(false);

	public DBThread() {
		Thread thread = new Thread(this);
		thread.start();
		try {
			// Spins, taking and releasing the lock, until run() publishes the looper; the finally
			// block frees the last hold.
			while (true) {
				lock.lock();
				if (myLooper != null) {
					return;
				}
				lock.unlock();
			}
		} finally {
			lock.unlock();
		}
	}

	public Looper getLooper() {
		return myLooper;
	}

	@Override
	public void run() {
		try {
			lock.lock();
			Looper.prepare();
			myLooper = Looper.myLooper();
		} finally {
			lock.unlock();
		}
		Looper.loop();
	}

	public void quit() {
		myLooper.quit();
	}
}
