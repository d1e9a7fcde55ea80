/*
 * Holds the latest battery level from ACTION_BATTERY_CHANGED broadcasts and formats the current
 * time. The receiver is registered in the constructor, so each instance needs one
 * unregisterReceiver call on the same context once it is no longer used.
 */
package com.sysato.tv.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.Calendar;

public class BatteryTimeMonitor {
    private Context context;
    private int batteryLevel = 0;
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Raw EXTRA_LEVEL, not scaled by EXTRA_SCALE; 0 when the extra is missing.
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
    };

    public BatteryTimeMonitor(Context context){
        this.context = context;
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryReceiver, filter);
    }

    public String getCurrentTime() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        // 24-hour clock, zero-padded, e.g. 9:05 pm gives 21:05.
        return String.format("%02d:%02d", hour, minute);
    }

    public void unregisterReceiver() {
        context.unregisterReceiver(batteryReceiver);
    }
}
