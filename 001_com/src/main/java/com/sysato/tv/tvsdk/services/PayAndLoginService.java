/*
 * Background service whose onCreate initialises preferences, client info and storage paths with
 * its context and then starts the IP monitor that owns a UDP client; onDestroy stops that monitor.
 */
package com.sysato.tv.tvsdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sysato.tv.tvsdk.http.StoragePaths;
import com.sysato.tv.tvsdk.util.IpMonitorController;
import com.bravovio.ClientInfo;
import com.bravovio.util.PrefsUtil;

public class PayAndLoginService extends Service {
    private static IpMonitorController ipHelper;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service that refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PrefsUtil.init(getApplicationContext());

        ClientInfo.init(this, null, null);
        StoragePaths.init(this);

        ipHelper = new IpMonitorController(this);
        ipHelper.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ipHelper.stop();
    }
}
