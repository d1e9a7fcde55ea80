/*
 * Fetches the application list in one asynchronous call and delivers the reply, parsed as
 * InstallNecessaryResult, to the callback.
 */
package com.sysato.tv.helper;

import com.sysato.tv.models.api.InstallNecessaryResult;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

public class AppListRequest {
    public static void fetchAppList(WebCallback callback) {
        HttpRequest request = HttpRequest.create("http://station.videoapp.example/api/applications/appList");
        WebRequests.fetchAsync(request,InstallNecessaryResult.class,callback);
    }
}
