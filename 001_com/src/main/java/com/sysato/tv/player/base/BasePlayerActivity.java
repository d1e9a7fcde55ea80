/*
 * Base activity that layers ads over video playback: rotating overlay ads taken from playRecord, a
 * banner and one video ad, all placed in a FrameLayout that the subclass passes in through
 * setContainer. Work runs through a main-looper Handler: triggerAd and checkAdInterval queue
 * rotateAdTask, which calls showNextAd, which picks an item with nextAd and builds the overlay in
 * showAdView. While an overlay shows, playback is paused through the subclass's setPlaybackPaused;
 * closing or hiding it stamps lastAdTime and posts clearAdTask. onDestroy drops all queued tasks
 * and nulls the handler, and every path that posts checks for that null first.
 */
package com.sysato.tv.player.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.sysato.tv.action.ActionParser;
import com.sysato.tv.action.VideoAction;
import com.sysato.tv.models.api.ad.ApiPlayRecResult;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.util.AdMediaCache;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.view.ads.AdOverlayView;
import com.sysato.tvbox.R;
import com.bravovio.ClientInfo;
import com.bravovio.SdkApplication;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdPreCinemaView;
import com.bravovio.ad.AdVideoView;

public abstract class BasePlayerActivity extends AppCompatActivity {

    /**
     * Current overlay ad, or null; clearAd nulls it before detaching so onShown, onPause and
     * onResume skip a view being removed.
     */
    protected AdOverlayView adView;
    protected AdPreCinemaView banner;
    protected AdVideoView videoAd;
    /**
     * Read but never written in this class; while true, rotateAdTask shows nothing and onResume
     * leaves the banner and overlay paused.
     */
    protected boolean adPaused;
    private FrameLayout container;
    /**
     * Supplies the overlay items and the click url; clearAd drops it for VIP and SVIP users, which
     * stops rotation.
     */
    private ApiPlayRecResult playRecord;
    private int videoId;
    private int episodeId;
    /**
     * Position of the next overlay item; nextAd keeps it within 0..length-1.
     */
    private int adIndex;
    /**
     * Overlay items skipped in a row because their video file was missing; three end the retry
     * chain in showNextAd.
     */
    private int failCount;
    private boolean adsDisabled;

    private View overlayView;
    /**
     * Seconds between overlay ads: compared with watchedSeconds, and multiplied by 1000 for
     * postDelayed.
     */
    private int adInterval;
    /**
     * Unix time in seconds when the last overlay closed or hid, or when resetAdTimer ran; 0 before
     * either.
     */
    public int lastAdTime = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable clearAdTask = new Runnable() {
        @Override
        public void run() {
            clearAd();
        }
    };

    private Runnable rotateAdTask = new Runnable() {
        @Override
        public void run() {
            // Nothing to show, for example after clearAd dropped playRecord for a VIP user.
            if (playRecord == null || playRecord.adData == null || playRecord.adData.adItems == null)
                return;

            if (adPaused)
                return;
            showNextAd();
            // Reset after each attempt, so every rotation starts with a fresh budget of three
            // missing files.
            failCount = 0;
        }
    };
    /**
     * Seconds since lastAdTime as last computed by checkAdInterval; onDestroy sets it back to 0.
     */
    public int watchedSeconds = 0;

    private Runnable showVideoAdTask = new Runnable() {
        @Override
        public void run() {
            showVideoAdNow();
        }
    };

    private Runnable hideAdsTask = new Runnable() {
        @Override
        public void run() {
            hideAds();
        }
    };

    /**
     * Round-robin pick: the modulo keeps a stale index valid if the array shrank. With 3 items and
     * adIndex 5, 5 % 3 = 2 returns items[2], then adIndex becomes 3 and wraps to 0.
     */
    private ApiPlayRecResult.AdItemData nextAd(ApiPlayRecResult.AdItemData[] items) {
        if (items == null || items.length == 0) {
            return null;
        }
        adIndex = adIndex % items.length;
        ApiPlayRecResult.AdItemData out = items[adIndex];
        adIndex ++;
        if (adIndex >= items.length) {
            adIndex = 0;
        }
        return out;
    }

