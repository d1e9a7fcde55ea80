/*
 * Application subclass that sets up the SDK at startup: onCreate calls initSdk with no version
 * prefix and no tag. initSdk registers a connectivity receiver and a media receiver, initialises
 * PrefsUtil, then ClientInfo, then passes the Android id to TCClickTracker. PrefsUtil.init comes
 * before ClientInfo.init, which reads the stored referrer through PrefsUtil. The receivers keep
 * ClientInfo's network and SD card fields current, and subclasses can override onNetworkChanged to
 * react. The static instance is set in initSdk and cleared in onTerminate.
 */
package com.bravovio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bravovio.tcclick.TCClickTracker;
import com.bravovio.util.DeviceInfo;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.HttpConnectUtils;

import java.io.File;

public class SdkApplication extends Application {
	private static SdkApplication instance;
	private static String basePackageName;// fixed at the very beginning
	
	/**
	 * On each connectivity broadcast, refreshes ClientInfo's network fields, replaces the
	 * "_network" default query and then calls onNetworkChanged with the new values.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ClientInfo.wifiConnected = DeviceInfo.isNetworkAvailable(SdkApplication.this);
				ClientInfo.mobileConnected = DeviceInfo.isWifiConnected(SdkApplication.this);
				ClientInfo.networkType = DeviceInfo.getNetworkType2(context);
				HttpConnectUtils.addDefaultQuery("_network", ClientInfo.networkType);
				onNetworkChanged(ClientInfo.wifiConnected, ClientInfo.mobileConnected, ClientInfo.networkType);
			}
		}
	};
	
	/**
	 * On mount, also recreates ClientInfo.externalDir if it is missing.
	 */
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Intent.ACTION_MEDIA_EJECT.equals(action)) {
				ClientInfo.sdCardMounted = false;
			} else if(Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				ClientInfo.sdCardMounted = true;
				File path = new File(ClientInfo.externalDir);
				if(!path.exists()) {
					path.mkdirs();
				}
			}
		}
	};
	
	/**
	 * Returns null before initSdk has run and after onTerminate.
	 */
	public static Application getInstance() {
		return instance;
	}
	
	/**
	 * Both arguments go to ClientInfo.init as verPrefix and tagStr, where null means the plain app
	 * version and the "sysato" tag. Because ClientInfo.init runs once, a later call with other
	 * arguments keeps the first values.
	 */
	public void initSdk(String versionPrefix, String channel) {
		super.onCreate();
		
		instance = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount and eject broadcasts carry a file: URI, and a filter without a data scheme
		// would not match them.
		filter.addDataScheme("file");
		registerReceiver(mediaReceiver, filter);
		// Shared preference
		PrefsUtil.init(this);
		ClientInfo.init(this, versionPrefix, channel);
		TCClickTracker.setDeviceId(ClientInfo.androidId);
	}
	
	
	/**
	 * Hook that does nothing here; connectivityReceiver calls it after ClientInfo is updated,
	 * passing ClientInfo.mobileConnected as the second argument.
	 */
	protected void onNetworkChanged(boolean wifiConnected, boolean connected, String networkType) {}
	
	@Override
	protected void attachBaseContext(Context base) {
		basePackageName = base.getPackageName();
		super.attachBaseContext(base);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		initSdk(null, null);
	}
	
	@Override
	public void onTerminate() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch ignores it.
		try {
			unregisterReceiver(connectivityReceiver);
			unregisterReceiver(mediaReceiver);
		} catch (IllegalArgumentException e) {
		}
		instance = null;
		super.onTerminate();
	}
}
