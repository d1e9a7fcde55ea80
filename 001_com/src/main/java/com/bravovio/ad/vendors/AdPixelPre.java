/*
 * Plays a VAST video ad for type 3 requests, registered with AdRegistry through a Factory. The
 * constructor splits the key into a skip interval, a media caching flag, an ad URL and a forced
 * skip interval. It reads display options from the args bundle, applies all of them to a
 * VastVideoView, requests the ad, and makes the view this adapter's adView. The caller's listener
 * is handed to the view, and stop, skip, resume and pause are forwarded to the view as well.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bravovio.ad.AdBase;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.watching.VastVideoView;
import com.bravovio.ad.annotation.Marker;

@Marker
public class AdPixelPre extends AdBase {
    static {
        AdRegistry.registerAdapter(AdRegistry.getVendorName(10), new Factory());
    }

    private static class Factory extends AdVendor {

        @Override
        public AdBase createAdView(int adType, String adKey, Bundle args,
                                   Activity activity, ViewGroup parentLayout, AdListener2 adListener) {
            // For every other type, createAdView returns null.
            if (adType == 3) {
                return new AdPixelPre(adKey, args, activity, adListener);

            }
            return null;
        }
    }

    /**
     * Used by the Factory; it fixes vendor type 10 and the tracking name passed on as vastVendor.
     */
    AdPixelPre(String adKey, Bundle args, Activity activity, AdListener2 adListener) {
        this(10, "pixel" + "/media", adKey, args, activity, adListener);
    }

    /**
     * The VAST adapter of the given vendor, whose ads are tracked under vastVendor.
     */
    protected AdPixelPre(int vendorType, String vastVendor, String adKey, Bundle args, Activity activity,
                         AdListener2 adListener) {
        super(vendorType, adListener);
        // key format: "<skipInterval>,<cacheMediaFile>,<adUrl>,<forcedSkipInterval>"
        String [] adKeys = adKey.split(",");
        // These defaults apply when the key has too few comma-separated fields. For example,
        // "5,true,u" sets skip interval 5, turns caching on and sets URL u, leaving the forced
        // skip interval at -1.
        int skipInterval = -1;
        boolean cacheMediaFile = false;
        String adUrl = "";
        int forcedSkipInterval = -1;
        if (adKeys.length >= 1) {
            // A non-numeric field also falls back to -1 instead of throwing.
            skipInterval = parseIntOr(adKeys[0], -1);
        }
        if (adKeys.length >= 2) {
            // parseBoolean returns true only for "true", ignoring case, so "yes" or "1" leaves
            // caching off.
            cacheMediaFile = parseBoolOr(adKeys[1], false);
        }
        if (adKeys.length >= 3) {
            adUrl = adKeys[2];
        }
        if (adKeys.length >= 4) {
            forcedSkipInterval = parseIntOr(adKeys[3], -1);
        }
        // Each option has its own default when absent; for example, auto-show defaults to true and
        // the skip button to off.
        int videoId = getBundleInt(args, "video_id", -1);
        boolean isAutoShow = getBundleBoolean(args, "auto_show", true);
        String skipText = getBundleString(args, "skip_string");
        boolean showSkipButton = getBundleBoolean(args, "can_skip", false);
        String pos = getBundleString(args, "extra_position");
        int skipTextFontSizeNormal = getBundleInt(args, "skip_text_normal_size", -1);
        int skipTextFontSizeSmall = getBundleInt(args, "skip_text_small_size", -1);
        VastVideoView vastAdView = new VastVideoView(activity, vendorType, skipTextFontSizeNormal, skipTextFontSizeSmall);
        vastAdView.setAdPosition(pos);
        vastAdView.setAdUrl(adUrl);
        vastAdView.setSkipInterval(skipInterval);
        // The caller's listener is given to the view as well as to the base class; this adapter
        // sends no events of its own.
        vastAdView.setAdListener(adListener);
        vastAdView.setVideoId(videoId);
        vastAdView.setForceSkipInterval(forcedSkipInterval);
        vastAdView.setAutoShow(isAutoShow);
        vastAdView.setCacheMediaFile(cacheMediaFile);
        // Without skip_string, the view keeps its own skip text.
        if (skipText != null) {
            vastAdView.setSkipString(skipText);
        }
        if (showSkipButton) {
            vastAdView.showSkipButton();
        }
        vastAdView.setVastVendor(vastVendor);

        // The ad is requested only after every setting above has been applied.
        vastAdView.requestAd();
        this.adView = vastAdView;
    }

    /**
     * Returns the fallback for null or for text that is not a decimal int.
     */
    private static int parseIntOr(String s, int or) {
        if (s == null) {
            return or;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return or;
        }
    }

    private static boolean parseBoolOr(String s, boolean or) {
        try {
            return Boolean.parseBoolean(s);
        } catch (NumberFormatException e) {
            return or;
        }
    }

    @Override
    public void stop() {
        // Each of these four controls does nothing when adView is not a VastVideoView.
        if (adView instanceof VastVideoView) {
            ((VastVideoView) adView).close();
        }
    }

    @Override
    public void skip() {
        if (adView instanceof VastVideoView) {
            ((VastVideoView) adView).skip();
        }
    }

    @Override
    public void resume() {
        if (adView instanceof VastVideoView) {
            ((VastVideoView) adView).resume();
        }
    }

    @Override
    public void pause() {
        if (adView instanceof VastVideoView) {
            ((VastVideoView) adView).pause();
        }
    }
}
