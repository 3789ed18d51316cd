/*
 * Builds a scheduled thread pool with its own thread factory and starts one fixed-rate task on it,
 * returning the executor so the caller can stop it.
 */
package com.lc.ibps.base.core.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Scheduled thread pools.
 */
public class ScheduledUtil {

	/**
	 * Starts a pool whose threads are named threadName-N and runs execution at a fixed rate: first
	 * after initialDelay, then every period. The threads are daemons, so they never keep a stopped
	 * application alive.
	 */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int corePoolSize, String threadName,
			long initialDelay, long period, TimeUnit unit, Function<Void, Void> execution) {
		// One counter per pool, so each pool's thread names start at -1.
		AtomicInteger count = new AtomicInteger(0);
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize, runnable -> {
			Thread thread = new Thread(runnable, threadName + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		// The function gets null on each run; if a run throws, the executor runs that task no
		// more, and runs never overlap.
		executor.scheduleAtFixedRate(() -> execution.apply(null), initialDelay, period, unit);
		return executor;
	}

}
