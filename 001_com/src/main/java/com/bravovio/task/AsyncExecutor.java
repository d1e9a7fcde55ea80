/*
 * Starts an AsyncTask on the shared thread pool, so several can run in parallel.
 */
package com.bravovio.task;

import android.os.AsyncTask;

public class AsyncExecutor {

	@SuppressWarnings("unchecked")
	public static void execute(AsyncTask task, Object... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