    /**
     * Empty urls give null; otherwise the result of AdMediaCache.getCachedAdFile is returned, and
     * showNextAd treats an empty result as a failed item.
     */
    private String decodeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return AdMediaCache.getCachedAdFile(url);
    }


    private void hideAds() {
        // The subclass resets its player before the overlay and banner are detached.
        resetPlayer();
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
            container.removeView(overlayView);
        }
        if (banner != null) {
            // The field is cleared before detaching, so onPause and onResume no longer reach this
            // banner.
            AdPreCinemaView ads = banner;
            banner = null;
            ads.setVisibility(View.GONE);
            container.removeView(ads);
        }
    }



    private void showVideoAdNow() {
        // Video ads appear only on wifi and only while ads are enabled, and one at a time.
        if (videoAd != null) {
            return;
        }
        if (ClientInfo.wifiConnected && !adsDisabled) {
            videoAd = new AdVideoView(this);
            videoAd.setCloseButton(getString(R.string.watching_buy_back));
            videoAd.setVideoId(videoId);
            videoAd.setEpisodeId(episodeId);
            videoAd.setDetailEnable(true);
            videoAd.setListener(new AdListener2() {
                @Override
                public void onReceiveAd(int vendor) {

                }

                @Override
                public void onReceiveAdFailed(int vendor, int error) {

                }

                @Override
                public void onAdMessage(String uri) {

                    // A link to another video ends this player; in every case the ad resumes and
                    // the uri is handed to ActionLauncher.
                    if (ActionParser.parse(uri) instanceof VideoAction) {
                        finish();
                    }
                    videoAd.resume();
                    ActionLauncher.handleUri(SdkApplication.getInstance(), uri, null);
                }

                @Override
                public void onAdShow(int vendor) {

                }

                @Override
                public void onAdClicked(int vendor) {

                }

                @Override
                public void onAdClosed(int vendor) {

                }
            });
            container.addView(videoAd);
        }
    }

    /** Shows the video ad on the main thread, from whichever thread asks. */
    public void showVideoAd() {
        if (handler != null) {
            handler.post(showVideoAdTask);
        }
    }

    public void showNextAd() {

        // After three missing files in a row, stop recursing and retry the whole rotation after
        // adInterval seconds, for example 60 gives 60000 ms; the pending task is removed first so
        // only one is queued.
        if (failCount >= 3) {
            if (handler == null) {
                return;
            }
            handler.removeCallbacks(rotateAdTask);
            handler.postDelayed(rotateAdTask, adInterval * 1000);
            return;
        }

        // Expects playRecord.adData to be non-null, which rotateAdTask checks before calling.
        ApiPlayRecResult.AdItemData adItemData = nextAd(playRecord.adData.adItems);
        if (adItemData == null) {
            return;
        }
        int adType = adItemData.type;
        int displayTime = adItemData.allTime;
        int noCancelTime = adItemData.noCancelTime;
        String viewUrl = adItemData.url;
        // Every item uses the click url of adData, not one of its own.
        String adUri = playRecord.adData.clickUrl;

        // Type 2 items play from a local file, so a missing file counts as a failure and the next
        // item is tried at once.
        if (adType == 2) {
            viewUrl = decodeUrl(viewUrl);
            if (TextUtils.isEmpty(viewUrl)) {
                failCount ++;
                showNextAd();
                return;
            }
        }
        showAdView(adUri, adType, viewUrl, displayTime, noCancelTime);

    }



    /**
     * Removes the overlay; for VIP and SVIP users it also drops playRecord, so later rotations
     * return early.
     */
    public void clearAd() {
        if (adView != null) {
            AdOverlayView ads = adView;
            adView = null;
            ads.setVisibility(View.GONE);
            container.removeView(ads);
        }

        if(handler != null){
            if(DeviceAppUtils.isVipUser(getApplicationContext()) || DeviceAppUtils.isSvipUser(getApplicationContext())){
                this.playRecord=null;
            }
        }

    }

    /**
     * Must run before any ad is shown or hidden, since those paths use container without a null
     * check.
     */
    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    /**
     * Builds and shows an overlay only on wifi with ads enabled; otherwise the call does nothing
     * and playback is not paused.
     */
    protected void showAdView(final String uri, int adType, String viewUrl, int displayTime, int noCancelTime) {
        if (ClientInfo.wifiConnected && !adsDisabled) {
            adView = new AdOverlayView(this, getWindow().getDecorView());
            adView.setListener(new AdOverlayView.AdOverlayListener() {
                @Override
                public void onShown() {
                    // Removing before adding keeps the view attached once and places it last, on
                    // top of the container's other children.
                    if (adView != null) {
                        container.removeView(adView);
                        container.addView(adView);
                        setPlaybackPaused(true);
                    }
                }

                @Override
                public void onClosed() {
                    // Closing and hiding both restart the interval count and move cleanup to the
                    // handler thread.
                    lastAdTime = (int) (System.currentTimeMillis() / 1000);
                    setPlaybackPaused(false);
                    if (handler != null) {
                        handler.post(clearAdTask);
                    }
                }

                @Override
                public void onHidden() {
                    lastAdTime = (int) (System.currentTimeMillis() / 1000);
                    setPlaybackPaused(false);
                    if (handler != null) {
                        handler.post(clearAdTask);
                    }
                }

                @Override
                public void onClick() {
                    ActionLauncher.handleUri(SdkApplication.getInstance(), uri, null);
                }
            });

            // Type 1 sets an image, type 2 a video; any other type gets neither before setTimes
            // and show.
            if (adType == 1) {
                adView.setImageUrl(viewUrl);
            } else if (adType == 2) {
                adView.setVideoUrl(viewUrl);
            }

            adView.setTimes(displayTime, noCancelTime);
            adView.show();
        }
    }

    /**
     * Called with true when an overlay appears and with false when it closes or hides.
     */
    protected abstract void setPlaybackPaused(boolean paused);

    /**
     * Forwards playback progress to the video ad, only while one exists.
     */
    public void setAdProgress(int progress) {
        if (videoAd != null) {
            videoAd.updatePosition(progress);
        }
    }

    /**
     * Called by hideAds before the overlay and banner are removed.
     */
    protected abstract void resetPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued ad tasks would otherwise run after destruction; the null handler then blocks new
        // posts.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        watchedSeconds = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (banner != null) {
            banner.pause();
        }
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads paused by adPaused stay paused when the activity returns.
        if (adPaused) {
            return;
        }
        if (banner != null) {
            banner.resume();
        }
        if (adView != null) {
            adView.resume();
        }
    }

    public void checkAdInterval() {
        // With lastAdTime 1000, now 1300 and adInterval 300, watchedSeconds is 300 and an ad
        // triggers; while lastAdTime is still 0 the first check always triggers.
        watchedSeconds = ((int) (System.currentTimeMillis() / 1000) - lastAdTime);
        if (watchedSeconds >= adInterval) {
            triggerAd();
        }
    }

    public void triggerAd() {
        if (handler == null) {
            return;
        }
        // Removing first keeps at most one rotation queued.
        handler.removeCallbacks(rotateAdTask);
        handler.post(rotateAdTask);
    }

    /**
     * Delays the next checkAdInterval trigger by a full adInterval from now.
     */
    public void resetAdTimer() {
        lastAdTime = (int) (System.currentTimeMillis() / 1000);
    }

}
