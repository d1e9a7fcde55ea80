/*
 * Runs Google Mobile Ads under vendor 58 for ad types 1, 3 and 5, and registers its factory when
 * the class loads. Type 1 loads a banner and wraps it in a container view that centers it and
 * reports the show. Type 3 loads an interstitial, and type 5 loads native app-install or content
 * ads with a category taken from the key. A single listener maps load results, opens,
 * leave-application and close events onto the shared callback, while native formats report receipt
 * through their own loaded methods. onDestroy frees the banner and any native ad still held.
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

public class AdMobAdtrue extends AdBase implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {
    static {
        AdRegistry.registerAdapter(AdRegistry.getVendorName(58), new AdtrueFactory());
    }

    private InterstitialAd interstitial;
    private int adType;
    private Activity activity;
    private NativeAppInstallAd installAd;
    private NativeContentAd contentAd;
    /**
     * Display width, read by the first container built and reused by all later ones.
     */
    private static int sBannerWidth;
    /**
     * Keeps the banner's show report to one, however often the banner is measured.
     */
    private boolean loadNotified;
    private int category;

    private NativeAdData adData;

    private static class AdtrueFactory extends AdVendor {
        public boolean supports(int adType) {
            return adType == 1 || adType == 3 || adType == 5;
        }

        @Override
        public AdBase createAdView(int adType, String adKey, Bundle occasion, Activity activity, ViewGroup backup, AdListener2 callback) {
            if (supports(adType)) {
                return new AdMobAdtrue(adType, adKey, activity, callback, occasion);
            }
            return null;
        }
    }

    private AdListener listener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (callback != null) callback.onReceiveAdFailed(vendorType, errorCode);
        }

        @Override
        public void onAdLoaded() {
            // Native loads are reported by the loaded methods below, so type 5 is left out here to
            // avoid a double report.
            if (adType != 5) {
                if (callback != null) callback.onReceiveAd(vendorType);
            }
        }

        @Override
        public void onAdOpened() {
            // interstitial is set only for type 3, so only that type reports its show from this
            // event.
            if (interstitial != null) {
                if (callback != null) callback.onAdShow(vendorType);
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (callback != null) callback.onAdClicked(vendorType);
        }

        @Override
        public void onAdClosed() {
            if (callback != null) callback.onAdClosed(vendorType);
        }
    };

    private AdMobAdtrue(int adType, String adKey, Activity activity, AdListener2 callback, Bundle extras) {
        super(58, callback);
        this.adType = adType;
        this.activity = activity;

        if (adType == 1) {
            AdView ad = new AdView(activity);
            ad.setAdUnitId(adKey);
            // extras is read directly on this path, so a null bundle would fail here.
            boolean bigBinner = extras.getBoolean("extra_big_banner", false);
            ad.setAdSize(bigBinner ? AdSize.LEADERBOARD : AdSize.BANNER);
            ad.setAdListener(listener);
            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
            // The wrapping container is what the host receives as the ad view.
            adView = new AdtrueBannerContainer(activity, ad);
        } else if (adType == 3) {
            interstitial = new InterstitialAd(activity);
            interstitial.setAdUnitId(adKey);
            interstitial.setAdListener(listener);

            AdRequest adRequest = new AdRequest.Builder().build();

            interstitial.loadAd(adRequest);
        } else if (adType == 5) {
            // "4,unitY" means category 4 and unit "unitY", and a non-numeric prefix gives category
            // 0. With no comma the whole key is the unit id and the category is 3.
            String[] keys = adKey.split(",");
            if (keys.length > 1) {
                adKey = keys[1];
                category = parseIntOrZero(keys[0]);
            } else {
                category = 3;
            }

            // One loader asks for both native formats, and whichever arrives calls the matching
            // method below.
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
        if (adView instanceof AdtrueBannerContainer) {
            ((AdtrueBannerContainer) adView).adView.destroy();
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
        // Only one native ad is held: the content-ad reference is cleared, so onDestroy destroys
        // just this one.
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
    private class AdtrueBannerContainer extends ViewGroup {
        AdView adView;
        int width;
        int measuredWidth;
        int height;

        public AdtrueBannerContainer(Context context, AdView view) {
            super(context);
            if (sBannerWidth == 0) {
                sBannerWidth = getResources().getDisplayMetrics().widthPixels;
            }
            adView = view;
            addView(adView);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The offset is half the difference between the banner and container widths. A
            // 468-pixel banner in a 1280-pixel container gives -406, which places it from 406 to
            // 874.
            int offset = (measuredWidth - width) / 2;
            adView.layout(-offset, 0, width + offset, height);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The banner is capped at the screen width, and the parent's height spec is passed on
            // as it is.
            adView.measure(MeasureSpec.makeMeasureSpec(sBannerWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
            width = MeasureSpec.getSize(widthMeasureSpec);
            measuredWidth = adView.getMeasuredWidth();
            height = adView.getMeasuredHeight();
            setMeasuredDimension(width, height);

            // The first pass with a nonzero banner height sends onAdShow, and the flag stops it on
            // later passes.
            if (height > 0 && !loadNotified) {
                loadNotified = true;
                if (callback != null) callback.onAdShow(vendorType);
            }
        }
    }
}
