/*
 * Provides one process-wide pool that runs work on a bounded ThreadPoolExecutor in two ways.
 * addTask submits straight to the executor and returns a Future. addTaskToQueue appends to an
 * unbounded workQueue, which a Worker running on a single scheduler thread drains into the
 * executor one item at a time. The shutdown methods clear queued work not yet handed over and stop
 * both the scheduler and the executor.
 */
package com.wellalin.lezhi.utils.thread;

import android.util.Log;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPool {
	
	public final static int CORE_THREAD_NUMBER = 2;
	public final static int MAX_THREAD_NUMBER = 4;
	public final static long KEEP_ALIVE = 15;
	public final static TimeUnit TIME_UNIT = TimeUnit.SECONDS;
	public final static int INIT_TASK_QUEUE_SIZE = 100;
		
	private final static ThreadPool pool = new ThreadPool();
	
	private final BlockingQueue<Runnable> threadQueue;
	private final BlockingQueue<Runnable> workQueue;
	private final ThreadPoolExecutor executor;
	private final Worker worker;
	private final ScheduledExecutorService scheduler;
	
	private ThreadPool() {
		// The executor grows past 2 threads only once its 100-slot queue is full, and it stops at
		// 4. Beyond that CallerRunsPolicy runs the task on the submitting thread; for queued work
		// that is the Worker's thread, which stops draining until the task ends.
		threadQueue = new ArrayBlockingQueue<Runnable>(INIT_TASK_QUEUE_SIZE);
		workQueue = new LinkedBlockingQueue<Runnable>();
		executor = new ThreadPoolExecutor(CORE_THREAD_NUMBER, MAX_THREAD_NUMBER, KEEP_ALIVE, TIME_UNIT, threadQueue, new ThreadPoolExecutor.CallerRunsPolicy());
		worker = new Worker(workQueue, executor);
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// The Worker loops on the scheduler's only thread for as long as it is not interrupted.
		scheduler.execute(worker);
	}
	
	public static ThreadPool getInstance() {
		return pool;
	}
	
	public Future<?> addTask(Runnable task) {
		return executor.submit(task);
	}
	
	public boolean removeTask(Runnable task) {
		// Matches only entries still waiting in threadQueue. addTask's submit wraps each Runnable
		// in a FutureTask, so only Runnables passed in by the Worker's execute can be matched.
		return executor.remove(task);
	}
	
	public Future<?> addTask(Callable<?> task) {
		return executor.submit(task);
	}
	
	public void addTaskToQueue(Runnable task) {
		if (task != null) {
			workQueue.offer(task);
			Log.d("workQueue size is:", String.valueOf(workQueue.size()));
		}
	}
	
	public void removeTaskFromQueue(Runnable task) {
		if (task != null) {
			workQueue.remove(task);
		}
	}

	public void clearWorkQueue() {
		workQueue.clear();
	}
	
	public void shutdown() {
		workQueue.clear();
		scheduler.shutdown();
		executor.shutdown();
	}
	
	public List<Runnable> shutdownNow() {
		workQueue.clear();
		scheduler.shutdown();
		// The returned list holds tasks that were waiting in the executor's queue; the items
		// cleared from workQueue are not included.
		return executor.shutdownNow();
	}
	
	public ThreadPoolExecutor getExecutor() {
		return executor;
	}
}
