/*
 * Hosts an AppManagerView as the screen content and drives it from remote-control keys.
 * createContentView builds the view from the intent's "TYPE" extra and keeps it in contentView,
 * and handleKeyEvent forwards key-down presses to it. Because handleKeyEvent dereferences
 * contentView, it relies on createContentView having run first.
 */
package com.sysato.tv;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.view.layout.AppManagerView;

public class DownloadActivity extends BaseVideoActivity {
    private AppManagerView contentView;
	
	@Override
	protected View createContentView(Bundle savedInstanceState) {
		// "TYPE" defaults to 0 when the extra is absent, and the value goes to AppManagerView
		// unchanged.
		int type = getIntent().getIntExtra("TYPE", 0);
		contentView = new AppManagerView(this, type);
		
		return contentView;
	}
	
	@Override
	protected void releaseResources() {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected boolean handleKeyEvent(KeyEvent event) {
		// Every event, key-up included, resets the idle timer before any filtering.
		super.resetIdleTimer();
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
					contentView.showMenu();
					break;
				case KeyEvent.KEYCODE_BACK:
					finish();
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					contentView.KeyLeft();
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					contentView.KeyRight();
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					contentView.KeyTop();
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					contentView.KeyBottom();
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					// Select and enter click whatever view the AppManagerView reports as current;
					// a null result means nothing is clicked.
					View v = contentView.getCurrentView();
					if (v != null) {
						v.performClick();
					}
					break;
				default:
					break;
			}
		}
		// Every event is reported as handled, including key-up events and keys not listed above.
		return true;
	}
}
