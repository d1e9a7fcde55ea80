package com.sysato.tv.tvsdk.truecolor.callback;

import com.sysato.tv.tvsdk.truecolor.modules.ExtraStringHolder;

/**
 * Gets the login QR data: value1 is the QR url, value2 the search key to poll with.
 */
public interface LoginCallback {
    void onQrCodeReady(ExtraStringHolder data);
}
