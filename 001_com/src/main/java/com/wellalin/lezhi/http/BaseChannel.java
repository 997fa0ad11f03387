/*
 * Runs Task objects on a ThreadPoolExecutor built in init from the constants below, with an
 * unbounded LinkedBlockingQueue as its work queue. addTask counts each submission in remain and
 * then submits it. clearTaskQueue drops tasks still waiting in that queue. shutdown and
 * shutdownNow stop the pool once, guarded by the shared isShutdown flag.
 */
package com.wellalin.lezhi.http;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通道，通过线程池的方式执行任务
 *
 */
public class BaseChannel {
    protected static final String TAG = "ResourceChannel";
    
    /**********初始化参数*******************/
    public static final int CORE_THREAD_NUMBER = 3;
    public static final int MAX_THREAD_NUMBER = 8;
    public static final long KEEP_ALIVE = 30;
    public static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    public static final int INIT_TASK_QUEUE_SIZE = 10;
    
    protected ThreadPoolExecutor executor;
    
    private BlockingQueue<Runnable> workQueue;

    private volatile boolean isShutdown;
    
    protected AtomicInteger remain = new AtomicInteger(0);
    
    public BaseChannel() {
        init();
    }
    
    protected void init() {
        workQueue = new LinkedBlockingQueue<Runnable>();
        
        // The first 3 tasks each start a core thread; further tasks wait in workQueue until a
        // thread is free.
        executor = new ThreadPoolExecutor(CORE_THREAD_NUMBER, MAX_THREAD_NUMBER, KEEP_ALIVE, TIME_UNIT, workQueue, new ThreadPoolExecutor.CallerRunsPolicy());
    }
    
    public void addTask(Task task) {
        remain.incrementAndGet();
        // submit wraps the task in a Future that is dropped here, so an exception thrown by the
        // task stays inside that Future and is not raised on the worker thread.
        executor.submit(task);
    }
    
    public void clearTaskQueue() {
        // Removes only tasks that have not started; running tasks continue.
        workQueue.clear();
    }
    
    public void shutdown() {
        if (!isShutdown) {
            isShutdown = true;
            executor.shutdown();
        }
    }
    
    /**
     * Returns the tasks that never started, or null if either shutdown method already ran.
     */
    public List<Runnable> shutdownNow() {
        List<Runnable> runs = null;
        if (!isShutdown) {
            isShutdown = true;
            runs = executor.shutdownNow();
        }
        
        return runs;
    }
    
    public int getRemain() {
        return remain.get();
    }
}
