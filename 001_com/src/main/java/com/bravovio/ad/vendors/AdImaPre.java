/*
 * Plays an IMA ad tag as vendor 38 for ad type 3, using the key as the ad tag URL. The constructor
 * builds a loader and a container layout that becomes the ad view, sends the request and arms a
 * five-second timeout on the main thread. Once the loader hands over a manager, this object
 * listens to it: LOADED starts playback, reports the show and cancels the timeout, and errors from
 * either source report failure. The contentPlaying flag follows the manager's content pause and
 * resume requests and decides whether host pause and resume reach the manager.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.bravovio.ad.AdBase;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdTags;
import com.bravovio.ad.AdTracker;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.annotation.Marker;

@Marker
public class AdImaPre extends AdBase implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener {
    private static final String TAG = AdTags.tagFor(AdImaPre.class);

    static {
        AdRegistry.registerAdapter(AdRegistry.getVendorName(38), new ImaFactory());
    }

    private Activity activity;
    private ImaSdkFactory sdkFactory;
    private AdsLoader adsLoader;
    private ViewGroup adContainer;
    private AdsManager adsManager;
    private final String vastVendor;
    private String extraPosition;
    private boolean contentPlaying;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires only if neither LOADED nor an error cancelled it within 5000 ms, and then reports
     * failure with code 0.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback != null) callback.onReceiveAdFailed(vendorType, 0);
        }
    };

    private static class ImaFactory extends AdVendor {
        public boolean supports(int adType) {
            return adType == 3;
        }

        @Override
        public AdBase createAdView(int adType, String adKey, Bundle occasion, Activity activity,
                                   ViewGroup tryAdView, AdListener2 callback) {
            if (supports(adType)) {
                return new AdImaPre(adType, adKey, activity, callback, occasion);
            }
            return null;
        }

    }

    private AdImaPre(int adType, String key, Activity activity, AdListener2 callback, Bundle extras) {
        super(38, callback);
        AdTags.logDebug(TAG, "AdImaPre: key = " + key);
        this.activity = activity;
        vastVendor = getBundleString(extras, "vast_vendor");
        extraPosition = getBundleString(extras, "extra_position");

        // The duration comes in minutes. A missing key reads as 0, and 0 or -1 become 60. The
        // value is then converted to milliseconds, so 90 gives 5,400,000 ms and the default gives
        // 3,600,000 ms. Anything above 35791 would overflow the int.
        int videoDuration = extras.getInt("video_duration");

        if (videoDuration == 0 || videoDuration == -1) {
            videoDuration = 60;
        }

        videoDuration *= 60 * 1000;

        final int durationMillis = videoDuration;

        sdkFactory = ImaSdkFactory.getInstance();
        adsLoader = sdkFactory.createAdsLoader(activity);
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                AdTags.logDebug(TAG, "onAdsManagerLoaded: ");
                // The manager exists only from here on; resume, pause, destroy and the completion
                // case check it for null until then.
                adsManager = adsManagerLoadedEvent.getAdsManager();
                adsManager.addAdErrorListener(AdImaPre.this);
                adsManager.addAdEventListener(AdImaPre.this);
                // init only prepares the ads; playback starts when the LOADED event reaches
                // onAdEvent.
                adsManager.init();
            }
        });

        adContainer = new RelativeLayout(activity);
        // The empty layout is the ad view handed to the host, and the SDK renders into it through
        // the display container.
        adView = adContainer;

        requestAds(key, durationMillis);
        // The timeout is armed only after the request has gone out.
        handler.postDelayed(timeoutRunnable, 5000);
    }

    private void requestAds(String key, final int durationMillis) {
        AdDisplayContainer adDisplayContainer = sdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(adContainer);

        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(key);
        request.setAdDisplayContainer(adDisplayContainer);

        // Content progress is always reported at position 0 of the computed duration.
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                return new VideoProgressUpdate(0, durationMillis);
            }
        });

        adsLoader.requestAds(request);
        AdTracker.trackRequest(activity, vastVendor, extraPosition);
    }

    @Override
    public void resume() {
        super.resume();
        // contentPlaying is true between a content-pause request and the next content-resume
        // request. Outside that window, host pause and resume are not passed to the manager.
        if (adsManager != null && contentPlaying) {
            adsManager.resume();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (adsManager != null && contentPlaying) {
            adsManager.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Removing the pending timeout stops a destroyed instance from reporting failure later.
        handler.removeCallbacks(timeoutRunnable);
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        AdTags.logDebug(TAG, "onAdError: " + adErrorEvent.getError().getMessage());
        // Errors from both the loader and the manager arrive here. Both are reported with code 0,
        // and the load timeout is dropped so the failure is reported once.
        handler.removeCallbacks(timeoutRunnable);
        if (callback != null) callback.onReceiveAdFailed(vendorType, 0);
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        AdTags.logDebug(TAG, "onAdEvent: " + adEvent.getType().toString());
        switch (adEvent.getType()) {
            case LOADED:
                // LOADED comes from the manager, which was assigned before this listener was
                // attached, so adsManager is set here.
                adsManager.start();
                if (callback != null) callback.onAdShow(vendorType);
                AdTracker.trackShowEvent(activity, vastVendor, null, extraPosition);
                handler.removeCallbacks(timeoutRunnable);
                return;
            case SKIPPED:
                AdTracker.trackSkipped(activity, vastVendor, null, -1, extraPosition);
                return;
            case CLICKED:
                if (callback != null) callback.onAdClicked(vendorType);
                return;
            case CONTENT_PAUSE_REQUESTED:
                contentPlaying = true;
                return;
            case CONTENT_RESUME_REQUESTED:
                contentPlaying = false;
                return;
            // Releases the manager once every ad has finished. Close is reported and tracked only
            // when a callback is present, and the break is the only path that reaches trackClosed
            // below.
            case ALL_ADS_COMPLETED:
                if (adsManager != null) {
                    adsManager.destroy();
                    adsManager = null;
                }
                if (callback != null) {
                    callback.onAdClosed(vendorType);
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only through the break in the ALL_ADS_COMPLETED case; every other case returns
        // first.
        AdTracker.trackClosed(activity, vastVendor, null, -1, extraPosition);
    }
}
