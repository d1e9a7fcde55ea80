/*
 * Wraps a splash SDK as vendor 40 and registers its factory when the class loads. The constructor
 * initialises the SDK from an app id and key carried in the key string. For ad type 4 it then
 * opens a splash inside the supplied view group and maps the SDK's listener events onto the shared
 * callback's click, close, show and failure calls. onDestroy clears the splash before the base
 * teardown runs.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.db.android.api.AdSystem;
import com.db.android.api.listener.AdListener;
import com.db.android.api.type.SplashAd;
import com.bravovio.ad.AdBase;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdVendor;

public class AdDangBei extends AdBase {
    private SplashAd splashAd;

    static {
        AdRegistry.registerAdapter(AdRegistry.getVendorName(40), new DangBeiFactory());
    }

    /**
     * 初始化
     *
     * @param activity 活动界面
     */
    private AdDangBei(int adType, String key, ViewGroup viewGroup, Activity activity, AdListener2 callback) {
        super(40, callback);
        String[] keys = key.split(",");
        // The key form is "appId,appKey". With fewer than two comma-separated parts the SDK init
        // is skipped, but a type 4 splash is still created and opened.
        if (keys.length > 1) {
            String appId = keys[0];
            String appKey = keys[1];
            AdSystem.getInstance(activity.getApplication()).init(appId, appKey, "znds");
            AdSystem.setLogState(false);
        }
        // The factory passes every ad type through, so for any type other than 4 the object is
        // built with no splash and reports nothing.
        if (adType == 4) {
            splashAd = new SplashAd(activity, viewGroup);
            splashAd.setmListener(new AdListener() {
                @Override
                public void onAdClick() {
                    super.onAdClick();
                    if (AdDangBei.this.callback != null) AdDangBei.this.callback.onAdClicked(40);
                }

                @Override
                public void onAdCloseed() {
                    super.onAdCloseed();
                    if (AdDangBei.this.callback != null) AdDangBei.this.callback.onAdClosed(40);
                }

                @Override
                public void onAdOpened(boolean isSuccess) {
                    super.onAdOpened(isSuccess);
                    if (isSuccess) {
                        if (AdDangBei.this.callback != null) AdDangBei.this.callback.onAdShow(40);
                    } else {
                        // The listener receives only a success flag, so a failed open is reported
                        // with error code 0.
                        if (AdDangBei.this.callback != null) AdDangBei.this.callback.onReceiveAdFailed(40, 0);
                    }
                }
            });
            splashAd.open();
            // The splash draws into the supplied view group, so this object holds no ad view of
            // its own.
            adView = null;
        }
    }

    @Override
    public void onDestroy() {
        if (splashAd != null) {
            splashAd.onClear();
        }
        super.onDestroy();
    }

    private static class DangBeiFactory extends AdVendor {
        @Override
        public AdBase createAdView(int adType, String adKey, Bundle occasion, Activity activity,
                                   ViewGroup tryAdView, AdListener2 callback) {
            return new AdDangBei(adType, adKey, tryAdView, activity, callback);
        }
    }
}
