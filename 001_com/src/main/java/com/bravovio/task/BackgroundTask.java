package com.bravovio.task;

import android.content.Context;

/**
 * A unit of work run by {@link TaskExecutor} on one of its groups.
 * run() calls onStarted, then runTask; when runTask throws, onFailure and then onCancelled
 * follow. onFinished always comes last.
 */
public abstract class BackgroundTask implements Runnable {

	protected Context context;

	// Given by TaskExecutor when the task is queued; unique and above zero.
	protected int taskId;

	// Set once the task has been handed to an executor, so start/execute never queue it twice.
	volatile boolean queued;

	public BackgroundTask() {
	}

	public BackgroundTask(Context context) {
		this.context = context;
	}

	protected abstract void runTask();

	protected void onStarted() {
	}

	protected void onFinished() {
	}

	protected void onFailure() {
	}

	protected void onCancelled() {
	}

	@Override
	public final void run() {
		try {
			onStarted();
			runTask();
		} catch (Throwable e) {
			onFailure();
			onCancelled();
		} finally {
			onFinished();
		}
	}

	public int start() {
		if (!queued) {
			TaskExecutor.execute(this);
		}
		return taskId;
	}

	public int execute() {
		return start();
	}
}
