/*
 * Drives D-pad navigation over the WifiSetupView keyboard, which is used to enter credentials for
 * the ScanResult passed in "extra_scan_result". The view has a number layout and a sign layout.
 * Each has four rows of key indices, and the code tracks the row in rowGroup and the index in
 * numIndex or signIndex. On every key-down, the index is first re-read from the view's click
 * position, then moved with per-row offsets and wrap-around, then written back. Enter types the
 * highlighted key; releasing it clears the pressed look.
 */
package com.sysato.tv.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sysato.tv.setting.wifi.keyboard.WifiSetupView;

public class WifiSettingActivity extends Activity {

	private WifiSetupView keyboardView;

	private int numIndex;

	private int rowGroup;

	private int signIndex;

	/**
	 * Maps an index to its row using the number-layout ranges 0–10, 11–21, 22–31 and 32 upward;
	 * for example, 25 gives row 2. Negative indices fall into row 3.
	 */
	private int groupOfIndex(int index) {
		if (index >= 0 && index < 11)
			return 0;
		if (index >= 11 && index < 22)
			return 1;
		if (index >= 22 && index < 32)
			return 2;
		return 3;
	}

	/**
	 * After a key is typed on one layout, the other layout's index follows only when the typed
	 * index is 11, which also sets rowGroup to 1.
	 */
	private int remapIndex(int index, int defIndex) {
		if (index == 11) {
			rowGroup = 1;
			return 11;
		} else {
			return defIndex;
		}
	}

	private void restoreSignSelection() {
		int clickSignRow = keyboardView.getSignClickPosition();
		// Only positive positions are adopted, so a click position of 0 leaves the current index
		// and row unchanged.
		if (clickSignRow > 0) {
			signIndex = clickSignRow;
			rowGroup = groupOfIndex(signIndex);
		}
	}

	private void restoreNumSelection() {
		int clickNumRow = keyboardView.getNumClickPosition();
		if (clickNumRow > 0) {
			numIndex = clickNumRow;
			rowGroup = groupOfIndex(numIndex);
		}
	}

	/**
	 * rowLimit is the row's exclusive end; stepping past it wraps to the row start, e.g. 21
	 * becomes 22 and then 11 in row 1.
	 */
	private void moveNumNext(int rowLimit) {
		numIndex++;
		if (numIndex > rowLimit - 1) {
			resetNumToRowStart();
		}
		keyboardView.setKeyBroadSelected(numIndex);
	}

	/**
	 * Going below rowStart wraps to the last key of the row: 11 becomes 10 and then 21.
	 */
	private void moveNumPrev(int rowStart, int rowLimit) {
		numIndex--;
		if (numIndex < rowStart) {
			setNumToRowEnd();
		}
		keyboardView.setKeyBroadSelected(numIndex);
	}

	/**
	 * Rows hold 11, 11, 10 and 9 keys, so the offsets differ by row: 33 goes to 23 and 38 to 29.
	 * Row 0 wraps to the bottom row: 3 goes to 34 and 8 to 38; index 0 does not move.
	 */
	private void moveNumUp() {
		switch (rowGroup) {
		case 1:
			numIndex -= 11;
			rowGroup--;
			break;

		case 2:
			numIndex -= 10;
			rowGroup--;
			break;

		case 3:
			if (numIndex < 37)
				numIndex -= 10;
			else
				numIndex -= 9;
			rowGroup--;
			break;

		case 0:
			if (numIndex == 0)
				return;
			if (numIndex < 6)
				numIndex += 31;
			else
				numIndex += 30;
			rowGroup = 3;
			break;

		default:
			return;
		}
		keyboardView.setKeyBroadSelected(numIndex);
	}

	private void moveSignNext(int rowLimit) {
		signIndex++;
		if (signIndex > rowLimit - 1) {
			resetSignToRowStart();
		}
		keyboardView.setSignKeyBroadSelected(signIndex);
	}

	private void moveSignPrev(int rowLimit, int rowLimit2) {
		signIndex--;
		if (signIndex < rowLimit) {
			setSignToRowEnd();
		}
		keyboardView.setSignKeyBroadSelected(signIndex);
	}

