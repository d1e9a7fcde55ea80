/*
 * Answers port requests for a single package. When a launch-port or close-port broadcast names
 * that package, it rebroadcasts the helper's port together with the package name under the
 * matching launch or close action. The helper is created on the first broadcast of any package.
 * release stops, closes and drops it, so a later broadcast creates a fresh one.
 */
package com.sysato.remote.sdk.reveivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sysato.remote.sdk.port.OtherPortHelper;
import com.sysato.remote.sdk.services.AcceptRemoteService;

public class OtherAppStatusReceiver extends BroadcastReceiver {

	private AcceptRemoteService service;

	private String packageName;

	private OtherPortHelper portHelper;

	public OtherAppStatusReceiver(String packageName, AcceptRemoteService service) {
		this.packageName = packageName;
		this.service = service;
	}

	public void release() {
		if (portHelper != null) {
			portHelper.stop();
			portHelper.close();
			portHelper = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionName = intent.getAction();
		String packageName = intent.getStringExtra("package_name");
		// Created before the package check, so even a broadcast for another package creates the
		// helper.
		if (portHelper == null) {
			portHelper = new OtherPortHelper(context, service);
		}
		// Broadcasts for other packages, or with no package extra, get no reply.
		if (this.packageName.equals(packageName)) {
			if (actionName.equals("com.sysato.remote.sdk.intent.action.NOTIF_LAUCH_NEW_PORT")) {
				Intent portIntent = new Intent("com.sysato.remote.sdk.intent.action.OTHER_APP_PORT_LAUNCH");
				portIntent.putExtra("other_port", portHelper.getPort());
				portIntent.putExtra("package_name", this.packageName);
				// Both the launch reply and the close reply carry the same helper port.
				context.sendBroadcast(portIntent);
			} else if (actionName.equals("com.sysato.remote.sdk.intent.action.CLOSENOTIF_PORT")) {
				Intent portIntent = new Intent("com.sysato.remote.sdk.intent.action.APP_PORT_CLOSE");
				portIntent.putExtra("other_port", portHelper.getPort());
				portIntent.putExtra("package_name", this.packageName);
				context.sendBroadcast(portIntent);
			}
		}

	}

}
