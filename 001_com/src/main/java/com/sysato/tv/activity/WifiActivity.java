/*
 * Lists nearby Wi-Fi networks sorted by signal strength in a five-row window and lets the user
 * pick one with the D-pad or a click, which opens WifiSettingActivity for it. While resumed, a
 * handler rescans every 10 seconds and re-anchors the selection by SSID, and a receiver follows
 * supplicant state changes. selectedIndex (position in the full list), pageOffset (highlighted row
 * in the window) and selectedSsid are shared by the scan, key and click paths. When the connection
 * completes, the activity saves the configuration, starts LauncherActivity and finishes.
 */
package com.sysato.tv.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.tv.OsApplication;
import com.sysato.tv.homepage.LauncherActivity;
import com.sysato.tv.view.wifilist.WifiListItemView;
import com.sysato.tv.view.wifilist.WifiListView;
import com.sysato.tvbox.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WifiActivity extends Activity {

	/**
	 * Position of the selection in the full sorted list; the navigation code keeps it only while
	 * more than five results exist.
	 */
	private int selectedIndex;

	private List<ScanResult> scanResults;

	private WifiListView wifiListView;

	private ScanResultComparator comparator;

	private int totalCount;

	/**
	 * Highlighted row inside the visible window, 0 to 4; with five or fewer results it is also the
	 * index into scanResults.
	 */
	private int pageOffset;

	/**
	 * Only the SSID survives a rescan, so the handler uses it to find the selection again.
	 */
	private String selectedSsid;

	private String connectedSsid;

	private String connectingSsid;

	private String failedSsid;

	/**
	 * Set from the settings result; the receiver then moves the SSID on to connectingSsid at
	 * ASSOCIATING and to connectedSsid or failedSsid afterwards.
	 */
	private String disconnectingSsid;

	/**
	 * String resource for the status line that every showScanResultInfo call shows.
	 */
	private int statusTextRes = R.string.wifi_blank_text;

	private BroadcastReceiver supplicantReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"android.net.wifi.supplicant.STATE_CHANGE".equals(action)) {
				return;
			}
			// Broadcasts are ignored while OsApplication.exitFlag is false; openWifiSettings
			// clears it and the COMPLETED and failure branches clear it again.
			if (!OsApplication.exitFlag) {
				return;
			}
			SupplicantState supState = (SupplicantState) intent
					.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			if (SupplicantState.INACTIVE.equals(supState)) {
				if (disconnectingSsid != null) {
					statusTextRes = R.string.wifi_disconnect_text;
					wifiListView.showDisconnectStatus(disconnectingSsid,
							R.string.wifi_disconnect_text);
				}
			} else if (SupplicantState.DISCONNECTED.equals(supState)) {
				// Reported once per attempt: failedSsid stays set until onActivityResult clears
				// all the SSIDs.
				if (failedSsid == null && connectingSsid != null) {
					failedSsid = connectingSsid;
					connectingSsid = null;
					statusTextRes = R.string.wifi_disconnect_fail_text;
					wifiListView.showDisconnectStatus(failedSsid,
							R.string.wifi_disconnect_fail_text);
					OsApplication.exitFlag = false;
				}
			} else if (SupplicantState.ASSOCIATING.equals(supState)) {
				// Only the first ASSOCIATING event promotes the pending SSID; repeated ones leave
				// the status unchanged.
				if (connectingSsid == null) {
					connectingSsid = disconnectingSsid;
					disconnectingSsid = null;
					statusTextRes = R.string.wifi_connecting_text;
					wifiListView.showConnectingStatus(connectingSsid, statusTextRes);
				}
			} else if (SupplicantState.COMPLETED.equals(supState)) {
				// The configuration is saved before leaving, and finish() ends this screen after
				// the launcher starts.
				if (connectedSsid == null) {
					connectedSsid = connectingSsid;
					connectingSsid = null;
					wifiListView.clearStatus();
					wifiListView.setConnect(connectedSsid);
					OsApplication.deviceHelper.saveConfiguration();
					OsApplication.exitFlag = false;
					Intent homeIntent = new Intent(WifiActivity.this,
							LauncherActivity.class);
					WifiActivity.this.startActivity(homeIntent);
					finish();
				}
			} else if (SupplicantState.ASSOCIATED.equals(supState)) {
			} else if (SupplicantState.SCANNING.equals(supState)) {
			}
		}
	};

	private Handler scanHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Rescans, then finds selectedSsid in the new sorted list so the highlight follows
			// that network when its rank changes.
			if (msg.what == 0x00001000) {
				scanResults = null;
				refreshScanResults();
				int location = -1;
				int count = scanResults.size();
				for (int i = 0; i < count; i++) {
					ScanResult result = scanResults.get(i);
					if (result.SSID.equals(selectedSsid)) {
						location = i;
						break;
					}
				}
				// The selected network is gone, so the selection goes back to the top of the list.
				if (location < 0) {
					selectedIndex = 0;
					wifiListView.moveSelection(pageOffset, 0);
					pageOffset = 0;
					wifiListView.setScanResults(scanResults, connectedSsid);
					if (count > 0) {
						selectedSsid = scanResults.get(0).SSID;
						wifiListView.showScanResultInfo(scanResults.get(0), connectedSsid, connectingSsid,
								failedSsid, statusTextRes);
					}
				} else {
					selectedIndex = location;
					wifiListView.showScanResultInfo(scanResults.get(location),
							connectedSsid, connectingSsid, failedSsid,
							statusTextRes);
					// Indices 0 to 3 fit in the first window, so the list is shown from its start
					// with the highlight on that row. Otherwise the window ends at the selection:
					// location 7 shows items 3 to 7 with row 4 highlighted.
					if (location < 4) {
						wifiListView.moveSelection(pageOffset, location);
						pageOffset = location;
						wifiListView.setScanResults(scanResults, connectedSsid);
					} else {
						wifiListView.moveSelection(pageOffset, 4);
						pageOffset = 4;
						List<ScanResult> subResults = new ArrayList<ScanResult>();
						int to = location + 1;
						int from = to - 5;
						for (int i = from; i < to; i++) {
							subResults.add(scanResults.get(i));
						}
						wifiListView.setScanResults(
								subResults, connectedSsid);
					}
				}
				// Schedules the next rescan; the cycle goes on until onPause removes the pending
				// message.
				scanHandler.sendEmptyMessageDelayed(0x00001000, 10000);
			}
		}

	};

	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Finds which visible row holds the clicked network, moves the highlight there and
			// shifts selectedIndex by the same number of rows. Example: pageOffset 1,
			// selectedIndex 6, click on row 3 gives selectedIndex 8.
			Object tag = v.getTag();
			if (tag == null) {
				return;
			}
			ScanResult result = (ScanResult) tag;
			WifiListItemView[] listViews = wifiListView.getWifiListItemViews();
			int index = 0;
			int length = listViews.length;
			for (int i = 0; i < length; i++) {
				WifiListItemView view = listViews[i];
				ScanResult scanResult = (ScanResult) view
						.getTag();
				if (scanResult.SSID.equals(result.SSID)) {
					selectedSsid = result.SSID;
					index = i;
					break;
				}
			}
			wifiListView.showScanResultInfo(result,
					connectedSsid, connectingSsid, failedSsid, statusTextRes);
			wifiListView.moveSelection(pageOffset, index);
			selectedIndex += index - pageOffset;
			pageOffset = index;
			openWifiSettings(findSelectedResult());
		}

	};

	/**
	 * Replaces each raw level in place with a bucket from 0 to 3, so sorting and display work on
	 * buckets.
	 */
	private List<ScanResult> normalizeSignalLevels(List<ScanResult> scanResults) {
		for (int i = 0; i < scanResults.size(); i++) {
			ScanResult result = scanResults.get(i);
			result.level = WifiManager.calculateSignalLevel(result.level, 4);
		}
		return scanResults;
	}

	/**
	 * Every step reassigns the field, so scanResults ends up holding the sorted copy, and
	 * totalCount stays equal to its size.
	 */
	private void refreshScanResults() {
		scanResults = new ArrayList<ScanResult>();
		OsApplication.deviceHelper.scan();
		scanResults = OsApplication.deviceHelper.getScanResults();
		scanResults = normalizeSignalLevels(scanResults);
		scanResults = sortScanResults(scanResults);
		totalCount = scanResults.size();
	}

	private void showWifiListView(ScanResult selectedResult) {
		wifiListView = new WifiListView(this, scanResults, itemClickListener);
		wifiListView.showScanResultInfo(selectedResult, null, null, null, 0);
		setContentView(wifiListView);
	}

	/**
	 * Arrays.sort on objects is stable, so networks in the same bucket keep the order deviceHelper
	 * returned.
	 */
	private List<ScanResult> sortScanResults(List<ScanResult> scanResults) {
		ScanResult[] srArray = new ScanResult[scanResults.size()];
		scanResults.toArray(srArray);
		Arrays.sort(srArray, comparator);
		List<ScanResult> rs = new ArrayList<ScanResult>();
		for (ScanResult scanResult : srArray) {
			rs.add(scanResult);
		}
		return rs;
	}

	private void registerSupplicantReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
		this.registerReceiver(supplicantReceiver, filter);
	}

	private void openWifiSettings(final ScanResult selectedResult) {
		// The receiver ignores supplicant events while the settings screen is open; the request
		// code must match the one checked in onActivityResult.
		OsApplication.exitFlag = false;
		Intent intent = new Intent(this, WifiSettingActivity.class);
		intent.putExtra("extra_scan_result",
				selectedResult);
		startActivityForResult(intent, 0x000003E8);
	}

	/**
	 * Returns the first result whose SSID matches the selection, skipping the connected network;
	 * it returns null if only the connected network matches or none does, and WifiSettingActivity
	 * finishes at once on a null extra.
	 */
	private ScanResult findSelectedResult() {
		for (Iterator<ScanResult> iterator = scanResults.iterator(); iterator
				.hasNext();) {
			ScanResult scanResult = iterator.next();
			if (scanResult.SSID.equals(selectedSsid)) {
				if (connectedSsid != null && scanResult.SSID.equals(connectedSsid)) {
					continue;
				}
				return scanResult;
			}
		}
		return null;
	}

	/**
	 * With at most five results, pageOffset is the list index. Otherwise selectedIndex moves up,
	 * and at row 0 the window scrolls: selectedIndex 3 at row 0 becomes 2, showing items 2 to 6.
	 */
	private void moveUp() {
		if (totalCount <= 5) {
			if (pageOffset <= 0) {
				return;
			}
			wifiListView.moveSelectionUp(pageOffset);
			pageOffset--;
			selectedSsid = scanResults.get(pageOffset)
					.SSID;
			wifiListView.showScanResultInfo(
					scanResults.get(pageOffset), connectedSsid,
					connectingSsid, failedSsid, statusTextRes);
		} else {
			if (totalCount <= 5) {
				return;
			}
			if (selectedIndex <= 0) {
				return;
			}
			selectedIndex--;
			if (pageOffset > 0) {
				wifiListView.moveSelectionUp(pageOffset);
				pageOffset--;
			} else {
				int from = selectedIndex;
				int to = from + 5;
				List<ScanResult> list = new ArrayList<ScanResult>();
				for (int i = from; i < to; i++) {
					list.add(scanResults.get(i));
				}
				wifiListView.setScanResults(list,
						connectedSsid);
			}
			selectedSsid = scanResults.get(selectedIndex)
					.SSID;
			wifiListView.showScanResultInfo(
					scanResults.get(selectedIndex), connectedSsid,
					connectingSsid, failedSsid, statusTextRes);
		}
	}

	/**
	 * Mirrors moveUp: at row 4 the window scrolls so that it ends at the selection, e.g.
	 * selectedIndex 7 becomes 8 and items 4 to 8 are shown.
	 */
	private void moveDown() {
		if (totalCount <= 5) {
			if (pageOffset >= totalCount - 1) {
				return;
			}
			wifiListView.moveSelectionDown(pageOffset);
			pageOffset++;
			selectedSsid = scanResults.get(pageOffset)
					.SSID;
			wifiListView.showScanResultInfo(
					scanResults.get(pageOffset), connectedSsid,
					connectingSsid, failedSsid, statusTextRes);
		} else {
			if (totalCount <= 5) {
				return;
			}
			if (selectedIndex == totalCount - 1) {
				return;
			}
			selectedIndex++;
			if (pageOffset < 4) {
				wifiListView.moveSelectionDown(pageOffset);
				pageOffset++;
			} else {
				int to = selectedIndex + 1;
				int from = to - 5;
				List<ScanResult> list = new ArrayList<ScanResult>();
				for (int i = from; i < to; i++) {
					list.add(scanResults.get(i));
				}
				wifiListView.setScanResults(list,
						connectedSsid);
			}
			selectedSsid = scanResults.get(selectedIndex)
					.SSID;
			wifiListView.showScanResultInfo(
					scanResults.get(selectedIndex), connectedSsid,
					connectingSsid, failedSsid, statusTextRes);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events act; Back finishes the screen and the volume keys are consumed
		// without effect.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;

			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;

			case KeyEvent.KEYCODE_DPAD_UP:
				moveUp();
				return true;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				moveDown();
				return true;

			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				openWifiSettings(findSelectedResult());
				return true;

			default:
				return super.dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success, all status SSIDs are cleared and the SSID returned by the settings screen
		// becomes disconnectingSsid for the receiver to follow.
		if (requestCode == 0x000003E8 && resultCode == RESULT_OK) {
			connectingSsid = connectedSsid = disconnectingSsid = failedSsid = null;
			disconnectingSsid = data.getStringExtra("extra_call_back");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The comparator must exist before refreshScanResults, because sortScanResults uses it.
		comparator = new ScanResultComparator();
		refreshScanResults();
		ScanResult result = scanResults.isEmpty() ? null : scanResults.get(0);
		if (result != null) {
			selectedSsid = result.SSID;
		}
		showWifiListView(result);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the rescan loop and the receiver; onResume restores both, so the two calls must
		// stay paired.
		scanHandler.removeMessages(0x00001000);
		unregisterReceiver(supplicantReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerSupplicantReceiver();
		// Removing first leaves at most one pending rescan after repeated resumes.
		scanHandler.removeMessages(0x00001000);
		scanHandler.sendEmptyMessageDelayed(0x00001000, 10000);
	}

	// Orders scan results by signal level, strongest first.
	public class ScanResultComparator implements Comparator {
		/**
		 * Returns 1 when the first result is weaker, so weaker networks sort after stronger ones:
		 * levels 3 and 1 give -1.
		 */
		public int compareLevels(ScanResult oldResult, ScanResult newResult) {

			if (oldResult.level < newResult.level) {
				return 1;
			} else if (oldResult.level > newResult.level) {
				return -1;
			}

			return 0;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareLevels((ScanResult) o1, (ScanResult) o2);
		}
	}

}
