/*
 * Base worker that lets one worker per tag run its work at a time. doWork claims the tag's shared
 * WorkerStateRegistry entry, runs the subclass's runWork and then releases the entry in a finally
 * block. A worker that finds the tag already taken skips runWork and still reports success.
 */
package com.lanveria.unity.background;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class should take care of preventing multiple workers with the same
 * tag in flight
 *
 * Any subclass needs to pass the tag that identifies the SINGLETON
 *
 */
public abstract class SingletonWorker extends Worker {
	private String tag;
	private Logger logger = LoggerFactory.getLogger(SingletonWorker.class);
	static private ConcurrentHashMap<String, SingletonWorker> running = new ConcurrentHashMap<String, SingletonWorker>();   

	public SingletonWorker(String TAG, Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		this.tag = TAG;
	}

	@Override
	public ListenableWorker.Result doWork() {

		// Success is the default, so a skipped duplicate, or a runWork that throws, still returns
		// success.
		ListenableWorker.Result result = ListenableWorker.Result.success();

		this.logger.info("Request to start worker from new unique worker: " +  this.getId() + " with tag " + tag);

		// isNotRunning is only a quick check. The synchronized tryMarkRunning decides, so two
		// workers that both pass the first check cannot both start.
		if (isNotRunning() && tryMarkRunning()) {

			this.logger.info("Starting new unique worker: " +  this.getId() + " with tag " + tag);
			try {
				result = this.runWork(); 
			}
			catch (Exception e) {
				this.logger.info("Logging unhandled exception: " + e);
			}
			finally {
				// Release happens only on the path that claimed the tag, so a skipped duplicate
				// never frees another worker's claim.
				this.markFinished();
					LoggerFactory.getLogger(SingletonWorker.class).info("Finishing unique worker: " +  this.getId() + " with tag " + tag);
			}
		}
		else {
			this.logger.info("Not starting duplicate unique worker: " +  this.getId() + " with tag " + tag + " an existing worker is already in operation");
		}
		
		return result;
	}
	public abstract ListenableWorker.Result runWork();
	
	protected boolean isNotRunning() {
		return ! WorkerStateRegistry.forTag(tag).isRunning();
	}
	protected void markFinished() {
		WorkerStateRegistry.forTag(tag).release();
	}
	protected boolean tryMarkRunning() {
		return  WorkerStateRegistry.forTag(tag).tryStart();
	}

    
}
