/*
 * Each start command runs UserInfoSyncService.fetchUserInfo on a new thread, since onStartCommand
 * runs on the main thread. It then sets a one-shot wakeup alarm an hour ahead that broadcasts to
 * CheckUserInfoReceiver, which starts this service again, giving an hourly loop. Destroying the
 * service cancels the pending alarm.
 */
package com.sysato.tv.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.sysato.tv.helper.UserInfoSyncService;
import com.sysato.tv.receiver.CheckUserInfoReceiver;

public class CheckUserInfoService extends Service {
	private static final String TAG = CheckUserInfoService.class
			.getCanonicalName();
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		alarmManager.cancel(alarmIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				UserInfoSyncService.fetchUserInfo(getApplicationContext(), null);
			}
		}).start();

		long triggerAt = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR;
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Request code 0 and the same intent give an equal PendingIntent each time, so set
		// replaces the earlier alarm instead of adding another.
		alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this,
				CheckUserInfoReceiver.class), 0);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, alarmIntent);

		return super.onStartCommand(intent, flags, startId);
	}
}
