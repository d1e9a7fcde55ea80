/*
 * Settings and download screen that hosts a SettingView and forwards remote-control keys to it.
 * The "type_select_item" extra (default 0) is passed to the view when it is built. On key-down,
 * menu, arrows and center/enter go to the view and back finishes the activity.
 */
package com.sysato.tv;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.tv.view.SettingView;

public class SettingAndDownloadActivity extends BaseActivity3 {

	private SettingView settingView;

	@Override
	protected View createContentView(Bundle savedInstanceState) {
		settingView = new SettingView(SettingAndDownloadActivity.this, getIntent().getIntExtra("type_select_item", 0));

		return settingView;
	}

	/**
	 * Returns true for every event, so unmapped keys and all key-ups go no further; onKeyInput
	 * runs first for each of them.
	 */
	@Override
	protected boolean onKeyEvent(KeyEvent event) {

		super.onKeyInput();
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		if (action == KeyEvent.ACTION_DOWN) {
			// 键被按下
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU: {
				settingView.onMenuKey();
				break;
			}
			case KeyEvent.KEYCODE_BACK:

				finish();
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// 中键
			case KeyEvent.KEYCODE_ENTER:
				// 确定键
				View v = settingView.getCurrentView();
				if (v != null) {
					v.performClick();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP: {
				settingView.KeyTop();
				break;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				settingView.KeyBottom();
				break;
			}
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				settingView.KeyLeft();
				break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				settingView.KeyRight();
				break;
			}

			default:
				break;
			}
		}
		return true;
	}

	@Override
	protected void unregisterReceivers() {

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
