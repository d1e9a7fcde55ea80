package com.sysato.tv.cache;

import android.content.Context;

/**
 * One asynchronously loaded value. Request ids match responses to requests, so cancelled or stale
 * responses are ignored. -1 means none pending. A task can answer before load has returned its id,
 * so the answer waits on the entry's lock until the id is stored.
 */
public abstract class ExpiringCache<T> {
	T value = null;
	long loadedAt = 0;
	int pendingRequest = -1;

	public abstract int load(Context context);

	public synchronized void cancelRequest(int requestId) {
		if (requestId == pendingRequest)
			pendingRequest = -1;
	}

	public synchronized void onLoaded(int requestId, T result) {
		if (requestId == pendingRequest) {
			pendingRequest = -1;
			value = result;
			loadedAt = System.currentTimeMillis();
		}
	}

	public boolean isEmpty() {
		return value == null;
	}

	/**
	 * Drops values older than 3600000 ms (1 h). Starts a load only if none is pending, and returns
	 * the current value, possibly null, without waiting.
	 */
	public synchronized T get(Context context) {
		if (!isEmpty()) {
			long threshold = System.currentTimeMillis() - 3600000; // 1 hr
			if (loadedAt < threshold)
				clear();
		}
		if (isEmpty() && pendingRequest < 0)
			pendingRequest = load(context);
		return value;
	}

	public void clear() {
		pendingRequest = -1;
		value = null;
	}
}
