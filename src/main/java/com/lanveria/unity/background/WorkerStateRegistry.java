/*
 * Keeps one state object per tag, created on first lookup, that records whether a SingletonWorker
 * holds that tag. tryStart claims the tag only when it is free, and release frees it.
 * concurrentCount follows each claim and stays at 0 or 1 in normal use, and the warnings log when
 * it leaves that range.
 */
package com.lanveria.unity.background;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Tracks, per tag, whether a SingletonWorker is currently running
 *
 */
public class WorkerStateRegistry   { 
	private Logger logger = LoggerFactory.getLogger(SingletonWorker.class);

	private boolean running;
	private String tag;
	private int concurrentCount;
	private static final ConcurrentHashMap<String, WorkerStateRegistry> states  = new ConcurrentHashMap<String, WorkerStateRegistry>();   
	
	private WorkerStateRegistry(String tag) {
		this.tag = tag;
		this.running = false;
		this.concurrentCount=0;
		logger.info("Initialising worker state for " + this.tag);
	}
	/**
	 * The method is static and synchronized, so two threads asking for a new tag get the same
	 * instance instead of each creating one.
	 */
	public static synchronized WorkerStateRegistry forTag(String tag) { 
		if (states.get(tag) == null) states.put(tag, new WorkerStateRegistry(tag));
		return states.get(tag);

	}

	public synchronized boolean isRunning() {
		if (this.concurrentCount > 1)  logger.warn("Multiple threads workers running concurrently for " + this.tag + "  when there shouldn't be !!");
		return this.running;
	}
	
	public synchronized void release() {
		if (this.concurrentCount < 1)  logger.warn("Request to cancel running worker " + this.tag + "  when there shouldn't be !!");
		// Releasing a tag that was never claimed only logs a warning and leaves running and
		// concurrentCount unchanged.
		if (this.running) {
			this.running= false;
			this.concurrentCount--;
		}
		else {
			logger.warn("Call too reset worker when it wasn't running");
		}
	}
	
	public synchronized boolean tryStart() {
		boolean result = false;
		if (! this.running) {
			result = true;
			this.running = true;
			this.concurrentCount++;
			if (this.concurrentCount > 1)  logger.warn("Multiple threads workers running concurrently for " + this.tag + "  when there shouldn't be !!");
		}
		return result;
	}

}
