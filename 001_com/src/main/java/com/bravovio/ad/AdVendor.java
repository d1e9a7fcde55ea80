package com.bravovio.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Base for vendor adapters. By default preload does nothing and canShow accepts every item.
 */
public abstract class AdVendor {
    public void preload(Context context, int i, String str) {}

    public abstract AdBase createAdView(
            int i, String str, Bundle bundle, Activity activity, ViewGroup viewGroup,
            AdListener2 adListener
    );

    public boolean canShow(Context context, int i, String str) {
        return true;
    }
}
