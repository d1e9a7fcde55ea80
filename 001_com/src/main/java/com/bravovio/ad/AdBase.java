package com.bravovio.ad;

import android.os.Bundle;
import android.view.View;

/**
 * One ad built by an AdVendor. The adapter reports to callback under its vendor index and puts
 * its view, if it has one, in adView.
 */
public abstract class AdBase {
    protected final int vendorType;
    protected final AdListener2 callback;
    protected View adView;
    /** The view that a confirm key should click, if the adapter has one. */
    public View clickView;

    public AdBase(int vendorType, AdListener2 callback) {
        this.vendorType = vendorType;
        this.callback = callback;
    }

    public View getView() {
        return adView;
    }

    /** Closes the ad. */
    public void stop() {
    }

    public void skip() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void onDestroy() {
    }

    protected static String getBundleString(Bundle bundle, String key) {
        return bundle != null ? bundle.getString(key) : null;
    }

    protected static int getBundleInt(Bundle bundle, String key, int defValue) {
        return bundle != null ? bundle.getInt(key, defValue) : defValue;
    }

    protected static boolean getBundleBoolean(Bundle bundle, String key, boolean defValue) {
        return bundle != null ? bundle.getBoolean(key, defValue) : defValue;
    }
}
