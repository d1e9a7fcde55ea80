/*
 * Single-method callback that is handed a KeyEvent and returns a boolean.
 */
package com.bravovio.account.listener;

import android.view.KeyEvent;

public interface KeyListener {
	public boolean onKey(KeyEvent event);
}
