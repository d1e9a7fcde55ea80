/*
 * Fetches the package list asynchronously, parsed as ApiStationGameList; unlike the other requests
 * it builds with createSimple and passes 1010 instead of 0.
 */
package com.sysato.tv.helper;

import com.sysato.tv.models.api.ApiStationGameList;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

public class GameListRequest {
    public static void fetchGameList(WebCallback callback) {
        HttpRequest req = HttpRequest.createSimple("http://station.videoapp.example/api/applications/packagename");
        WebRequests.fetchAsync(req, ApiStationGameList.class, callback, 1010, null);
    }
}
