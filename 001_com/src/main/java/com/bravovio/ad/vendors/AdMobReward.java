/*
 * Wraps the SDK's rewarded video ad as an adapter for type 3 only, registered with AdRegistry
 * through a Factory. The constructor gets the rewarded video instance for the activity, sets this
 * object as its listener, and loads the key as the ad unit with refresh turned off. Load success
 * and failure, opening and closing are forwarded to the inherited callback. The reward itself,
 * completion, start and leaving the app are only logged.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.bravovio.ad.AdBase;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdTags;
import com.bravovio.ad.AdVendor;

public class AdMobReward extends AdBase implements RewardedVideoAdListener {
    /**
     * Log tag built for this class by AdTags and shared by all of this class's debug messages.
     */
    private static final String logTag = AdTags.tagFor(AdMobReward.class);
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedVideoAd;
    static {
        AdRegistry.registerAdapter(AdRegistry.getVendorName(34), new Factory());
    }

    private static class Factory extends AdVendor {

        public boolean isSupportedType(int adType) {
            // For any other type, createAdView returns null.
            return adType == 3;
        }

        @Override
        public AdBase createAdView(int adType, String adKey, Bundle args,
                                   Activity activity, ViewGroup parentLayout,
                                   AdListener2 adListener) {
            if (isSupportedType(adType)) {
                return new AdMobReward(adType, adKey, activity, adListener, args);
            }
            return null;
        }
    };

    @Override
    public void onRewarded(RewardItem rewardItem) {
        AdTags.logDebug(logTag, "AdmobReward onRewarded" + " currency: " + rewardItem.getType() + "  amount: " +
                rewardItem.getAmount());
    }

    @Override
    public void onRewardedVideoAdClosed() {
        AdTags.logDebug(logTag, "AdmobReward onRewardedVideoAdClosed");
        if (callback != null) {
            callback.onAdClosed(vendorType);
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorInt) {
        AdTags.logDebug(logTag, "AdmobReward onRewardedVideoAdFailedToLoad: " + errorInt);
        if (callback != null) {
            callback.onReceiveAdFailed(vendorType, errorInt);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // Leaving the app is only logged here and is not reported to the callback as a click.
        AdTags.logDebug(logTag, "AdmobReward onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        AdTags.logDebug(logTag, "AdmobReward onRewardedVideoAdLoaded");
        if (callback != null) {
            callback.onReceiveAd(vendorType);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        AdTags.logDebug(logTag, "AdmobReward onRewardedVideoAdOpened");
        if (callback != null) {
            callback.onAdShow(vendorType);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        AdTags.logDebug(logTag, "onRewardedVideoCompleted: ");
    }

    @Override
    public void onRewardedVideoStarted() {
                AdTags.logDebug(logTag, "AdmobReward onRewardedVideoStarted");
    }

    /**
     * If the type is anything but 3, rewardedVideoAd stays null and no request is made.
     */
    private AdMobReward(int adType, String adKey, Activity activity, AdListener2 adListener, Bundle args) {
        super(34, adListener);
        AdTags.logDebug(logTag, "AdMobReward: key = " + adKey);

        if (adType == 3) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
            // The listener is set before loadAd so that the load result reaches this object.
            rewardedVideoAd.setRewardedVideoAdListener(this);

            //disable auto refreshing
            Bundle extras = new Bundle();
            extras.putBoolean("_noRefresh", true);
            // The key is passed straight through as the ad unit id.
            rewardedVideoAd.loadAd(adKey, new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
        }
    }
}
