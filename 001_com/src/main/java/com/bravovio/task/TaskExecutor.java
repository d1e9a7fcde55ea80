package com.bravovio.task;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs {@link BackgroundTask}s in named groups. A group has a thread limit: -1 is unbounded,
 * 1 runs its tasks one after another in the order they were queued.
 */
public class TaskExecutor {

	private static final String DEFAULT_GROUP = "default";

	private static final HashMap<String, ExecutorService> groups = new HashMap<>();
	private static final AtomicInteger nextId = new AtomicInteger(0);

	public static void createGroup(String name, int maxThreads) {
		synchronized (groups) {
			if (!groups.containsKey(name)) {
				ThreadFactory threads = daemonThreads(name);
				groups.put(name, maxThreads > 0 ? Executors.newFixedThreadPool(maxThreads, threads)
						: Executors.newCachedThreadPool(threads));
			}
		}
	}

	// Worker threads carry their group's name and never keep the process alive by themselves.
	private static ThreadFactory daemonThreads(final String name) {
		return new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger(0);

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
	}

	public static void initQueue(String name, int maxThreads) {
		createGroup(name, maxThreads);
	}

	public static int execute(BackgroundTask task) {
		return execute(DEFAULT_GROUP, task);
	}

	public static int execute(String group, BackgroundTask task) {
		if (task == null) {
			return 0;
		}
		ExecutorService executor;
		synchronized (groups) {
			executor = groups.get(group);
			if (executor == null) {
				// Groups nobody created are unbounded, except the two that must run in order.
				createGroup(group, "script".equals(group) || "single_web_task".equals(group) ? 1 : -1);
				executor = groups.get(group);
			}
		}
		synchronized (task) {
			if (task.taskId <= 0) {
				task.taskId = nextId.incrementAndGet();
			}
			task.queued = true;
		}
		executor.execute(task);
		return task.taskId;
	}

	public static int executeInQueue(String group, BackgroundTask task) {
		return execute(group, task);
	}

	public static int executeOnQueue(String group, BackgroundTask task) {
		return execute(group, task);
	}

	public static int executeWithTag(String group, BackgroundTask task) {
		return execute(group, task);
	}
}
