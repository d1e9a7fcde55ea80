/*
 * Reacts to port launch and close broadcasts by switching the helper's active flag. An instance
 * created with isEntering also passes a launch or close info to the helper. After a launch
 * broadcast the helper is active only when that broadcast names targetPackage, and a close naming
 * targetPackage deactivates it.
 */
package com.sysato.remote.sdk.reveivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sysato.remote.sdk.port.OtherPortHelper;
import com.sysato.remote.sdk.log.DebugLog;
import com.sysato.remote.sdk.help.PortCloseInfo;
import com.sysato.remote.sdk.help.PortLaunchInfo;

public class ReceiveOtherPort extends BroadcastReceiver {

	private static final String TAG = ReceiveOtherPort.class.getSimpleName();

	private int port;

	private String targetPackage;

	private OtherPortHelper portHelper;

	private boolean isEntering;

	public ReceiveOtherPort(OtherPortHelper portHelper, String targetPackage, boolean isEntering, int port) {

		this.portHelper = portHelper;

		this.targetPackage = targetPackage;

		this.isEntering = isEntering;

		this.port = port;

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String actionName = intent.getAction();

		String packageName = intent.getStringExtra("package_name");

		int port = intent.getIntExtra("other_port", 0);

		// For an entering instance, the port given at construction overrides the broadcast port
		// for the target package.
		if (isEntering && packageName.equals(targetPackage)) {
			port = this.port;
		}
		// A port of 0, meaning the extra is absent and no override applies, makes the broadcast be
		// ignored.
		if (port != 0) {
			if (actionName.equals("com.sysato.remote.sdk.intent.action.OTHER_APP_PORT_LAUNCH")) {
				// A launch for any other package deactivates this helper, so it stays active only
				// while its own package is the one last launched.
				if (targetPackage.equals(packageName)) {
					portHelper.setActive(true);
				} else {
					portHelper.setActive(false);
				}
				// Only entering instances forward launch details; non-entering ones just switch
				// the flag.
				if (isEntering) {
					PortLaunchInfo info = new PortLaunchInfo();
					info.packageName = packageName;
					info.port = port;
					portHelper.handlePortLaunch(info);
				}
				DebugLog.log("exitttttttttttttt", targetPackage + "   " + packageName
						+ "  enterrrrrrrrrrrrr   " + isEntering + "   port = " + port);
			} else if (actionName.equals("com.sysato.remote.sdk.intent.action.APP_PORT_CLOSE")) {
				if (targetPackage.equals(packageName)) {
					portHelper.setActive(false);
				}
				if (isEntering) {
					PortCloseInfo info = new PortCloseInfo();
					info.packageName = packageName;
					info.port = port;
					// An entering instance deactivates on any close, whichever package it names,
					// before passing the close along.
					portHelper.setActive(false);
					portHelper.handlePortClose(info);
				}
				DebugLog.log("exitttttttttttttt", targetPackage + "   " + packageName + "   exittttttttttttttt    "
						+ isEntering + "   port = " + port);
			}
		}
	}
}
