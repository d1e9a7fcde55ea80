/*
 * Wraps the Google Mobile Ads SDK as an ad adapter, registered with AdRegistry from a static block
 * through a Factory that builds one instance per supported request. The constructor starts loading
 * at once. Type 1 builds a banner AdView wrapped in a centering container, type 3 builds an
 * interstitial, and type 5 builds a native loader that can deliver either an app-install ad or a
 * content ad. The shared SDK listener and the two native callbacks turn SDK events into calls on
 * the inherited callback, and onDestroy releases the SDK objects this instance holds.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.bravovio.ad.AdBase;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.NativeAdData;

public class AdMobDoubleClick extends AdBase implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {
    /**
     * Screen width in pixels, read by the first AdViewContainer and then reused by every later one
     * as the banner's maximum measure width.
     */
    private static int screenWidth;

    private NativeAdData nativeAdData;
    /**
     * Holds the requested ad type so the SDK listener can tell the native path from the others.
     */
    private int adState;
    private Activity activity;
    private NativeAppInstallAd appInstallAd;
    private NativeContentAd contentAd;
    /**
     * Category copied into each NativeAdData; it is only assigned on the native path, from the key
     * prefix or the default.
     */
    private int adSlot;
    /**
     * Set the first time the banner measures with a nonzero height, so onAdShow is reported once
     * per instance.
     */
    private boolean bannerShown;

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            if (callback != null) {
                callback.onAdClosed(vendorType);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (callback != null) {
                callback.onReceiveAdFailed(vendorType, errorCode);
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (callback != null) {
                callback.onAdClicked(vendorType);
            }
        }

        @Override
        public void onAdLoaded() {
            // Native loads are already reported by onAppInstallAdLoaded or onContentAdLoaded, so
            // type 5 is skipped here to avoid reporting one load twice.
            if (adState != 5 && callback != null) {
                callback.onReceiveAd(vendorType);
            }
        }

        @Override
        public void onAdOpened() {
            // Banners report showing from AdViewContainer.onMeasure, so here only an interstitial
            // reports showing when it opens.
            if (interstitialAd != null && callback != null) {
                callback.onAdShow(vendorType);
            }
        }
    };

    private InterstitialAd interstitialAd;

    static {
        // Runs once when the class is initialized and puts the Factory under this vendor's name.
        AdRegistry.registerAdapter(AdRegistry.getVendorName(56), new Factory());
    }

    private static class Factory extends AdVendor {

        public boolean isSupportedType(int adType) {
            // For any other type, createAdView returns null.
            return adType == 1 || adType == 3 || adType == 5;
        }

        @Override
        public AdBase createAdView(int adType, String adKey, Bundle args,
                Activity activity, ViewGroup parentLayout, AdListener2 adListener) {
            if (isSupportedType(adType)) {
                return new AdMobDoubleClick(adType, adKey, activity, adListener, args);
            }
            return null;
        }
    };

    private AdMobDoubleClick(int adType, String adKey, Activity activity, AdListener2 adListener, Bundle args) {
        super(56, adListener);
        adState = adType;
        this.activity = activity;
        if (adType == 1) {
            AdView adView1 = new AdView(activity);
            adView1.setAdUnitId(adKey);
            // The extra_big_banner flag picks the leaderboard size, and a missing flag gives the
            // standard banner size.
            adView1.setAdSize(args.getBoolean("extra_big_banner", false) ? AdSize.LEADERBOARD : AdSize.BANNER);
            adView1.setAdListener(this.adListener);
            adView1.loadAd(new AdRequest.Builder().build());

            // The container, not the SDK view, becomes adView, so its measure and layout decide
            // how the banner is sized.
            this.adView = new AdViewContainer(activity, adView1);
        } else if (adType == 3) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(adKey);
            interstitialAd.setAdListener(this.adListener);
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } else if (adType == 5) {
            AdLoader.Builder builder = null;
            // key format: "<slot>,<adUnitId>" or just "<adUnitId>"
            String[] keys = adKey.split(",");
            // With a comma, the second piece becomes the unit id and the first the slot, so
            // "4,abc" loads unit abc in slot 4 and "x,abc" gets slot 0. Anything after a second
            // comma is ignored. Without a comma the whole key is the unit id and the slot is 3.
            if (keys.length > 1) {
                adKey = keys[1];
                adSlot = parseIntOrZero(keys[0]);
            } else {
                adSlot = 3;
            }
            // Registering this object for both formats lets either kind of native ad arrive
            // through its matching callback below.
            builder = new AdLoader.Builder(activity, adKey).forAppInstallAd(this).forContentAd(this);
            AdLoader adLoader = builder.withAdListener(this.adListener).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Returns 0 for any text that is not a decimal int, including an empty slot prefix.
     */
    private static int parseIntOrZero(String s) {
        int x = 0;
        try {
            x = Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
        }
        return x;
    }

    /**
     * Holds the SDK banner as its only child and centers it horizontally within whatever width the
     * parent gives.
     */
    private class AdViewContainer extends ViewGroup {
        int width, measuredWidth, height;
        AdView adView;

        public AdViewContainer(Context context, AdView adView) {
            super(context);
            if (screenWidth == 0) {
                screenWidth = getResources().getDisplayMetrics().widthPixels;
            }
            this.adView = adView;
            addView(adView);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Half the gap between the banner's own width and the container's width. For example,
            // a 320 px banner in a 360 px container gives dx -20 and a layout from 20 to 340. A
            // banner wider than the container gets a positive dx and extends equally past both
            // edges.
            int dx = (measuredWidth - width) / 2;
            adView.layout(-dx, 0, width + dx, height);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The banner may grow as wide as the screen but no wider, whatever width spec the
            // parent sends; the height spec is passed through unchanged.
            adView.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
                    heightMeasureSpec);
            width = MeasureSpec.getSize(widthMeasureSpec);
            measuredWidth = adView.getMeasuredWidth();
            height = adView.getMeasuredHeight();
            // The container takes the parent's width and the banner's height, so it stays zero
            // high until the banner has content.
            setMeasuredDimension(width, height);
            // A nonzero height is taken to mean the banner is shown, and bannerShown limits this
            // to a single report.
            if (height > 0 && !bannerShown) {
                bannerShown = true;
                if (callback != null) {
                    callback.onAdShow(vendorType);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only banner instances hold the container; other instances skip this step.
        if (adView instanceof AdViewContainer) {
            ((AdViewContainer) adView).adView.destroy();
        }
        if (appInstallAd != null) {
            appInstallAd.destroy();
            appInstallAd = null;
        }
        if (contentAd != null) {
            contentAd.destroy();
            contentAd = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        appInstallAd = nativeAppInstallAd;
        contentAd = null;
        nativeAdData = new NativeAdData();
        nativeAdData.category = adSlot;
        nativeAdData.title = nativeAppInstallAd.getHeadline().toString();
        nativeAdData.description = nativeAppInstallAd.getBody().toString();
        if (callback != null) {
            callback.onReceiveAd(vendorType);
        }
    }

    @Override
    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
        appInstallAd = null;
        contentAd = nativeContentAd;
        nativeAdData = new NativeAdData();
        nativeAdData.category = adSlot;
        nativeAdData.title = nativeContentAd.getHeadline().toString();
        nativeAdData.description = nativeContentAd.getBody().toString();
        if (callback != null) {
            callback.onReceiveAd(vendorType);
        }
    }
}
