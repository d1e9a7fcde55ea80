package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bravovio.ad.AdBase;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdVendor;

/**
 * Vendor 0, the house vendor. AdRegistry falls back to it for every vendor without a registered
 * adapter. The house ad protocol is not part of this app, so it builds no ad.
 */
public class AdQxun extends AdVendor {
    private static AdQxun instance;

    public static synchronized AdQxun getInstance() {
        if (instance == null) {
            instance = new AdQxun();
        }
        return instance;
    }

    @Override
    public AdBase createAdView(int adType, String adKey, Bundle extras, Activity activity,
                               ViewGroup parent, AdListener2 callback) {
        return null;
    }
}
