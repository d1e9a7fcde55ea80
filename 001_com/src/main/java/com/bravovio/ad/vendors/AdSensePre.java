/*
 * Plays a pre-roll video ad through the IMA SDK inside a player view that it creates and attaches
 * to the given container. The constructor connects an AdsLoader to this object. loadAds sends an
 * AdsRequest whose display container is tied to the player controller. onAdsManagerLoaded receives
 * the AdsManager and initialises it, and the manager's LOADED event starts playback. Ad events are
 * passed on to the AdCallback and to AdStatsReporter. A timeout runnable posted on the main looper
 * is cancelled by STARTED, by an error or by release.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.bravovio.ad.AdBase;
import com.bravovio.ad.AdCallback;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdStatsReporter;
import com.bravovio.ad.vendors.player.VideoPlayerCallback;
import com.bravovio.ad.vendors.player.VideoPlayerController;
import com.bravovio.ad.vendors.player.VideoPlayerView;

public class AdSensePre extends AdBase implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, AdsLoader.AdsLoadedListener, VideoPlayerCallback {
    static {
        // Runs once, when the class is first initialised, and registers an AdRegistrar under the
        // vendor key obtained for 25.
        AdManager.registerVendor(AdManager.getVendorKey(25), new AdRegistrar());
    }

    private String adTagUrl;
    private ImaSdkFactory sdkFactory;
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    private VideoPlayerController playerHelper;
    private Activity activity;
    /**
     * Set to false on STARTED and back to true on SKIPPED, COMPLETED or the first
     * CONTENT_RESUME_REQUESTED, so the close stat is sent at most once for each started ad.
     */
    private boolean adIdle;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread whichever thread built this
     * object.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // Cancelled once the ad starts or fails.
    private Runnable timeoutTask = new TimeoutTask(this);

    /**
     * The player starts INVISIBLE and is exposed as adView until CONTENT_PAUSE_REQUESTED shows it.
     * When loadImmediate is false, no request is sent and no timeout is posted, because loadAds is
     * private and is called only here.
     */
    AdSensePre(String adUrl, boolean loadImmediate, Activity activity, ViewGroup adContainer, AdCallback adCallback) {
        super(25, adCallback);
        this.activity = activity;
        VideoPlayerView player = new VideoPlayerView(activity);
        this.playerHelper = new VideoPlayerController(player, adContainer);
        this.playerHelper.init();
        this.playerHelper.setCallback(this);
        this.adTagUrl = adUrl;
        this.sdkFactory = ImaSdkFactory.getInstance();
        this.adsLoader = this.sdkFactory.createAdsLoader(activity);
        this.adsLoader.addAdErrorListener(this);
        this.adsLoader.addAdsLoadedListener(this);
        player.setVisibility(View.INVISIBLE);
        adView = player;
        adIdle = true;
        if (loadImmediate) {
            loadAds();
            // Gives the request 5000 ms to reach STARTED before TimeoutTask runs.
            handler.postDelayed(timeoutTask, 5000L);
        }
    }

    /**
     * The SDK renders its ad UI into the controller's UI container and plays media through its
     * VideoAdPlayer. The answer arrives later, in onAdsManagerLoaded or onAdError.
     */
    private void requestAds(String adTagUrl) {
        AdDisplayContainer adDisplayContainer = sdkFactory.createAdDisplayContainer();
        adDisplayContainer.setPlayer(playerHelper.getVideoAdPlayer());
        adDisplayContainer.setAdContainer(playerHelper.getAdUiContainer());
        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);
        request.setContentProgressProvider(playerHelper.getContentProgressProvider());
        adsLoader.requestAds(request);
    }

    private void loadAds() {
        requestAds(adTagUrl);
    }

    @Override
    public void release() {
        // Cancels the timeout, destroys any loaded manager and detaches the loader listeners.
        handler.removeCallbacks(timeoutTask);
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        // Detaching the listeners keeps late loader callbacks from reaching this instance after
        // release.
        adsLoader.removeAdErrorListener(this);
        adsLoader.removeAdsLoadedListener(this);
    }

    @Override
    public void resumePlayback() {
        playerHelper.resume();
        // The ad is resumed only while the controller reports an ad on screen; otherwise only the
        // player resumes.
        if (adsManager != null && playerHelper.isAdDisplayed()) {
            adsManager.resume();
        }
    }

    @Override
    public void pausePlayback() {
        playerHelper.pause();
        if (adsManager != null && playerHelper.isAdDisplayed()) {
            adsManager.pause();
        }
    }

    @Override
    public void signalContentComplete() {
        // Tells the SDK that the content has finished, so it can schedule any post-roll ads.
        adsLoader.contentComplete();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        handler.removeCallbacks(timeoutTask);
        if (callback != null) {
            // Always reports code 0, whatever error the event carries.
            callback.onAdFailed(25, 0);
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        switch (adEvent.getType()) {
            case LOADED:
                // Playback starts as soon as the ads are loaded, before the callback hears of it.
                adsManager.start();
                if (callback != null) {
                    callback.onAdLoaded(25);
                }
                break;
            case STARTED:
                adIdle = false;
                handler.removeCallbacks(timeoutTask);
                if (callback != null) {
                    callback.onAdShown(25);
                }
                AdStatsReporter.reportStart(activity, 3, "");
                break;
            case CONTENT_PAUSE_REQUESTED:
                // Shows the player, which has been hidden since construction, and pauses the
                // content for the ad break.
                adView.setVisibility(View.VISIBLE);
                playerHelper.pauseContent();
                break;
            case CONTENT_RESUME_REQUESTED:
                if (callback != null) {
                    callback.onAdClosed(25);
                }
                // Example: if COMPLETED arrives first, adIdle is already true, so only the
                // completion stat is sent and reportClose is skipped.
                if (!adIdle) {
                    adIdle = true;
                    AdStatsReporter.reportClose(activity, 3, "", playerHelper.getCurrentPosition());
                }
                break;
            case ALL_ADS_COMPLETED:
                // Nulling the field makes later pause, resume and release calls skip the destroyed
                // manager.
                if (adsManager != null) {
                    adsManager.destroy();
                    adsManager = null;
                }
                break;
            case CLICKED:
                if (callback != null) {
                    callback.onAdClicked(25);
                }
                AdStatsReporter.reportClick(activity, 3, "", playerHelper.getCurrentPosition());
                break;
            case RESUMED:
                AdStatsReporter.reportResume(activity, 3, "", playerHelper.getCurrentPosition());
                break;
            case PAUSED:
                AdStatsReporter.reportPause(activity, 3, "", playerHelper.getCurrentPosition());
                break;
            case SKIPPED:
                adIdle = true;
                AdManager.notifyAdFinished(activity, null, 3);
                AdStatsReporter.reportSkip(activity, 3, "", playerHelper.getCurrentPosition());
                break;
            case COMPLETED:
                adIdle = true;
                AdManager.notifyAdFinished(activity, null, 3);
                // Sends -1 as the position instead of the player's current position.
                AdStatsReporter.reportComplete(activity, 3, "", -1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // The listeners are added before init(), so the LOADED event that triggers start() reaches
        // onAdEvent.
        adsManager = adsManagerLoadedEvent.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        adsManager.init();
    }
}
