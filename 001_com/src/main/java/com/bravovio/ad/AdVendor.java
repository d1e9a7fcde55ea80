/*
 * The base type for vendor adapters. Subclasses must build the AdBase for an ad type and key,
 * while preload does nothing and canShow allows every ad unless overridden.
 */
package com.bravovio.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

public abstract class AdVendor {
    public void preload(Context context, int adType, String adKey) {}

    public abstract AdBase createAdView(
            int adType, String adKey, Bundle extras, Activity activity, ViewGroup parent,
            AdListener2 adListener
    );

    public boolean canShow(Context context, int adType, String adKey) {
        return true;
    }
}
