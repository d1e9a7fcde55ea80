/*
 * Requests the splash advertisement asynchronously and hands the reply, parsed as AdLoopModel, to
 * the caller's callback.
 */
package com.sysato.tv.helper;

import com.sysato.tv.models.api.AdLoopModel;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

public class SplashAdRequest {
    public static void fetchSplashAd(WebCallback callback) {
        HttpRequest req = HttpRequest.create("http://station.videoapp.example/api/advertisements/splash");

        WebRequests.fetchAsync(req, AdLoopModel.class, callback, 0, null);
    }
}