	/**
	 * Row 1 falls through to the row 2 rule unless the index is 11, which stays put. 15 goes to 25
	 * and 28 to 37; row 3 wraps to the top, 35 to 4 and 40 to 10.
	 */
	private void moveNumDown() {
		switch (rowGroup) {
		case 0:
			numIndex += 11;
			keyboardView.setKeyBroadSelected(numIndex);
			rowGroup++;
			break;

		case 1:
			if (numIndex == 11)
				return;
		case 2:
			if (numIndex <= 26)
				numIndex += 10;
			else
				numIndex += 9;
			keyboardView.setKeyBroadSelected(numIndex);
			rowGroup++;
			break;

		case 3:
			if (numIndex < 37)
				numIndex -= 31;
			else
				numIndex -= 30;
			keyboardView.setKeyBroadSelected(numIndex);
			rowGroup = 0;
			break;

		default:
			return;
		}
	}

	private void moveNumLeft() {
		switch (rowGroup) {
		case 0:
			moveNumPrev(0, 11);
			break;

		case 1:
			moveNumPrev(11, 22);
			break;

		case 2:
			moveNumPrev(22, 32);
			break;

		case 3:
			moveNumPrev(32, 41);
			break;
		}
	}

	private void resetNumToRowStart() {
		int temp = 0;
		switch (rowGroup) {
		case 0:
			temp = 0;
			break;
		case 1:
			temp = 11;
			break;
		case 2:
			temp = 22;
			break;
		case 3:
			temp = 32;
			break;

		default:
			return;
		}
		numIndex = temp;
	}

	private void setNumToRowEnd() {
		int temp = 0;
		switch (rowGroup) {
		case 0:
			temp = 10;
			break;
		case 1:
			temp = 21;
			break;
		case 2:
			temp = 31;
			break;
		case 3:
			temp = 40;
			break;

		default:
			return;
		}
		numIndex = temp;
	}

	/**
	 * Passes the current row's exclusive end, so Right steps one key and wraps within the row: 40
	 * goes to 32.
	 */
	private void moveNumNextGroup() {
		int temp = 0;
		switch (rowGroup) {
		case 0:
			temp = 11;
			break;
		case 1:
			temp = 22;
			break;
		case 2:
			temp = 32;
			break;
		case 3:
			temp = 41;
			break;

		default:
			return;
		}
		moveNumNext(temp);
	}

	/**
	 * Row 1 falls through to the row 2 rule except at 11. The sign layout's offsets are 10, 9, 8
	 * or 7 depending on column: 29 goes to 36. Row 3 wraps to row 0: 33 goes to 2 and 37 to 9.
	 */
	private void moveSignDown() {
		switch (rowGroup) {
		case 1:
			if (signIndex == 11)
				return;
		case 2:
			if (signIndex <= 25)
				signIndex += 10;
			else if (signIndex < 27)
				signIndex += 9;
			else if (signIndex < 28)
				signIndex += 8;
			else
				signIndex += 7;
			keyboardView.setSignKeyBroadSelected(signIndex);
			rowGroup++;
			break;

		case 0:
			signIndex += 11;
			keyboardView.setSignKeyBroadSelected(signIndex);
			rowGroup++;
			break;

		case 3:
			if (signIndex < 36)
				signIndex -= 31;
			else
				signIndex -= 28;
			keyboardView.setSignKeyBroadSelected(signIndex);
			rowGroup = 0;
			break;

		default:
			return;
		}
	}

	/**
	 * Row 3 uses offset 10 below 36 and 7 from there, so 37 goes to 30. Row 0 wraps down with
	 * offsets 31 to 28: 10 goes to 38. Indices 0 and 11 do not move.
	 */
	private void moveSignUp() {
		switch (rowGroup) {
		case 1:
			if (signIndex == 11)
				return;
			signIndex -= 11;
			rowGroup--;
			break;

		case 2:
			signIndex -= 10;
			rowGroup--;
			break;

		case 3:
			if (signIndex < 36)
				signIndex -= 10;
			else
				signIndex -= 7;
			rowGroup--;
			break;

		case 0:
			if (signIndex == 0)
				return;
			if (signIndex < 5)
				signIndex += 31;
			else if (signIndex < 6)
				signIndex += 30;
			else if (signIndex < 7)
				signIndex += 29;
			else
				signIndex += 28;
			rowGroup = 3;
			break;

		default:
			return;
		}
		keyboardView.setSignKeyBroadSelected(signIndex);
	}

