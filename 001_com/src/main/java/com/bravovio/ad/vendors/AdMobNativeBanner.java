/*
 * Shows a native content ad laid out as a banner, registered with AdRegistry through a Factory
 * that accepts only type 1. The constructor inflates the native content view, wraps it in a
 * container that stays hidden until a load succeeds, and starts an AdLoader for content ads. When
 * a content ad arrives, bindAd fills the view, then the container is made visible and the load is
 * reported. The SDK listener reports failures, closes and clicks. The container reports showing
 * once, on its first measure with a nonzero height, and onDestroy destroys the inner view.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.bravovio.ad.AdBase;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.R;

import java.util.List;

public class AdMobNativeBanner extends AdBase {
    /**
     * Guards the single onAdShow report made from the container's onMeasure.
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

        // Loads are reported from the content-ad callback and showing from the container, so these
        // two SDK events send nothing.
        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onAdOpened() {

        }
    };

    static {
        AdRegistry.registerAdapter(AdRegistry.getVendorName(49), new Factory());
    }

    private static class Factory extends AdVendor {

        public boolean isSupportedType(int adType) {
            // For any other type, createAdView returns null.
            return adType == 1;
        }

        @Override
        public AdBase createAdView(int adType, String adKey, Bundle args,
                                   Activity activity, ViewGroup parentLayout, AdListener2 adListener) {
            if (isSupportedType(adType)) {
                return new AdMobNativeBanner(adType, adKey, activity, adListener);
            }
            return null;
        }
    };

    private AdMobNativeBanner(int adType, String adKey, Activity activity, AdListener2 adListener) {
        super(49, adListener);
        if (adType == 1) {
            // Inflated with no parent, so that the container below can add it as its only child.
            final NativeContentAdView adView =
                    (NativeContentAdView) LayoutInflater.from(activity)
                            .inflate(R.layout.layout_admob_native_banner, null);
            this.adView = new NativeBannerContainer(activity, adView);
            this.adView.setVisibility(View.GONE); //initially gone until ad got loaded
            AdLoader.Builder builder = new AdLoader.Builder(activity, adKey).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                            // The view is filled before the container becomes visible, so it is
                            // first seen with the ad's text and image already in place.
                            bindAd(nativeContentAd, adView);
                            AdMobNativeBanner.this.adView.setVisibility(View.VISIBLE);
                            if (callback != null) {
                                callback.onReceiveAd(vendorType);
                            }
                        }
                    }
            );
            // This listener handles failure, close and click events; a successful load arrives
            // through the content-ad callback above.
            AdLoader adLoader = builder.withAdListener(this.adListener)
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onDestroy() {
        // The container exists only for type 1, so other instances skip the destroy.
        if (adView instanceof NativeBannerContainer) {
            ((NativeBannerContainer) adView).adView.destroy();
        }
        super.onDestroy();
    }

    private void bindAd(NativeContentAd ad, NativeContentAdView adView) {
        // Each asset view is registered with the NativeContentAdView before its content is set.
        // The layout must provide these four ids, with TextViews for headline, body and call to
        // action and an ImageView for the image, or the casts below fail.
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());

        List<NativeAd.Image> images = ad.getImages();
        // Only the first image is used; when there are none, the image view keeps whatever the
        // layout gives it.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        // Called last, after every asset view has been registered and filled.
        adView.setNativeAd(ad);
    }

    private class NativeBannerContainer extends ViewGroup {
        int width, height;
        /**
         * Fixed width taken from resources; the ad view is always measured at exactly this width,
         * whatever the parent offers.
         */
        int nativeBannerWidth = getResources().getDimensionPixelOffset(R.dimen.native_banner_width);
        NativeContentAdView adView;

        public NativeBannerContainer(Context context, NativeContentAdView adView) {
            super(context);
            this.adView = adView;
            addView(adView);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centers the fixed-width view. For example, a 320 px banner in a 400 px container
            // gives dx -40 and a layout from 40 to 360.
            int dx = (nativeBannerWidth - width) / 2;
            adView.layout(-dx, 0, width + dx, height);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            adView.measure(MeasureSpec.makeMeasureSpec(nativeBannerWidth, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = adView.getMeasuredHeight();
            setMeasuredDimension(width, height);
            // Height stays 0 until the view has measured content, so the first nonzero height
            // triggers the single onAdShow.
            if (height > 0 && !bannerShown) {
                bannerShown = true;
                if (callback != null) {
                    callback.onAdShow(vendorType);
                }
            }
        }
    }
}
