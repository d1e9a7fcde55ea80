/*
 * Adapter for the SDK's rewarded video ad under vendor type 57, accepting only type 3 through its
 * registered Factory. The constructor gets the rewarded video instance, listens on it, and loads
 * the key as the ad unit with refresh turned off. Only load, failure, opening and closing reach
 * the inherited callback. The reward, start, completion and leaving the app are ignored.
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
import com.bravovio.ad.AdVendor;

public class AdMobRewardDoubleClick extends AdBase implements RewardedVideoAdListener {
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedVideoAd;
    static {  AdRegistry.registerAdapter(AdRegistry.getVendorName(57), new Factory());
    }

    private static class Factory extends AdVendor {

        public boolean isSupportedType(int adType) {
            // For any other type, createAdView returns null.
            return adType == 3;
        }

        @Override
        public AdBase createAdView( int adType, String adKey, Bundle args,
                Activity activity, ViewGroup parentLayout, AdListener2 adListener) {
            if (isSupportedType(adType)) {
                return new AdMobRewardDoubleClick(adType, adKey, activity, adListener, args);
            }
            return null;
        }
    };

    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (callback != null) {
            callback.onAdClosed(vendorType);
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorInt) {
        if (callback != null) {
            callback.onReceiveAdFailed(vendorType, errorInt);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
            if (callback != null) {
                callback.onReceiveAd(vendorType);
            }
    }

    @Override
    public void onRewardedVideoAdOpened() {
            if (callback != null) {
                callback.onAdShow(vendorType);
            }
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }


    /**
     * If the type is anything but 3, rewardedVideoAd stays null and no request is made.
     */
    private AdMobRewardDoubleClick(int adType, String adKey, Activity activity, AdListener2 adListener, Bundle args) {
        super(57, adListener);

        if (adType == 3) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
            // The listener is set before loadAd so that the load result comes back to this object.
            rewardedVideoAd.setRewardedVideoAdListener(this);

            //disable auto refreshing
            Bundle extras = new Bundle();
            extras.putBoolean("_noRefresh", true);
            // The key is passed straight through as the ad unit id.
            rewardedVideoAd.loadAd(adKey, new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
        }
    }

}
