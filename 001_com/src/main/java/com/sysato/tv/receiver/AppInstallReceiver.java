/*
 * Tracks package removals and whether the same package is added again within six seconds. The
 * state is kept in static fields because each broadcast may be handled by a new receiver instance.
 * A removal records the package name, raises removePending and schedules clearPendingRunnable to
 * lower the flag. An add of the same name while the flag is still up cancels that runnable and
 * clears the flag at once.
 */
package com.sysato.tv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.sysato.tv.util.DeviceAppUtils;

/**
 * Tracks package removals and whether the same package is added again
 * within a short time.
 */
public class AppInstallReceiver extends BroadcastReceiver {
	private static boolean removePending;
	private static String removedPackage;
	private static Handler handler = new Handler();
	private static Runnable clearPendingRunnable = new Runnable() {
		public void run() {
			removePending = false;
		}
	};
	private static Context appContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		appContext = context;
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String packageName = intent.getDataString();
			// the data string has the form "package:<name>"
			if (!TextUtils.isEmpty(packageName) && packageName.length() > 8) {
				// Drops the eight-character "package:" prefix, so "package:a.b" becomes "a.b"; the
				// length check above rejects a bare prefix.
				removedPackage = packageName.substring(8);
				removePending = true;
				handler.postDelayed(clearPendingRunnable, 6000);
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			String packageName = intent.getDataString();
			if (!TextUtils.isEmpty(packageName) && packageName.length() > 8) {
				packageName = packageName.substring(8);
				DeviceAppUtils.getLauncherAppInfo(context, packageName);
				// removedPackage is never reset, so the removePending check is what limits a match
				// to the six-second window.
				if (removePending && removedPackage != null
						&& removedPackage.equals(packageName)) {
					handler.removeCallbacks(clearPendingRunnable);
					removePending = false;
				}
			}
		}
	}
}
