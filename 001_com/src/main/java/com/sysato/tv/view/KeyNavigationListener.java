/*
 * Directional key handlers for views, plus access to their current view.
 */
package com.sysato.tv.view;

import android.view.View;

public interface KeyNavigationListener {

	boolean KeyRight();
	boolean KeyLeft();
	boolean KeyTop();
	boolean KeyBottom();
	
	View getCurrentView();
}
