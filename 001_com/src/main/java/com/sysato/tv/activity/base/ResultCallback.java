/*
 * Generic single-method hook that delivers one result value of type T.
 */
package com.sysato.tv.activity.base;

public interface ResultCallback<T> {
	void onResult(T object);
}
