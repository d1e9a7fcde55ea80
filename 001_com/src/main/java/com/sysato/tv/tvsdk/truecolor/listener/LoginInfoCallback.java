package com.sysato.tv.tvsdk.truecolor.listener;

import com.sysato.tv.tvsdk.truecolor.callback.LoginCallback;
import com.sysato.tv.tvsdk.truecolor.callback.ResultCallback;
import com.sysato.tv.tvsdk.truecolor.modules.ExtraStringHolder;

/**
 * Receives the login QR data (value1 = QR url, value2 = search key) through onResult.
 */
public abstract class LoginInfoCallback implements LoginCallback, ResultCallback<ExtraStringHolder> {

    @Override
    public void onQrCodeReady(ExtraStringHolder data) {
        onResult(data);
    }
}
