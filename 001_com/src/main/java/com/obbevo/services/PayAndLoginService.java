/*
 * Background service that starts the SDK. On creation it initializes preferences and the SDK
 * cores, then creates and starts a ServiceManager kept in a static field, which getPayService
 * exposes. Binding returns no binder, and destruction stops the manager.
 */
package com.obbevo.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bravovio.TrueColorSdk;
import com.bravovio.util.PreferencesUtils;
import com.obbevo.core.SdkCore;
import com.obbevo.manager.ServiceManager;
import com.obbevo.pay.PayService;

public class PayAndLoginService extends Service {
	private static ServiceManager sdk;

	public static PayService getPayService() {
		// Returns null until onCreate has run.
		return sdk != null ? sdk.getPayService() : null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PreferencesUtils.init(getApplicationContext());
		TrueColorSdk.init(PayAndLoginService.this, null, null);
		SdkCore.init(PayAndLoginService.this);
		sdk = new ServiceManager(this);
		sdk.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		sdk.stop();
	}
	
}
