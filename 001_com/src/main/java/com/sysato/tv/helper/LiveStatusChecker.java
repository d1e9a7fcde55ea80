/*
 * Asks the live API whether a channel is available and reports the result to the caller as a
 * Bundle, or as null when the response is missing, of the wrong type or not successful. The
 * request is asynchronous, so the listener runs later from the web callback.
 */
package com.sysato.tv.helper;

import android.os.Bundle;
import android.util.Log;

import com.sysato.tv.models.api.live.ApiLiveCheckResult;
import com.sysato.tv.network.LiveApi;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class LiveStatusChecker {
    /**
     * Shared by all requests. Each call replaces it; every response goes to the listener passed
     * with its own request.
     */
    public static OnLiveStatusListener listener;

    public static void requestLiveStatus(int channelId, OnLiveStatusListener lis) {
        listener = lis;
        final OnLiveStatusListener callbackListener = lis;

        LiveApi.checkLiveChannel(channelId, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                // A missing response, non-matching data or a failed result all fall through to
                // onLiveStatus(null) below, so a non-null listener gets exactly one reply per
                // response.
                if (response != null && response.data != null && response.data instanceof ApiLiveCheckResult) {
                    ApiLiveCheckResult ret = (ApiLiveCheckResult) response.data;
                    if (ret.isSuccess() && callbackListener != null) {
                        Bundle extra = new Bundle();
                        boolean channelStatus = ret.channelInfo.channelStatus;
                        Log.e("qx_tvbox","onDataLoadFinished: channelStatus="+channelStatus);
                        // Callers read the result by these four keys: the status flag, plus the
                        // unlock link, service type and message taken from channelInfo.
                        extra.putBoolean("extra_live_video_status",channelStatus);
                        extra.putString("extra_live_unlock_link",ret.channelInfo.clickUrl);
                        extra.putString("extra_live_service_type",ret.channelInfo.serviceType);
                        extra.putString("extra_live_service_message",ret.channelInfo.message);
                        callbackListener.onLiveStatus(extra);
                        return;
                    }
                }
                if (callbackListener!=null){
                    callbackListener.onLiveStatus(null);
                }
            }
        });
    }

    public interface OnLiveStatusListener {
        void onLiveStatus(Bundle info);
    }
}
