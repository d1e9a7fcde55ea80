/*
 * Declares onDone, a single no-argument hook for signalling that some work has finished.
 */
package com.sysato.tv.activity.base;

public interface Callback {
	void onDone();
}
