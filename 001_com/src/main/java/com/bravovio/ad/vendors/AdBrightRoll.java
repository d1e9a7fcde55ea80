/*
 * Adapts a VAST video player to the shared ad base for vendor 24, and registers a factory when the
 * class loads so the registry can build it for ad type 3 only. The constructor reads player
 * settings from a comma-separated key and from the extras bundle, configures the player, starts
 * its request and keeps the player as the ad view. After that, pause, resume, skip and stop are
 * passed on to that player.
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
public class AdBrightRoll extends AdBase {
    static {
        AdRegistry.registerAdapter(AdRegistry.getVendorName(24), new BrightRollFactory());
    }

    /**
     * Integer.parseInt does not trim, so " 5" or "5s" fall back to the default just as null does.
     */
    private static int parseIntOrDefault(String s, int defValue) {
        if (s == null) return defValue;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Only "true", in any letter case, yields true; null and every other text yield false.
     */
    private static boolean parseBooleanOrDefault(String s, boolean defValue) {
        try {
            return Boolean.parseBoolean(s);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    AdBrightRoll(String key, Bundle extras, Activity activity, AdListener2 callback) {
        super(24, callback);
        // Key fields are positional: skip interval, cache flag, ad URL, forced skip interval.
        // "5,true,X,15" gives 5, true, "X" and 15, while "5,true" leaves the URL empty and the
        // forced interval at -1. split drops trailing empty fields, and a comma inside the URL
        // would shift every field after it.
        String[] keys = key.split(",");

        int skipInterval = keys.length >= 1 ? parseIntOrDefault(keys[0], -1) : -1;
        boolean cacheMediaFile = keys.length >= 2 && parseBooleanOrDefault(keys[1], false);
        String adUrl = keys.length >= 3 ? keys[2] : "";
        int forceSkipInterval = keys.length >= 4 ? parseIntOrDefault(keys[3], -1) : -1;

        int videoId = getBundleInt(extras, "video_id", -1);
        boolean autoShow = getBundleBoolean(extras, "auto_show", true);
        String skipString = getBundleString(extras, "skip_string");
        boolean canSkip = getBundleBoolean(extras, "can_skip", false);

        int mediaNormalWidth = getBundleInt(extras, "skip_text_normal_size", -1);
        int mediaSmallWidth = getBundleInt(extras, "skip_text_small_size", -1);

        // Both skip-text sizes are -1 when the extras lack them.
        VastVideoView vastVideoView = new VastVideoView(activity, vendorType, mediaNormalWidth, mediaSmallWidth);

        vastVideoView.setAdUrl(adUrl);
        vastVideoView.setSkipInterval(skipInterval);
        vastVideoView.setAdListener(callback);
        vastVideoView.setVideoId(videoId);
        vastVideoView.setForceSkipInterval(forceSkipInterval);
        vastVideoView.setAutoShow(autoShow);
        vastVideoView.setCacheMediaFile(cacheMediaFile);

        // Without skip_string the player keeps whatever skip text it already has.
        if (skipString != null) {
            vastVideoView.setSkipString(skipString);
        }
        if (canSkip) {
            vastVideoView.showSkipButton();
        }
        // The request starts inside the constructor, so every setting above must already be
        // applied by this point.
        vastVideoView.requestAd();
        vastVideoView.setVastVendor("brightroll");

        adView = vastVideoView;
    }

    @Override
    public void stop() {
        // The instanceof check also turns these calls into no-ops when adView is null.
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

    private static class BrightRollFactory extends AdVendor {
        @Override
        public AdBase createAdView(int adType, String adKey, Bundle bannedOccasions, Activity activity, ViewGroup tryAdView, AdListener2 callback) {
            // Any other ad type yields null.
            if (adType == 3) {
                return new AdBrightRoll(adKey, bannedOccasions, activity, callback);
            }
            return null;
        }
    }
}
