/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry): only the members the app
 * calls. No ad ever loads; every load reports its failure callback on the main thread.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
