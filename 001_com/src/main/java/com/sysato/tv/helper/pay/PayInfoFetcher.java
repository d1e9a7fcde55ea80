/*
 * Resolves a short URL and channel id into payment details and hands them to the caller as a
 * Bundle. TvApi.loadShortUrl does the request, and the anonymous WebCallback unpacks the result.
 * The callback gets null when the response or its data is missing or the result is not successful.
 * Otherwise it gets four string entries.
 */
package com.sysato.tv.helper.pay;

import android.os.Bundle;

import com.sysato.tv.models.api.ApiShortUrlResult;
import com.sysato.tv.network.TvApi;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

/**
 * 短网址支付信息拉取类
 */
public class PayInfoFetcher {
    /**
     * callback must not be null, because it is invoked on every response, including failures.
     */
    public static void fetchPayInfo(String shortUrl, String channelId, final PayInfoCallback callback) {
        TvApi.loadShortUrl(shortUrl, channelId, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                Bundle payInfo = null;
                if (response != null && response.data != null) {
                    // Casts the data to ApiShortUrlResult, so data of any other type throws
                    // ClassCastException here.
                    ApiShortUrlResult shortUrlResult = (ApiShortUrlResult) response.data;
                    if (shortUrlResult.isSuccess()) {
                        // The Bundle is created only on success, so a null Bundle is how the
                        // caller tells failure apart.
                        payInfo = new Bundle();
                        String payUrl = shortUrlResult.shortUrlInfo.url;
                        String payAmount = shortUrlResult.shortUrlInfo.amount;
                        String liveServiceDesc = shortUrlResult.shortUrlInfo.desc;
                        String imageUrl = shortUrlResult.shortUrlInfo.imageUrl;
                        // Values are copied as they are, so an entry can hold null if the server
                        // left a field out.
                        payInfo.putString("pay_url", payUrl);
                        payInfo.putString("pay_amount", payAmount);
                        payInfo.putString("extra_live_service_desc", liveServiceDesc);
                        payInfo.putString("image_url", imageUrl);
                    }
                }
                callback.onPayInfoLoaded(payInfo);
            }
        });
    }

    public interface PayInfoCallback {
        void onPayInfoLoaded(Bundle payInfo);
    }
}
