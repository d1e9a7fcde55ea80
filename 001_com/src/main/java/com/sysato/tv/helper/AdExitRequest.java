/*
 * Sends one asynchronous request and lets the web helper parse the reply as AdExitAppModel before
 * handing it to the callback passed in.
 */
package com.sysato.tv.helper;

import com.sysato.tv.models.api.AdExitAppModel;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

/**
 * through exit advertisement API get exit dialog content
 */
public class AdExitRequest {
    public static void fetchExitAd(WebCallback callback){
        HttpRequest request = HttpRequest.create("http://station.videoapp.example/api/advertisements/advertisementQuit");
        WebRequests.fetchAsync(request,AdExitAppModel.class,callback);
    }
}
