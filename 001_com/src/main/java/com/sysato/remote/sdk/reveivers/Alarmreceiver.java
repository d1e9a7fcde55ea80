/*
 * When the NOTIF_LAUNCH action arrives, sends the BOOT broadcast and then shows the notification
 * via NotificationHelper; any other action is ignored.
 */
package com.sysato.remote.sdk.reveivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sysato.remote.sdk.help.NotificationHelper;

public class Alarmreceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.sysato.remote.sdk.intent.action.NOTIF_LAUNCH".equals(intent.getAction())) {
			Intent bootIntent = new Intent("com.sysato.remote.sdk.intent.action.BOOT");  
            context.sendBroadcast(bootIntent);  
			NotificationHelper.showNotification(context);
		}
		
	}
}
