package com.bravovio.ad;

import android.content.Context;
import android.text.TextUtils;

import com.bravovio.ad.modules.ApiSitesResult;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;
import com.bravovio.web.WebResponse;

/**
 * Start of the ad layer. It gives AdRegistry the app context, which loads the built vendors,
 * restores the last ad config from preferences and refreshes it from the ad server.
 */
public class AdManager {
    static final String CONFIG_URL = "http://ads.example/api/sites.json";
    private static final String CONFIG_KEY = "ad_sites_config";

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        AdRegistry.setAppContext(appContext);

        String json = PrefsUtil.getString(appContext, CONFIG_KEY, null);
        if (!TextUtils.isEmpty(json)) {
            AdRegistry.setConfig(null, new ApiSitesResult(json));
        }

        WebRequests.fetchAsync(HttpRequest.get(CONFIG_URL), ApiSitesResult.class,
                new WebCallback() {
                    @Override
                    public void onResponse(WebResponse response) {
                        if (response != null && response.data instanceof ApiSitesResult) {
                            updateConfig(((ApiSitesResult) response.data).toJson());
                        }
                    }
                }, 0, null);
    }

    /**
     * Stores the config for the next start and applies it now.
     */
    public static void updateConfig(String json) {
        if (appContext != null) {
            PrefsUtil.putString(appContext, CONFIG_KEY, json);
        }
        AdRegistry.setConfig(null, new ApiSitesResult(json));
    }
}
