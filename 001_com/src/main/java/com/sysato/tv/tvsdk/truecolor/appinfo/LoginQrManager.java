/*
 * Asks AccountApi for a login URL and, when the reply carries both a URL and a search key, passes
 * them to the stored LoginCallback in an ExtraStringHolder. init stores the listener and context,
 * then starts the request. The reply arrives later through a WebCallback, and every unusable reply
 * only writes an error log.
 */
package com.sysato.tv.tvsdk.truecolor.appinfo;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sysato.tv.tvsdk.truecolor.api.AccountApi;
import com.sysato.tv.tvsdk.truecolor.callback.LoginCallback;
import com.sysato.tv.tvsdk.truecolor.modules.ApiLoginUrlReset;
import com.sysato.tv.tvsdk.truecolor.modules.ExtraStringHolder;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class LoginQrManager {
    private static final String TAG = LoginQrManager.class.getCanonicalName();
    //Data
    private static Context appContext;
    /**
     * Held statically, so each init call replaces the listener that earlier requests will deliver
     * to.
     */
    private static LoginCallback loginQrListener;



    /**
     * Each call starts a new request; responses from earlier calls go to whichever listener is
     * current when they arrive.
     */
    public static void init(Context context,LoginCallback listener) {
        loginQrListener = listener;
        appContext = context;
        AccountApi.requestLoginUrl(new WebCallback() {

            @Override
            public void onResponse(WebResponse response) {
                if (response != null && response.data instanceof ApiLoginUrlReset) {
                    ApiLoginUrlReset result = (ApiLoginUrlReset) response.data;
                    // Delivery needs isSuccess, a non-null url and a non-empty searchKey. Any
                    // other case falls through to the error log without notifying the listener.
                    if (result.isSuccess()&&result.url!=null) {
                        Uri.parse(result.url);
                        if (!TextUtils.isEmpty(result.searchKey)) {
                            // The holder carries the URL as value1 and the search key as value2.
                            ExtraStringHolder data = new ExtraStringHolder();
                            data.value1 = result.url;
                            data.value2 = result.searchKey;
                            dispatchQrRequest(data);
                            return;
                        }
                    }
                }
                Log.e(TAG, "onDataLoadFinished: createLoginQrCode error!" );
            }
        });
    }


    private static void dispatchQrRequest(ExtraStringHolder data) {
        deliverQrRequest(data);
    }

    private static void deliverQrRequest(ExtraStringHolder data) {
        // With no listener set, the result is dropped silently.
        if (loginQrListener != null) {
            loginQrListener.onQrCodeReady(data);
        }
    }

}
