/*
 * Requests the profile tied to the given access token, which is sent as a query parameter, and
 * hands the reply, parsed as ApiAccountInfo, to the callback asynchronously.
 */
package com.sysato.tv.helper;

import com.sysato.tv.models.api.ApiAccountInfo;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

public class AccountProfileRequest {
    public static void fetchProfile(String accessToken, WebCallback callback) {
        HttpRequest req = HttpRequest.createGet("https://pay.videoapp.example/api/users/profile")
                .addQuery("access_token", accessToken);

        WebRequests.fetchAsync(req, ApiAccountInfo.class, callback, 0, null);
    }
}
