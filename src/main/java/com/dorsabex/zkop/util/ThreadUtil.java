/*
 * Runs tasks on one shared cached pool, which starts a new thread whenever none is idle.
 */
package com.dorsabex.zkop.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {
	// Unbounded: the tasks block in accept() for ever.
	private static ExecutorService pool = Executors.newCachedThreadPool();

	public static void execute(Runnable task) {
		pool.execute(task);
	}
}
