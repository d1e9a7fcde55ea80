/*
 * Handles three broadcasts. On a connectivity change or on boot completion it starts
 * TVPlayerService, but only if the network is available. On the remote CONTROL_VIDEO action it
 * sends the non-empty control_video_data string to whichever player target exists.
 */
package com.sysato.tv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.homepage.LauncherActivity;
import com.sysato.tv.services.TVPlayerService;
import com.sysato.tv.util.ActionLauncher;
import com.bravovio.util.DeviceInfo;

public class TVPlayerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
				|| Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			if (DeviceInfo.isNetworkAvailable(context)) {
				context.startService(new Intent(context, TVPlayerService.class));
			}
		} else if ("com.sysato.remote.play.intent.action.CONTROL_VIDEO"
				.equals(action)) {
			String payload = intent
					.getStringExtra("control_video_data");
			if (!TextUtils.isEmpty(payload)) {
				// Payload routing: if a player is active, ActionLauncher.handleUri gets it.
				// Otherwise the current PlayerBaseActivity gets it through loadWithTimeout. If
				// there is no such activity, a new LauncherActivity is opened with the payload in
				// action_url.
				if (PlayerBaseActivity.isPlayerActive()) {
					ActionLauncher.handleUri(context, payload, null);
				} else {
					PlayerBaseActivity currentActivity = PlayerBaseActivity
							.getCurrent();
					if (currentActivity != null) {
						currentActivity.loadWithTimeout(payload);
					} else {
						Intent launcherIntent = new Intent(context,
								LauncherActivity.class);
						launcherIntent.putExtra("action_url", payload);
						// NEW_TASK is required to start an activity from a receiver's context;
						// CLEAR_TASK makes the launcher start in a fresh task.
						launcherIntent
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						launcherIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(launcherIntent);
					}
				}
			}
		}
	}
}