	/**
	 * The sign layout's last row ends at 38, so its exclusive limit is 39 rather than the number
	 * layout's 41.
	 */
	private void moveSignRight() {
		int temp = 0;
		switch (rowGroup) {
		case 0:
			temp = 11;
			break;
		case 1:
			temp = 22;
			break;
		case 2:
			temp = 32;
			break;
		case 3:
			temp = 39;
			break;

		default:
			return;
		}
		moveSignNext(temp);
	}

	private void resetSignToRowStart() {
		int temp = 0;
		switch (rowGroup) {
		case 0:
			// Row 0 of the sign layout starts at 1, so wrapping there cycles through 1 to 10.
			temp = 1;
			break;
		case 1:
			temp = 11;
			break;
		case 2:
			temp = 22;
			break;
		case 3:
			temp = 32;
			break;

		default:
			return;
		}
		signIndex = temp;
	}

	private void moveSignLeft() {
		switch (rowGroup) {
		case 0:
			moveSignPrev(1, 11);
			break;
		case 1:
			moveSignPrev(11, 22);
			break;
		case 2:
			moveSignPrev(22, 32);
			break;
		case 3:
			moveSignPrev(32, 39);
			break;
		}
	}

	private void setSignToRowEnd() {
		int temp = 0;
		switch (rowGroup) {
		case 0:
			temp = 10;
			break;
		case 1:
			temp = 21;
			break;
		case 2:
			temp = 31;
			break;
		case 3:
			temp = 38;
			break;

		default:
			return;

		}
		signIndex = temp;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			// Re-syncing before each move keeps the indices in step with touches made directly on
			// the view.
			if (!keyboardView.isSignKeyboardVisible())
				restoreNumSelection();
			else
				restoreSignSelection();
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;

			case KeyEvent.KEYCODE_DPAD_UP:
				if (keyboardView.isSignKeyboardVisible()) {
					moveSignUp();
					keyboardView.setSignClickPosition(signIndex);
				} else {
					moveNumUp();
					keyboardView.setNumClickPosition(numIndex);
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (keyboardView.isSignKeyboardVisible()) {
					moveSignDown();
					keyboardView.setSignClickPosition(signIndex);
				} else {
					moveNumDown();
					keyboardView.setNumClickPosition(numIndex);
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (keyboardView.isSignKeyboardVisible()) {
					moveSignLeft();
					keyboardView.setSignClickPosition(signIndex);
				} else {
					moveNumLeft();
					keyboardView.setNumClickPosition(numIndex);
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (keyboardView.isSignKeyboardVisible()) {
					moveSignRight();
					keyboardView.setSignClickPosition(signIndex);
				} else {
					moveNumNextGroup();
					keyboardView.setNumClickPosition(numIndex);
				}
				return true;

			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (keyboardView.isSignKeyboardVisible()) {
					keyboardView.setSignContentByIndex(signIndex);
					// Typing on one layout may move the other layout's index through remapIndex.
					numIndex = remapIndex(signIndex, numIndex);
				} else {
					keyboardView.setNumContentByIndex(numIndex);
					signIndex = remapIndex(numIndex, signIndex);
				}
				return true;

			default:
				return super.dispatchKeyEvent(event);
			}
		}
		// The key-up for the confirm keys releases the button pressed on key-down.
		if (action == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (keyboardView.isSignKeyboardVisible()) {
					keyboardView.setSignBtnUnPress(signIndex);
				} else {
					keyboardView.setNumBtnUnPress(numIndex);
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent wifiIntent = getIntent();
		if (wifiIntent != null) {
			ScanResult scanResult = (ScanResult) wifiIntent
					.getParcelableExtra("extra_scan_result");
			// Without a scan result there is nothing to configure, so the activity finishes before
			// the keyboard view is built.
			if (scanResult == null) {
				finish();
				return;
			}
			keyboardView = new WifiSetupView(this, this);
			keyboardView.setEditTitle(scanResult.SSID);
			keyboardView.setWifiType(scanResult.capabilities);
			setContentView(keyboardView);
			int firstKeyIndex = 0;
			// Highlights key 0 on the number layout, which matches the initial numIndex 0 and
			// rowGroup 0.
			keyboardView.setKeyBroadSelected(firstKeyIndex);
			return;
		} else {
			finish();
			return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
