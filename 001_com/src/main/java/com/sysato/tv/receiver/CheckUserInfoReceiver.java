/*
 * Starts CheckUserInfoService on every broadcast; that service's alarm targets this receiver, so
 * each firing runs another sync and schedules the next one.
 */
package com.sysato.tv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sysato.tv.services.CheckUserInfoService;

public class CheckUserInfoReceiver extends BroadcastReceiver {
	Toast toast = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent updateIntent = new Intent(context, CheckUserInfoService.class);
		context.startService(updateIntent);
	}

}
