/*
 * Moves Runnables from a shared queue into an executor on its own thread until that thread is
 * interrupted. Polling with a 120-second timeout lets the loop recheck the interrupt flag at least
 * that often even when the queue stays empty.
 */
package com.wellalin.lezhi.utils.thread;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

class Worker implements Runnable{
	private BlockingQueue<Runnable> workQueue;  
	private Executor executor;
	
	public Worker(BlockingQueue<Runnable> workQueue, Executor executor) {
        this.workQueue = workQueue;
        this.executor = executor;
    }
	
	@Override
	public void run() {
		while(!Thread.currentThread().isInterrupted()){
            try{
                // Returns null after 120 seconds with no work, and in that case nothing is
                // executed.
                Runnable work = workQueue.poll(120, TimeUnit.SECONDS);
                Log.d("WorkQueue size is:", String.valueOf(workQueue.size()));
                if(work != null){
                    executor.execute(work);
                }
            }catch(Exception ex){
                Log.e("Thread Pool Worker", "run", ex);
            }
        }
        Log.d("Worker", "accept interruption");
	}
	
}
