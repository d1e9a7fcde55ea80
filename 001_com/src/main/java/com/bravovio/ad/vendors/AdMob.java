/*
 * Drives Google Mobile Ads for vendor 1 in three ad types: 1 builds a banner inside a centering
 * container, 3 loads an interstitial, and 5 loads native app-install or content ads. One listener
 * serves all three and turns load, failure, open, leave and close events into calls on the shared
 * callback. Native results come in through the two loaded-listener methods instead, which store
 * the headline, body and category. onDestroy releases the banner view and whichever native ad is
 * held before the base teardown runs.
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
import com.bravovio.ad.AdTags;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.NativeAdData;

public class AdMob extends AdBase implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {
    private static final String TAG = AdTags.tagFor(AdMob.class);

    static {
        AdRegistry.registerAdapter(AdRegistry.getVendorName(1), new AdMobFactory());
    }

    private InterstitialAd interstitial;
    private int adType;
    private Activity activity;
    private NativeAppInstallAd installAd;
    private NativeContentAd contentAd;
    /**
     * Display width, read by the first container created and reused by every later one in the
     * process.
     */
    private static int screenWidth;
    /**
     * Makes the banner's show report fire once, however many measure passes happen.
     */
    private boolean loadNotified;
    /**
     * Native category taken from the key prefix: 0 when the prefix is not a number, 3 when there
     * is no prefix.
     */
    private int category;

    private NativeAdData adData;

    private static class AdMobFactory extends AdVendor {
        public boolean supports(int adType) {
            return adType == 1 || adType == 3 || adType == 5;
        }

        @Override
        public AdBase createAdView(int adType, String adKey, Bundle occasion, Activity activity,
                                   ViewGroup tryAdView, AdListener2 callback) {
            if (supports(adType)) {
                return new AdMob(adType, adKey, activity, callback, occasion);
            }
            return null;
        }
    }

    private AdListener listener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            AdTags.logDebug(TAG, "onAdFailedToLoad: errorCode = " + errorCode);
            if (callback != null) callback.onReceiveAdFailed(vendorType, errorCode);
        }

        @Override
        public void onAdLoaded() {
            AdTags.logDebug(TAG, "onAdLoaded: ");

            // Type 5 is skipped here because the native loaded methods report receipt themselves,
            // which avoids a second report.
            if (adType != 5) {
                if (callback != null) callback.onReceiveAd(vendorType);
            }
        }

        @Override
        public void onAdOpened() {
            AdTags.logDebug(TAG, "onAdOpened: ");
            // Only the interstitial reports its show here; the banner reports its show from its
            // container's measure pass.
            if (interstitial != null) {
                if (callback != null) callback.onAdShow(vendorType);
            }
        }

        @Override
        public void onAdLeftApplication() {
            AdTags.logDebug(TAG, "onAdLeftApplication: ");
            if (callback != null) callback.onAdClicked(vendorType);
        }

        @Override
        public void onAdClosed() {
            AdTags.logDebug(TAG, "onAdClosed: ");
            if (callback != null) callback.onAdClosed(vendorType);
        }
    };

    private AdMob(int adType, String adKey, Activity activity, AdListener2 callback,
                  Bundle extras) {
        super(1, callback);
        AdTags.logDebug(TAG, "AdMob: key = " + adKey);
        this.adType = adType;
        this.activity = activity;

        if (adType == 1) {
            AdView ad = new AdView(activity);
            ad.setAdUnitId(adKey);

            // LEADERBOARD when extra_big_banner is true, otherwise BANNER; extras is read
            // directly, so a null bundle fails on this path.
            boolean bigBinner = extras.getBoolean("extra_big_banner", false);
            ad.setAdSize(bigBinner ? AdSize.LEADERBOARD : AdSize.BANNER);

            ad.setAdListener(listener);
            AdRequest adRequest = new AdRequest.Builder().build();

            ad.loadAd(adRequest);
            // The container, not the raw AdView, becomes the ad view, so it can center the banner
            // and notice when the banner gets a height.
            adView = new AdMobBannerContainer(activity, ad);
        } else if (adType == 3) {
            // Neither the interstitial nor the native path sets an ad view in this constructor.
            interstitial = new InterstitialAd(activity);
            interstitial.setAdUnitId(adKey);
            interstitial.setAdListener(listener);

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        } else if (adType == 5) {
            // The native key is "category,unitId". "7,unitX" gives category 7 and unit "unitX",
            // and "x,unitX" gives category 0. A key with no comma is used whole as the unit id,
            // with category 3. Fields after the second are ignored.
            String[] keys = adKey.split(",");
            if (keys.length > 1) {
                adKey = keys[1];
                category = parseIntOrZero(keys[0]);
            } else {
                category = 3;
            }

            // Registers this object for both native formats, so each load result arrives in one of
            // the two methods below.
            AdLoader adLoader = new AdLoader.Builder(activity, adKey)
                    .forAppInstallAd(this)
                    .forContentAd(this)
                    .withAdListener(listener)
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    private static int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onDestroy() {
        if (adView instanceof AdMobBannerContainer) {
            ((AdMobBannerContainer) adView).adView.destroy();
        }
        if (installAd != null) {
            installAd.destroy();
            installAd = null;
        }
        if (contentAd != null) {
            contentAd.destroy();
            contentAd = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        // Only one native ad is held at a time: the content-ad reference is cleared, so onDestroy
        // destroys just this one.
        installAd = nativeAppInstallAd;
        contentAd = null;
        adData = new NativeAdData();
        adData.category = category;

        adData.title = nativeAppInstallAd.getHeadline().toString();
        adData.description = nativeAppInstallAd.getBody().toString();

        if (callback != null) callback.onReceiveAd(vendorType);
    }

    @Override
    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
        // Mirrors the install case: the install-ad reference is dropped and the content ad is
        // kept.
        installAd = null;
        contentAd = nativeContentAd;
        adData = new NativeAdData();
        adData.category = category;

        adData.title = nativeContentAd.getHeadline().toString();
        adData.description = nativeContentAd.getBody().toString();
        if (callback != null) callback.onReceiveAd(vendorType);
    }

    /**
     * Centers the banner horizontally and reports it as shown once it has a height.
     */
    private class AdMobBannerContainer extends ViewGroup {
        AdView adView;
        int width;
        int measuredWidth;
        int height;

        public AdMobBannerContainer(Context context, AdView view) {
            super(context);
            if (screenWidth == 0) {
                screenWidth = getResources().getDisplayMetrics().widthPixels;
            }
            adView = view;
            addView(adView);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centers the banner. In a 1080-pixel container a 320-pixel banner gives offset -380,
            // so it is laid out from 380 to 700. A banner wider than the container gets a positive
            // offset and overhangs equally on both sides.
            int offset = (measuredWidth - width) / 2;
            adView.layout(-offset, 0, width + offset, height);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The banner may be as wide as the screen but no wider; the height spec is passed
            // through unchanged.
            adView.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
                    heightMeasureSpec);
            // The container takes the full width its parent offers and the banner's measured
            // height.
            width = MeasureSpec.getSize(widthMeasureSpec);
            measuredWidth = adView.getMeasuredWidth();
            height = adView.getMeasuredHeight();
            setMeasuredDimension(width, height);

            // The first measure pass that gives the banner a nonzero height sends the only show
            // report.
            if (height > 0 && !loadNotified) {
                loadNotified = true;
                if (callback != null) callback.onAdShow(vendorType);
            }
        }
    }
}
