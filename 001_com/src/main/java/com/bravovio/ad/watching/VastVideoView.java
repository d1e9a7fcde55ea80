/*
 * Requests a VAST ad, follows its wrapper chain, and plays the chosen media file in a SurfaceView
 * with a countdown, a skip control and an optional companion image, sending tracking beacons and
 * AdListener2 callbacks along the way. requestAd posts the request, and adRequestCallback
 * re-requests each new wrapper's tag URI with itself as the callback; the final result is stored
 * in adResult and mediaUrl, and with autoShow it goes to showAd, which adds the surface and calls
 * startPlayer. The player is prepared at once if a surface exists; otherwise pendingPlay defers
 * that to surfaceCreated, and onPrepared starts playback and posts the once-a-second countdown and
 * quartile runnables. Completion, skip, close, error and timeout all end in release, which clears
 * adResult, cancels the runnables, frees the player, sets finished so late responses are dropped,
 * and sends the PlaybackStats at most once. pause releases the player, so resume builds a new one
 * and seeks to resumePositionMillis.
 */
package com.bravovio.ad.watching;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdTracker;
import com.bravovio.ad.R;
import com.bravovio.ad.modules.ApiVastAdResult;
import com.bravovio.ad.modules.ApiVastAdResult.Creative;
import com.bravovio.ad.modules.ApiVastAdResult.MediaFile;
import com.bravovio.ad.modules.ApiVastAdResult.TrackingEvent;
import com.bravovio.imagecache.ImageLoader;
import com.bravovio.util.JsonEncoder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;
import com.bravovio.web.WebResponse;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A video view that plays VAST ad.
 */
@SuppressLint("ViewConstructor")
public class VastVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener,
                                                        MediaPlayer.OnErrorListener,
                                                        MediaPlayer.OnPreparedListener {
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int SECONDS_PER_HOUR = 60*60;
    private static final int SECONDS_PER_DAY = 24*60*60;

    /**
     * Multipliers used by parseDuration, indexed from the rightmost colon-separated part: seconds,
     * then minutes, hours and days.
     */
    private static final int[] SECONDS_PER_UNIT = {
        1,
        SECONDS_PER_MINUTE,
        SECONDS_PER_HOUR,
        SECONDS_PER_DAY
    };

    /**
     * Passed back unchanged in every AdListener2 callback so the listener can tell which slot
     * reported.
     */
    private int slotId;
    /**
     * Stays -1 until setVideoId is called; requestAd sends it in the request body.
     */
    private int videoId = -1;
    private String vastVendor;
    private String adPosition;
    private AdListener2 adListener;
    private String adUrl;

    /**
     * Pixel size. initViews gives countdownView this size and gives skipView countdownTextSize.
     * skipView switches to this size once it becomes skippable, and onLayout also uses it as the
     * side of the square skip icon.
     */
    private int skipTextSize;
    private int countdownTextSize;
    private int horizontalPadding;
    private int marginBottom;
    private int skipPadding;
    private int skipVerticalPadding;
    /**
     * Pixel size of the skip background. It starts at 0 and is set by onMeasure on the first
     * measure pass; after that only the width can grow, to fit longer skip text.
     */
    private int skipAreaWidth;
    private int skipAreaHeight;

    private String skipString;
    /**
     * Compared in seconds by countdownRunnable. The ad's skip offset replaces it when that offset
     * is positive.
     */
    private int skipInterval;
    /**
     * Seconds after which the ad becomes skippable with no countdown shown; 0 turns this off.
     */
    private int forceSkipInterval;
    /**
     * Once true, taps on the skip text close the ad, and onLayout places the skip icon beside the
     * text.
     */
    private boolean skippable;
    /**
     * When true, a media file with no cached path is not downloaded in adRequestCallback, so uri
     * stays null there and the request ends on the failure path.
     */
    private boolean cacheMediaFile;
    /**
     * True from onPrepared until pause or a new startPlayer. getPlayedTime and the runnables read
     * the player position only while it is true.
     */
    private boolean playing;
    /**
     * Set when the timeout fires, when the player is prepared, and in release. adRequestCallback
     * reports an ad that arrives while this is true as an error and drops it.
     */
    private boolean finished;
    /**
     * When true, the ad is shown as soon as it arrives, and requestAd arms the 2-second request
     * timeout.
     */
    private boolean autoShow;
    /**
     * Set only on the first start, not on a resumed one. pause and resume send their vendor
     * tracking only after it is set.
     */
    private boolean startReported;
    /**
     * Companion bounds in pixels, worked out in onMeasure from the fractions in adResult and used
     * by onLayout.
     */
    private int companionX;
    private int companionY;

    private int companionWidth;
    private int companionHeight;
    /**
     * Size of the loaded companion bitmap. onMeasure uses it to derive the companion height from
     * its width.
     */
    private int imageWidth;
    private int imageHeight;

    private TextView countdownView;
    private TextView skipView;
    private ImageView skipIconView;
    private View skipBackgroundView;
    private ImageView companionView;
    private SurfaceView surfaceView;

    //media file urls are from this result
    private ApiVastAdResult adResult;
    //the url or local path that is being played
    private String mediaUrl;
    private MediaPlayer mediaPlayer;
    private int videoWidth;
    private int videoHeight;
    /**
     * Taken from the creative's duration, or from the player's duration in onPrepared when that is
     * 0 or less.
     */
    private int durationSeconds;
    /**
     * Added to the player's current position to give the played time; it is reset to 0 whenever a
     * new media url is set.
     */
    private int playedBaseMillis;
    //position saved on pause, used to resume
    private int resumePositionMillis;
    /**
     * Wall-clock seconds at the last onPrepared. Skip timing counts from this instead of the
     * player position.
     */
    private int startTimeSeconds;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed. startPlayer and resume prepare at
     * once when it is set and defer with pendingPlay when it is not.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Wrapper results in the order they were followed. Their impression, error, tracking and click
     * urls are pinged together with the inline ad's.
     */
    private ArrayList<ApiVastAdResult> adResults;

    /**
     * Created on first use by recordTiming, and only when ads are enabled.
     */
    private PlaybackStats playbackStats;

    /**
     * Treats the call as a companion tap, so the click-through runs even while a companion image
     * is showing.
     */
    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            handleAdClick(true);
        }
    };

    /**
     * Set when a player was created before the surface existed; surfaceCreated then prepares it
     * and clears the flag.
     */
    private boolean pendingPlay;

    /**
     * The size is stored before the image is shown, because onMeasure divides by imageWidth for
     * any visible companion. A null bitmap leaves the companion invisible, so it is neither
     * measured nor laid out.
     */
    private ImageLoader.BitmapCallback imageLoadCallback = new ImageLoader.BitmapCallback() {
        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap) {
            if (bitmap != null) {
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                companionView.setImageBitmap(bitmap);
                companionView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Reposts itself every second whatever the state, even when the checks below fail. Only the
     * removeCallbacks calls in pause, fallback and release stop it.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && playing && countdownView != null && skipView != null) {
                Context context = getContext();
                // For example, base 0 and position 7400 ms give 7 s; with a 30 s duration the text
                // shows 0 minutes and 23 seconds.
                int playedTimeSeconds = (playedBaseMillis+mediaPlayer.getCurrentPosition())/1000;
                int seconds = durationSeconds - playedTimeSeconds;
                if (seconds < 0) {
                    seconds = 0;
                }

                countdownView.setText(context.getString(R.string.ad_countdown,
                        seconds / SECONDS_PER_MINUTE, seconds % SECONDS_PER_MINUTE));

                if (!skippable) {
                    // Wall time since prepare, plus the resume position, so buffering after
                    // prepare counts toward skipping. For example, prepared at 1000 s, now 1012 s
                    // and resumed from 3500 ms gives 12 + 3 = 15.
                    int currentSeconds = (int)(System.currentTimeMillis()/1000)
                            - startTimeSeconds + resumePositionMillis/1000;
                    // The test is strictly greater than the interval plus one. With
                    // forceSkipInterval 5, skipping is first enabled on the tick that reads 7.
                    if (forceSkipInterval > 0 && currentSeconds > forceSkipInterval + 1) {
                        skippable = true;
                        skipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, skipTextSize);
                        if (TextUtils.isEmpty(skipString)) {
                            skipView.setText(R.string.ad_skip);
                        } else {
                            skipView.setText(skipString);
                        }
                        skipView.setVisibility(View.VISIBLE);
                        skipBackgroundView.setVisibility(View.VISIBLE);
                        skipIconView.setVisibility(View.VISIBLE);
                    } else if (skipInterval > 0 && (skipInterval < durationSeconds
                                || currentSeconds > skipInterval + 1)) {
                        // Reached when the skip interval is shorter than the video, or once the
                        // elapsed time has passed it by more than one. With interval 5, duration
                        // 30 and 2 s elapsed the text counts down 3; at 0 or below the ad becomes
                        // skippable. If the interval is at least the duration, nothing shows until
                        // it has passed.
                        int countdown = skipInterval-currentSeconds;
                        skipView.setVisibility(View.VISIBLE);
                        skipBackgroundView.setVisibility(View.VISIBLE);
                        if (countdown > 0) {
                            skipView.setText(context.getString(R.string.ad_skip_countdown,
                                    countdown));
                        } else {
                            skippable = true;
                            skipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, skipTextSize);
                            if (TextUtils.isEmpty(skipString)) {
                                skipView.setText(R.string.ad_skip);
                            } else {
                                skipView.setText(skipString);
                            }
                            // The text and background are already visible on this path, so only
                            // the icon is added.
                            skipIconView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            postDelayed(this, 1000);
        }
    };

    /**
     * Posted from onCompletion. It reports completion to the vendor tracker and the complete
     * beacons, records the ad as shown, and tells the listener the ad closed.
     */
    private Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            if (adResult != null) {
                AdTracker.trackCompleted(getContext(), vastVendor,
                        adResult.id,
                        getPlayedTime(),
                        adPosition);
                AdTracker.pingUrls(getTrackingUrls(TRACKING_COMPLETE));
            }

            AdRegistry.recordAdShown(getContext(), null, 3);
            if (adListener != null) {
                adListener.onAdClosed(slotId);
            }
            // Must come before release, because release sends the stats and this fills in the
            // complete time and played time.
            recordEvent(PlaybackStats.STAGE_COMPLETE);
            release();
        }
    };

    //ping ad events when the video played to the one, two and three quarters
    private int lastPlayedSecond = -1;
    /**
     * Pings each quartile once, on the tick where the played second first reaches it. With a 40 s
     * video the thresholds are 10, 20 and 30, so ticks reading 9 then 11 fire firstQuartile, and a
     * jump from 9 to 21 fires firstQuartile and midpoint together. While paused it keeps polling
     * without moving lastPlayedSecond, and it stops rescheduling once the player is gone or the
     * duration is 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && durationSeconds > 0) {
                if (playing) {
                    int playedTimeSeconds = (playedBaseMillis+mediaPlayer.getCurrentPosition())/1000;
                    if (crossedThreshold(lastPlayedSecond, playedTimeSeconds, durationSeconds/4)) {
                        AdTracker.pingUrls(getTrackingUrls(TRACKING_FIRST_QUARTILE));
                    }
                    if (crossedThreshold(lastPlayedSecond, playedTimeSeconds, durationSeconds/2)) {
                        AdTracker.pingUrls(getTrackingUrls(TRACKING_MID_POINT));
                    }
                    if (crossedThreshold(lastPlayedSecond, playedTimeSeconds, durationSeconds*3/4)) {
                        AdTracker.pingUrls(getTrackingUrls(TRACKING_THIRD_QUARTILE));
                    }

                    lastPlayedSecond = playedTimeSeconds;
                }
                postDelayed(this, 1000);
            }
        }
    };

    /**
     * Armed for 2 s by requestAd when autoShow is set, and for 5 s by prepareMedia; a response or
     * onPrepared cancels it. The finished check keeps a late run from reporting twice. With no ad
     * yet, only the listener is told of the failure.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (finished) {
                return;
            }

            finished = true;
            if (adResult != null) {
                AdTracker.pingUrls(adResult.error);

                if (adResults != null) {
                    for (ApiVastAdResult result : adResults) {
                        if (result != null && result.wrapper != null) {
                            AdTracker.pingUrls(result.wrapper.error);
                        }
                    }
                }

                AdTracker.pingUrls(adResult.noAdImpression);
            }

            if (adListener != null) {
                adListener.onReceiveAdFailed(slotId, 0);
            }

            recordEvent(PlaybackStats.STAGE_TIMEOUT);

            release();
        }
    };

    private MediaFile cachedFile;

    /**
     * A wrapper whose tag URI is new is followed with a 5-second request that uses this same
     * callback. A repeated URI makes addResult return false, so that response is handled as the
     * final one below, which ends a cycle.
     */
    private WebCallback adRequestCallback = new WebCallback() {
        @Override
        public void onResponse(WebResponse response) {
            if (response != null && response.data instanceof ApiVastAdResult) {
                ApiVastAdResult wrapperResult = (ApiVastAdResult)response.data;
                //a new wrapper result: request the ad it wraps
                if (addResult(wrapperResult)) {
                    HttpRequest request = HttpRequest.get(wrapperResult.wrapper.vastAdTagUri).setTimeout(5);
                    setUserAgent(request);
                    WebRequests.fetchAsync(request, ApiVastAdResult.class, adRequestCallback, 0, null);
                    return;
                }
            }

            // Runs only for the final response, so the request timeout covers the whole wrapper
            // chain, and the web end time marks the end of the last hop.
            removeCallbacks(timeoutRunnable);

            recordTiming(PlaybackStats.STAGE_WEB_END, response == null ? null : response.data);

            if (response != null && response.data instanceof ApiVastAdResult) {
                ApiVastAdResult result = (ApiVastAdResult)response.data;
                if (result.creatives != null && result.creatives.length > 0) {
                    MediaFile file = MediaCache.selectMediaFile(result.creatives[0]);
                    // The timeout fired or an ad already played, so this late ad is reported as an
                    // error and no-ad, and its selected file is deleted.
                    if (finished) {
                        AdTracker.pingUrls(result.error);
                        if (adResults != null) {
                            for (ApiVastAdResult r : adResults) {
                                if (r != null && r.wrapper != null) {
                                    AdTracker.pingUrls(r.wrapper.error);
                                }
                            }
                        }
                        AdTracker.pingUrls(result.noAdImpression);
                        MediaCache.delete(file);
                        return;
                    } else if (file != null && !MediaCache.isDownloaded(file)) {
                        // A cached path is played as it is, and cachedFile stays unset, so release
                        // will not delete it. Otherwise a download is started unless
                        // cacheMediaFile is set.
                        String uri = MediaCache.getCachedPath(file);
                        if (uri == null) {
                            //not cached yet
                            if (!cacheMediaFile) {
                                uri = MediaCache.download(file);
                            }

                            // Recorded so that release deletes the file this ad caused to be
                            // fetched.
                            cachedFile = file;
                        }
                        if (uri != null) {
                            if (adListener != null) {
                                adListener.onReceiveAd(slotId);
                            }

                            // Stored before showAd, which returns without doing anything when
                            // adResult or mediaUrl is null.
                            adResult = result;
                            mediaUrl = uri;
                            durationSeconds = getTotalDuration();
                            playedBaseMillis = 0;
                            resumePositionMillis = 0;
                            // The ad's skip offset or skip interval overrides the current setting
                            // only when positive; the force-skip value likewise only when
                            // positive.
                            int offset = getSkipOffset(result);
                            if (offset > 0) {
                                setSkipInterval(offset);
                            }
                            if (result.forceSkipInterval > 0) {
                                setForceSkipInterval(result.forceSkipInterval);
                            }
                            if (autoShow) {
                                showAd();
                            }
                            return;
                        }
                    }
                } else {
                    AdTracker.pingUrls(result.error);
                    if (adResults != null) {
                        for (ApiVastAdResult r : adResults) {
                            if (r != null && r.wrapper != null) {
                                AdTracker.pingUrls(r.wrapper.error);
                            }
                        }
                    }
                    AdTracker.pingUrls(result.noAdImpression);
                }
            }

            // Every path that does not return ends here: no response, data that is not VAST, no
            // creatives, no file, or no playable uri.
            finished = true;

            if (adListener != null) {
                adListener.onReceiveAdFailed(slotId, 0);
            }

            release();
        }
    };

    //not reported
    private boolean statsReported = false;

    /**
     * Negative text sizes select defaults of 16 dp and 12 dp; the paddings are dp values converted
     * to pixels. The view starts GONE and showAd makes it visible.
     */
    public VastVideoView(Context context, int slotId, int skipTextSize, int countdownTextSize) {
        super(context);

        this.slotId = slotId;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.skipTextSize = skipTextSize < 0 ? (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, metrics) : skipTextSize;
        this.countdownTextSize = countdownTextSize < 0 ? (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, metrics) : countdownTextSize;
        this.horizontalPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics);
        this.marginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, metrics);
        this.skipPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
        this.skipVerticalPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
        skipInterval = 10000;
        skippable = false;
        forceSkipInterval = 0;

        setBackgroundColor(Color.BLACK);

        cacheMediaFile = false;
        playing = false;
        finished = false;
        autoShow = true;
        startReported = false;

        initViews(context);
        setVisibility(View.GONE);
        // Sets initTime, which most later stage times are measured from.
        recordEvent(PlaybackStats.STAGE_INIT);
    }

    /**
     * Walks the colon-separated parts from right to left and adds at most four of them. For
     * example "01:02:03" gives 3 + 2*60 + 1*3600 = 3723. A part that is not a plain integer, such
     * as "30.5", counts as 0.
     */
    private static int parseDuration(String timeString) {
        String[] timeParts = timeString.split(":");
        int seconds = 0;
        for (int i = timeParts.length-1, j = 0; i >= 0 && j < SECONDS_PER_UNIT.length; --i, ++j) {
            seconds += parseIntSafe(timeParts[i])*SECONDS_PER_UNIT[j];
        }
        return seconds;
    }

    /**
     * Does nothing when ads are disabled. playStart is stored as an absolute time. prepared, skip,
     * complete and close are measured from playStart; every other stage is in milliseconds since
     * initTime.
     */
    private void recordTiming(int stage, Object data) {
        if (!AdRegistry.isAdsEnabled()) {
            return;
        }

        if (playbackStats == null) {
            playbackStats = new PlaybackStats();
        }

        long now = System.currentTimeMillis();
        switch (stage) {
            case PlaybackStats.STAGE_INIT:
                playbackStats.initTime = now;
                break;
            case PlaybackStats.STAGE_WEB_START:
                playbackStats.webUrl = adUrl;
                playbackStats.webStart = (int)(now-playbackStats.initTime);
                break;
            case PlaybackStats.STAGE_WEB_END:
                playbackStats.webEnd = (int)(now-playbackStats.initTime);
                // webResult is -1 when there was no VAST result, otherwise the number of
                // creatives, or 0 when there are none.
                if (data == null || !(data instanceof ApiVastAdResult)) {
                    playbackStats.webResult = -1;
                } else {
                    ApiVastAdResult result = (ApiVastAdResult)data;
                    if (result.creatives != null
                            && result.creatives.length > 0) {
                        playbackStats.webResult = result.creatives.length;
                    } else {
                        playbackStats.webResult = 0;
                    }
                }
                break;
            case PlaybackStats.STAGE_PLAY_START:
                playbackStats.playUrl = mediaUrl;
                playbackStats.playStart = now;
                break;
            case PlaybackStats.STAGE_ERROR:
                playbackStats.error = (int)(now-playbackStats.initTime);
                break;
            case PlaybackStats.STAGE_TIMEOUT:
                playbackStats.timeout = (int)(now-playbackStats.initTime);
                break;
            case PlaybackStats.STAGE_PREPARED:
                playbackStats.prepared = (int)(now-playbackStats.playStart);
                break;
            case PlaybackStats.STAGE_SKIP:
                playbackStats.skip = (int)(now-playbackStats.playStart);
                playbackStats.playedTime = getPlayedTime();
                break;
            case PlaybackStats.STAGE_COMPLETE:
                playbackStats.complete = (int)(now-playbackStats.playStart);
                playbackStats.playedTime = getPlayedTime();
                break;
            case PlaybackStats.STAGE_CLOSE:
                playbackStats.close = (int)(now-playbackStats.playStart);
                playbackStats.playedTime = getPlayedTime();
                break;
            case PlaybackStats.STAGE_RESUME:
                playbackStats.resume = (int)(now-playbackStats.initTime);
                break;
            case PlaybackStats.STAGE_PAUSE:
                playbackStats.pause = (int)(now-playbackStats.initTime);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters for drawing: the skip background is added before the skip text so the text
     * draws over it. showAd later inserts the surface at index 0 and appends the companion last.
     */
    private void initViews(Context context) {
        removeAllViews();

        countdownView = new TextView(context);
        countdownView.setGravity(Gravity.CENTER);
        countdownView.setTextColor(Color.WHITE);
        countdownView.setTextSize(TypedValue.COMPLEX_UNIT_PX, skipTextSize);
        countdownView.setShadowLayer(2, 0, 0, 0x7f000000);
        countdownView.setText(context.getString(R.string.ad_countdown, 0, 0));
        addView(countdownView);

        skipBackgroundView = new View(context);
        skipBackgroundView.setBackgroundResource(R.drawable.ad_text_bg);
        skipBackgroundView.setVisibility(View.INVISIBLE);
        addView(skipBackgroundView);

        skipView = new TextView(context);
        skipView.setGravity(Gravity.CENTER);
        skipView.setTextColor(Color.WHITE);
        skipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, countdownTextSize);
        skipView.setShadowLayer(2, 0, 0, 0x7f000000);
        skipView.setText(context.getString(R.string.ad_skip_countdown, skipInterval/1000));
        // Taps go through handleSkipOrClose, which ignores them until the ad is skippable.
        skipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSkipOrClose(true);
            }
        });
        skipView.setVisibility(View.INVISIBLE);
        addView(skipView);

        skipIconView = new ImageView(context);
        skipIconView.setImageResource(R.drawable.ad_skip_icon);
        skipIconView.setVisibility(View.INVISIBLE);
        addView(skipIconView);
    }

    /**
     * Returns 0 for null or for text Integer.parseInt rejects.
     */
    private static int parseIntSafe(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {}
        return 0;
    }

    /**
     * Choose the VAST event name that collectTrackingUrls matches; getTrackingUrls and the beacon
     * calls pass them through.
     */
    private static final int TRACKING_START = 0;
    private static final int TRACKING_FIRST_QUARTILE = 1;
    private static final int TRACKING_MID_POINT = 2;
    private static final int TRACKING_THIRD_QUARTILE = 3;
    private static final int TRACKING_COMPLETE = 4;
    private static final int TRACKING_PAUSE = 5;
    private static final int TRACKING_RESUME = 6;
    private static final int TRACKING_SKIP = 7;

    /**
     * Looks only at the first creative and appends the url of each event whose name matches,
     * keeping duplicates and appending each url as it is, null included.
     */
    private static void collectTrackingUrls(Creative[] creatives,
                                     ArrayList<String> urls, int tracking) {
        if (creatives != null
                && creatives.length > 0
                && creatives[0] != null
                && creatives[0].trackingEvents != null) {
            for (TrackingEvent event : creatives[0].trackingEvents) {
                if (event == null) {
                    continue;
                }
                switch (tracking) {
                    case TRACKING_START:
                        if ("start".equals(event.event)) {
                            urls.add(event.url);
                        }
                        break;
                    case TRACKING_FIRST_QUARTILE:
                        if ("firstQuartile".equals(event.event)) {
                            urls.add(event.url);
                        }
                        break;
                    case TRACKING_MID_POINT:
                        if ("midpoint".equals(event.event)) {
                            urls.add(event.url);
                        }
                        break;
                    case TRACKING_THIRD_QUARTILE:
                        if ("thirdQuartile".equals(event.event)) {
                            urls.add(event.url);
                        }
                        break;
                    case TRACKING_COMPLETE:
                        if ("complete".equals(event.event)) {
                            urls.add(event.url);
                        }
                        break;
                    case TRACKING_PAUSE:
                        if ("pause".equals(event.event)) {
                            urls.add(event.url);
                        }
                        break;
                    case TRACKING_RESUME:
                        if ("resume".equals(event.event)) {
                            urls.add(event.url);
                        }
                        break;
                    case TRACKING_SKIP:
                        if ("skip".equals(event.event)) {
                            urls.add(event.url);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Arms the 5-second prepare timeout before the async prepare, and onPrepared cancels it. Any
     * of the three exceptions returns false, and each caller then runs fallback.
     */
    private boolean prepareMedia(MediaPlayer player, String uri) {
        if (player == null || uri == null) {
            return false;
        }

        //to prevent infinite buffering
        postDelayed(timeoutRunnable, 5000);
        recordEvent(PlaybackStats.STAGE_PLAY_START);

        try {
            player.setDataSource(uri);
            player.prepareAsync();
            return true;
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        }
        return false;
    }

    /**
     * Collects the wrapper urls in wrapper order and then the inline ad's. Returns null rather
     * than an empty array when none match, and that null is passed straight to pingUrls.
     */
    private String[] getTrackingUrls(int tracking) {
        ArrayList<String> trackingUrls = new ArrayList<>();

        //collect the tracking urls from the wrapper results
        if (adResults != null) {
            for (ApiVastAdResult result : adResults) {
                if (result != null && result.wrapper != null) {
                    collectTrackingUrls(result.wrapper.creatives, trackingUrls, tracking);
                }
            }
        }

        if (adResult != null) {
            collectTrackingUrls(adResult.creatives, trackingUrls, tracking);
        }

        if (!trackingUrls.isEmpty()) {
            return trackingUrls.toArray(new String[trackingUrls.size()]);
        }
        return null;
    }

    private void recordEvent(int stage) {
        recordTiming(stage, null);
    }

    /**
     * A skip is ignored until the ad is skippable, while a close always goes ahead. With no ad
     * loaded it still notifies the listener and releases. The ad counts as shown only if it had
     * become skippable.
     */
    private void handleSkipOrClose(boolean isSkip) {
        if (isSkip) {
            //do not allow to skip at the beginning
            if (!skippable) {
                return;
            }
        }

        if (adResult != null) {
            int stage;
            if (isSkip) {
                AdTracker.trackSkipped(getContext(), vastVendor,
                        adResult.id, getPlayedTime(), adPosition);
                AdTracker.pingUrls(adResult.skipBeacon);
                stage = PlaybackStats.STAGE_SKIP;
                AdTracker.pingUrls(getTrackingUrls(TRACKING_SKIP));
            } else {
                AdTracker.trackClosed(getContext(), vastVendor,
                        adResult.id, getPlayedTime(), adPosition);
                stage = PlaybackStats.STAGE_CLOSE;
            }
            recordEvent(stage);
        }

        if (skippable) {
            AdRegistry.recordAdShown(getContext(), null, 3);
        }
        if (adListener != null) {
            adListener.onAdClosed(slotId);
        }
        release();
    }

    /**
     * True only on the step that moves from below the threshold to at or above it: (9, 11, 10)
     * gives true and (11, 12, 10) gives false.
     */
    private static boolean crossedThreshold(int oldValue, int newValue, int threshold) {
        return oldValue < threshold && newValue >= threshold;
    }

    //return false if it is not a wrapper result or its ad was already loaded (a cycle)
    private boolean addResult(ApiVastAdResult result) {
        // The list is created with the first wrapper. Cycles are detected by an exact string match
        // on the tag URI.
        if (result == null || result.wrapper == null
                || TextUtils.isEmpty(result.wrapper.vastAdTagUri)) {
            return false;
        }

        if (adResults != null) {
            for (ApiVastAdResult r : adResults) {
                if (r != null && r.wrapper != null
                        && result.wrapper.vastAdTagUri.equals(r.wrapper.vastAdTagUri)) {
                    return false;
                }
            }
        } else {
            adResults = new ArrayList<>();
        }

        adResults.add(result);
        return true;
    }

    /**
     * Reads only the first creative; the caller has already checked that creatives is not empty.
     * "00:00:05" gives 5. An offset that parses to 0 or less, such as a percentage, falls back to
     * the skip interval sent by the server.
     */
    private static int getSkipOffset(ApiVastAdResult result) {
        if (result.creatives[0].skipOffset != null) {
            int offset = parseDuration(result.creatives[0].skipOffset);
            if (offset > 0) {
                return offset;
            }
        }
        return result.skipInterval;
    }

    /**
     * Sends the stats at most once, as an error event. PlaybackStats.toString returns null until
     * both web times are recorded, and in that case nothing is sent and the flag stays clear.
     */
    private void reportStats(String adId) {
        if (!AdRegistry.isAdsEnabled()) {
            return;
        }

        if (playbackStats != null && !statsReported) {
            String stats;
            if (TextUtils.isEmpty(stats = playbackStats.toString())) {
                return;
            }

            statsReported = true;
            AdTracker.trackError(getContext(), vastVendor,
                    adId, playbackStats.toString(), adPosition);
        }
    }

    /**
     * The surface is created once and reused by later calls, such as the retry in fallback. The
     * companion stays invisible until its bitmap loads, and the countdown shows the full duration
     * before playback starts.
     */
    private boolean showAd() {
        if (adResult == null || mediaUrl == null) {
            return false;
        }

        if (surfaceView == null) {
            surfaceView = new SurfaceView(getContext());
            // Places this surface above other SurfaceViews but still behind the window, so the
            // countdown and skip views draw on top of the video.
            surfaceView.setZOrderMediaOverlay(true);

            SurfaceHolder holder = surfaceView.getHolder();
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    surfaceHolder = holder;
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.setDisplay(holder);
                        } catch (IllegalStateException e) {
                        }
                        // startPlayer or resume made a player before the surface existed, so it is
                        // prepared now; if that fails, fallback takes over.
                        if (pendingPlay) {
                            if (!prepareMedia(mediaPlayer, mediaUrl)) {
                                fallback();
                            } else {
                                pendingPlay = false;
                            }
                        }
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Cleared so that later calls to startPlayer or resume defer with pendingPlay
                    // instead of using a dead holder.
                    surfaceHolder = null;
                }
            });

            surfaceView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the video is a non-companion click, so handleAdClick ignores it
                    // while a companion image is visible.
                    handleAdClick(false);
                }
            });

            // Index 0 draws the video beneath the countdown and skip views.
            addView(surfaceView, 0);
        }

        if (!TextUtils.isEmpty(adResult.imageUrl)) {
            if (companionView == null) {
                companionView = new ImageView(getContext());
                companionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAdClick(true);
                    }
                });

                addView(companionView);
            }
            companionView.setVisibility(View.INVISIBLE);
            ImageLoader.load(adResult.imageUrl, imageLoadCallback);
        }

        setVisibility(View.VISIBLE);
        Context context = getContext();
        int seconds = durationSeconds;
        if (seconds < 0) {
            seconds = 0;
        }
        countdownView.setText(context.getString(R.string.ad_countdown,
                seconds / SECONDS_PER_MINUTE, seconds % SECONDS_PER_MINUTE));

        startPlayer();
        return true;
    }

    /**
     * durationSeconds converted to milliseconds.
     */
    private int getDurationTimeMillis() {
        return durationSeconds*1000;
    }

    /**
     * Adds the player position only while playing. After pause the player is released, so this
     * returns just the base; any exception from the player is ignored.
     */
    private int getPlayedTime() {
        int playedTime = playedBaseMillis/1000;
        if (mediaPlayer != null && playing) {
            try {
                playedTime += mediaPlayer.getCurrentPosition()/1000;
            } catch (Exception e) {}
        }
        return playedTime;
    }

    private int getPlayedTimeMillis() {
        int playedTime = playedBaseMillis;
        if (mediaPlayer != null && playing) {
            try {
                playedTime += mediaPlayer.getCurrentPosition();
            } catch (Exception e) {}
        }
        return playedTime;
    }

    /**
     * Parses the first creative's duration. Returns 0 when it is missing, which makes onPrepared
     * use the player's own duration.
     */
    private int getTotalDuration() {
        if (adResult != null && adResult.creatives != null) {
            Creative creative = adResult.creatives[0];
            if (creative != null && creative.duration != null) {
                return parseDuration(creative.duration);
            }
        }
        return 0;
    }

    /**
     * The id is read before adResult is cleared so the stats can still carry it. Clearing adResult
     * turns later clicks, skips and tracking into no-ops, and finished makes late responses and
     * timeouts drop out.
     */
    private void release() {
        if (cachedFile != null) {
            MediaCache.delete(cachedFile);
        }

        String adId = adResult == null ? null : adResult.id;
        adResult = null;

        removeCallbacks(progressRunnable);
        removeCallbacks(countdownRunnable);
        removeCallbacks(timeoutRunnable);
        finished = true;
        if (mediaPlayer != null) {
            //prevent callbacks after media player released
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);

            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {}
            mediaPlayer.release();
            mediaPlayer = null;
        }

        reportStats(adId);
    }

    /**
     * For a local path it retries once: it deletes the cached copy, downloads again, and replays
     * if that gives a different uri. Otherwise, or if the retry cannot start, it reports the
     * close, the inline and wrapper error urls and the failure, then releases.
     */
    private void fallback() {
        if (adResult != null && mediaUrl != null) {
            // A url starting with http is streamed, so there is no local copy to replace.
            if (!mediaUrl.startsWith("http")) {
                removeCallbacks(progressRunnable);
                removeCallbacks(countdownRunnable);
                removeCallbacks(timeoutRunnable);
                if (mediaPlayer != null) {
                    mediaPlayer.setOnErrorListener(null);
                    mediaPlayer.setOnCompletionListener(null);
                    mediaPlayer.setOnPreparedListener(null);

                    try {
                        mediaPlayer.stop();
                    } catch (IllegalStateException e) {}
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                Creative creative = adResult.creatives[0];
                MediaFile file = MediaCache.selectMediaFile(creative);
                if (file != null && !MediaCache.isDownloaded(file)) {
                    String cachedPath = MediaCache.getCachedPath(file);
                    if (cachedPath != null) {
                        //remove the cached copy that failed to play
                        //and download the media file
                        File mediaFile = new File(cachedPath);
                        if (mediaFile.exists()) {
                            mediaFile.delete();
                        }
                    }
                    String uri = MediaCache.download(file);
                    cachedFile = file;
                    // A uri equal to the current one would replay the same failed source, so that
                    // case goes to the failure report instead.
                    if (uri != null && !uri.equals(mediaUrl)) {
                        mediaUrl = uri;
                        durationSeconds = getTotalDuration();
                        playedBaseMillis = 0;
                        resumePositionMillis = 0;

                        showAd();
                        return;
                    }
                }
            }
        }

        if (adResult != null) {
            AdTracker.trackClosed(getContext(), vastVendor,
                    adResult.id, getPlayedTime(), adPosition);
            AdTracker.pingUrls(adResult.inlineErrors);

            if (adResults != null) {
                for (ApiVastAdResult result : adResults) {
                    if (result != null && result.wrapper != null) {
                        AdTracker.pingUrls(result.wrapper.error);
                    }
                }
            }
        }
        if (adListener != null) {
            adListener.onReceiveAdFailed(slotId, 0);
        }
        recordEvent(PlaybackStats.STAGE_ERROR);
        release();
    }

    /**
     * Drops any earlier player without stopping it and builds a new one with this view as its
     * listener. It prepares at once when a surface exists and defers otherwise. The selected media
     * file's declared size is applied so onMeasure can fit the surface before onVideoSizeChanged
     * reports the real size.
     */
    private void startPlayer() {
        if(adResult == null || mediaUrl == null) {
            return;
        }

        if (mediaPlayer != null) {
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playing = false;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        // CUPCAKE is API level 3, so this branch runs on every device from that level up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    videoWidth = width;
                    videoHeight = height;
                    requestLayout();
                }
            });
        }

        if (surfaceHolder != null) {
            pendingPlay = false;
            try {
                mediaPlayer.setDisplay(surfaceHolder);
            } catch (IllegalStateException e) {
            }

            if (!prepareMedia(mediaPlayer, mediaUrl)) {
                fallback();
                return;
            }
        } else {
            pendingPlay = true;
        }

        MediaFile mediaFile = MediaCache.selectMediaFile(adResult.creatives[0]);
        videoWidth = mediaFile.width;
        videoHeight = mediaFile.height;
        requestLayout();
    }

    /**
     * Compares the host app's package name with one fixed package name.
     */
    private boolean isTvBoxApp() {
        return getContext().getPackageName().equals("com.sysato.tvbox");
    }

    /**
     * That one package gets the fixed agent string below; every other app sends the system
     * http.agent property.
     */
    private void setUserAgent(HttpRequest request) {
        //the TV box app sends a fixed user agent
        request.addHeader("User-Agent", isTvBoxApp()
                ? "Dalvik/1.6.0 (Linux; U; Android 4.3; SM-N7507 Build/JSS15J)"
                : System.getProperty("http.agent"));
    }

    /**
     * The resume time and beacons are sent even when there is nothing to resume. A player is
     * rebuilt only when an ad is loaded and pause has released the old one. onPrepared then seeks
     * to the saved position and skips the impressions, and no video size is set here.
     */
    public void resume() {
        recordEvent(PlaybackStats.STAGE_RESUME);
        AdTracker.pingUrls(getTrackingUrls(TRACKING_RESUME));
        if (adResult != null && startReported) {
            AdTracker.trackResume(getContext(), vastVendor,
                    adResult.id, resumePositionMillis/1000, adPosition);
        }

        if (adResult == null || mediaPlayer != null) {
            return;
        }

        playing = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    videoWidth = width;
                    videoHeight = height;
                    requestLayout();
                }
            });
        }

        if (surfaceHolder != null) {
            pendingPlay = false;

            try {
                mediaPlayer.setDisplay(surfaceHolder);
            } catch (IllegalStateException e) {
            }

            if (!prepareMedia(mediaPlayer, mediaUrl)) {
                fallback();
            }
        } else {
            pendingPlay = true;
        }
    }

    /**
     * Returns false when no ad is loaded, or when the tap came from the video while a companion
     * image is visible, because then only the companion responds. A null click-through returns
     * true with no tracking. An http target opens with NEW_TASK because the context may not be an
     * activity; any other target goes untrimmed to onAdMessage.
     */
    public boolean handleAdClick(boolean clickedCompanion) {
        if (adResult == null) {
            return false;
        }
        if (companionView != null && companionView.getVisibility() == View.VISIBLE && !clickedCompanion) {
            return false;
        }

        Creative creative = adResult.creatives[0];
        if (creative == null || creative.clickThrough == null) {
            return true;
        }
        String clickThrough = creative.clickThrough.trim();
        if (clickThrough.startsWith("http")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(clickThrough));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
            }
        } else if (adListener != null) {
            adListener.onAdMessage(creative.clickThrough);
        }

        AdTracker.trackClickEvent(getContext(), vastVendor,
                adResult.id, getPlayedTime(), adPosition);
        AdTracker.pingUrls(creative.clickTracking);

        if (adResults != null) {
            for (ApiVastAdResult result : adResults) {
                if (result != null
                        && result.wrapper != null
                        && result.wrapper.creatives != null) {
                    for (Creative c : result.wrapper.creatives) {
                        AdTracker.pingUrls(c.clickTracking);
                    }
                }
            }
        }

        if (adListener != null) {
            adListener.onAdClicked(slotId);
        }
        return true;
    }

    /**
     * Cancels all three runnables, the timeout included, then saves the position and releases the
     * player, so resume has to rebuild it. If pause throws IllegalStateException, the player is
     * kept and the position is not updated, and resume then returns early because mediaPlayer is
     * still set.
     */
    public void pause() {
        removeCallbacks(progressRunnable);
        removeCallbacks(countdownRunnable);
        removeCallbacks(timeoutRunnable);
        playing = false;

        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
                resumePositionMillis = mediaPlayer.getCurrentPosition();

                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (IllegalStateException e) {
            }
        }

        if (adResult != null && startReported) {
            AdTracker.trackPause(getContext(), vastVendor,
                    adResult.id, resumePositionMillis/1000, adPosition);
        }
        recordEvent(PlaybackStats.STAGE_PAUSE);
        AdTracker.pingUrls(getTrackingUrls(TRACKING_PAUSE));
    }

    /**
     * Posted so the view changes run on the view's thread. It makes the ad skippable at once and
     * hides the countdown.
     */
    public void showSkipButton() {
        if (!skippable) {
            post(new Runnable() {
                @Override
                public void run() {
                    skippable = true;
                    skipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, skipTextSize);
                    if (TextUtils.isEmpty(skipString)) {
                        skipView.setText(R.string.ad_skip);
                    } else {
                        skipView.setText(skipString);
                    }
                    skipView.setVisibility(View.VISIBLE);
                    skipBackgroundView.setVisibility(View.VISIBLE);
                    skipIconView.setVisibility(View.VISIBLE);
                    countdownView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    public void skip() {
        handleSkipOrClose(true);
    }

    public void close() {
        handleSkipOrClose(false);
    }

    /**
     * The JSON body carries the video id and ad position. Each request times out after 5 seconds;
     * the overall 2-second timeout is armed only with autoShow. finished is reset so that the
     * coming response is accepted.
     */
    public void requestAd() {
        recordEvent(PlaybackStats.STAGE_WEB_START);
        HttpRequest request = HttpRequest.post(adUrl).setTimeout(5).setBody(
                JsonEncoder.encode(AdTracker.buildAdEventJson(getContext(),
                        videoId, null, -1, null, adPosition)));
        setUserAgent(request);
        WebRequests.fetchAsync(request, ApiVastAdResult.class, adRequestCallback, 0, null);
        finished = false;

        removeCallbacks(timeoutRunnable);
        if (autoShow) {
            //give up if no ad arrives in time
            postDelayed(timeoutRunnable, 2000);
        }
    }

    /**
     * Ignores callbacks from a player this view has already replaced, and posts the completion
     * work to the view's thread.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaPlayer != mp) {
            return;
        }
        post(completeRunnable);
    }

    /**
     * Returning false makes MediaPlayer also call onCompletion, but by then fallback has released
     * this player with its listeners cleared, so no completion is reported for it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mediaPlayer != mp) {
            return false;
        }

        fallback();
        return false;
    }

    /**
     * Centres the surface and pins the countdown bottom-left, centred on the skip area's midline.
     * With bottom 1000, area height 40 and text height 20, the countdown spans 970 to 990.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (surfaceView != null) {
            int width = r-l;
            int height = b-t;

            int surfaceWidth = surfaceView.getMeasuredWidth();
            int surfaceHeight = surfaceView.getMeasuredHeight();
            surfaceView.layout((width - surfaceWidth)/2, (height - surfaceHeight)/2,
                    (width + surfaceWidth)/2, (height + surfaceHeight)/2);
        }

        if (countdownView != null && skipView != null) {
            int bottom = (b-t)-marginBottom;
            int countdownWidth = countdownView.getMeasuredWidth();
            int countdownHeight = countdownView.getMeasuredHeight();
            int left = horizontalPadding;
            countdownView.layout(left, bottom - (skipAreaHeight + countdownHeight)/2,
                    left + countdownWidth, bottom - (skipAreaHeight - countdownHeight)/2);

            if(skipBackgroundView.getVisibility() != View.VISIBLE) {
                // Returning here while the skip area is hidden also skips the companion layout
                // below.
                return;
            }

            int right = (r-l)-marginBottom;
            int skipWidth = skipView.getMeasuredWidth();
            int skipHeight = skipView.getMeasuredHeight();
            int textLeft;
            int textTop = bottom - (skipAreaHeight + skipHeight)/2;
            if (skippable) {
                // Text and icon are centred together in the area. With right 1000, area width 200,
                // text 80 and icon 40, the text starts at 840 and the icon spans 920 to 960,
                // around the area centre of 900.
                textLeft = right - (skipAreaWidth + skipWidth + skipTextSize)/2;
                skipView.layout(textLeft, textTop,
                        textLeft + skipWidth, textTop + skipHeight);
                left = textLeft + skipWidth;
                int iconTop = bottom - (skipAreaHeight + skipTextSize)/2;
                skipIconView.layout(left, iconTop,
                        left+skipTextSize, iconTop + skipTextSize);
            } else {
                textLeft = right - (skipAreaWidth + skipWidth) / 2;
                skipView.layout(textLeft, textTop,
                        textLeft+skipWidth, textTop + skipHeight);
            }
            skipBackgroundView.layout(right-skipAreaWidth, bottom-skipAreaHeight,
                    right, bottom);
        }

        if (companionView != null && companionView.getVisibility() == View.VISIBLE) {
            companionView.layout(companionX, companionY,
                    companionX + companionWidth, companionY + companionHeight);
        }
    }

    /**
     * Fits the video's aspect ratio inside the view. For a 1920x1080 view and 640x480 video,
     * 1920*480 > 1080*640, so the surface is 1440x1080. The companion and the skip area get their
     * sizes here; the background and icon are never measured and take their bounds in onLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (surfaceView != null) {
            int w = videoWidth;
            int h = videoHeight;

            //video size not known yet, then use the whole size for the surface
            if (w == 0 || h == 0) {
                w = width;
                h = height;
            }

            if (width > 0 && height > 0) {
                int surfaceWidth;
                int surfaceHeight;
                if (width * h > height * w) {
                    surfaceWidth = height * w / h;
                    surfaceHeight = height;
                } else {
                    surfaceWidth = width;
                    surfaceHeight = width * h / w;
                }

                surfaceView.measure(MeasureSpec.makeMeasureSpec(surfaceWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(surfaceHeight, MeasureSpec.EXACTLY));
            }
        }

        if (adResult != null && companionView != null
                && companionView.getVisibility() == View.VISIBLE) {
            // Position and width are fractions of the view size; the height keeps the bitmap's
            // aspect ratio.
            companionX = (int)(width * adResult.positionX);
            companionY = (int)(height * adResult.positionY);
            companionWidth = (int)(adResult.width*width);
            companionHeight = companionWidth * imageHeight / imageWidth;
        }

        if (countdownView != null && skipView != null) {
            int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            countdownView.measure(measureSpec, measureSpec);
            skipView.measure(measureSpec, measureSpec);
            if (skipAreaHeight <= 0 || skipAreaWidth <= 0) {
                skipAreaHeight = Math.max(countdownView.getMeasuredHeight(),
                        skipView.getMeasuredHeight()+skipVerticalPadding*2);
                skipAreaWidth = skipView.getMeasuredWidth()+skipPadding*2;
            } else if (skipAreaWidth < skipView.getMeasuredWidth()+skipPadding*2) {
                skipAreaWidth = skipView.getMeasuredWidth()+skipPadding*2;
            }
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Cancels the prepare timeout and sets finished so that late ad responses are dropped. A
     * resumed player seeks to its saved position; a first start sends the inline and wrapper
     * impressions and start beacons and calls onAdShow. Both ticking runnables are then posted.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mediaPlayer != mp) {
            return;
        }

        removeCallbacks(timeoutRunnable);
        recordEvent(PlaybackStats.STAGE_PREPARED);
        finished = true;

        //no error here, let's play it
        startTimeSeconds = (int)(System.currentTimeMillis()/1000);
        playing = true;
        if (durationSeconds <= 0) {
            durationSeconds = mediaPlayer.getDuration()/1000;
        }
        mediaPlayer.start();
        if (resumePositionMillis > 0) {
            mediaPlayer.seekTo(resumePositionMillis);
        } else {
            startReported = true;
            AdTracker.trackShowEvent(getContext(), vastVendor,
                    adResult.id, adPosition);
            AdTracker.pingUrls(adResult.impressions);
            if (adResults != null) {
                for (ApiVastAdResult result : adResults) {
                    if (result != null && result.wrapper != null) {
                        AdTracker.pingUrls(result.wrapper.impressions);
                    }
                }
            }
            AdTracker.pingUrls(getTrackingUrls(TRACKING_START));

            if (adListener != null) {
                adListener.onAdShow(slotId);
            }
        }

        post(countdownRunnable);
        post(progressRunnable);
    }

    /**
     * Receives every slot callback; null disables them.
     */
    public void setAdListener(AdListener2 listener) {
        this.adListener = listener;
    }

    public void setAdPosition(String position) {
        this.adPosition = position;
    }

    /**
     * The endpoint that requestAd posts to.
     */
    public void setAdUrl(String url) {
        this.adUrl = url;
    }

    /**
     * Also decides whether requestAd arms its 2-second timeout.
     */
    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    /**
     * When set, adRequestCallback does not start a download for an uncached media file.
     */
    public void setCacheMediaFile(boolean cacheMediaFile) {
        this.cacheMediaFile = cacheMediaFile;
    }

    /**
     * Sets force skip interval.
     *
     * @param seconds force skip interval in seconds,
     *               may be overridden by the result from ad request
     */
    public void setForceSkipInterval(int seconds) {
        // adRequestCallback replaces this with the ad's value when that value is positive; 0 turns
        // force skip off.
        this.forceSkipInterval = seconds;
    }

    /**
     * Sets skip interval.
     *
     * @param seconds skip interval in seconds,
     *               may be overridden by the result from ad request
     */
    public void setSkipInterval(int seconds) {
        // countdownRunnable compares this with elapsed seconds.
        this.skipInterval = seconds;
    }

    /**
     * Empty or null means the default skip text resource is used.
     */
    public void setSkipString(String skipString) {
        this.skipString = skipString;
    }

    /**
     * Passed with every AdTracker vendor event.
     */
    public void setVastVendor(String vastVendor) {
        this.vastVendor = vastVendor;
    }

    /**
     * Sets the video id that is sent with the ad request.
     *
     * @param videoId the video id
     */
    public void setVideoId(int videoId) {
        // Read when requestAd builds its body.
        this.videoId = videoId;
    }

    /**
     * Timing record for one ad. A field at -1 means that stage was not reached, and toString
     * writes only the reached stages as JSON.
     */
    private static class PlaybackStats {
        public static final int STAGE_INIT = 0;
        public static final int STAGE_WEB_START = 1;
        public static final int STAGE_WEB_END = 2;
        public static final int STAGE_PLAY_START = 3;
        public static final int STAGE_ERROR = 4;
        public static final int STAGE_TIMEOUT = 5;
        public static final int STAGE_PREPARED = 6;
        public static final int STAGE_SKIP = 7;
        public static final int STAGE_COMPLETE = 8;
        public static final int STAGE_CLOSE = 9;
        public static final int STAGE_RESUME = 10;
        public static final int STAGE_PAUSE = 11;

        //when initialized, the other web and error times are relative to it
        public long initTime = -1;
        //web url
        public String webUrl;
        //play url
        public String playUrl;
        //when start web request
        public int webStart = -1;
        //when end web request
        public int webEnd = -1;
        //when start play
        public long playStart = -1;

        /**
         * Milliseconds since init when fallback gave up.
         */
        public int error = -1;
        //when the ad request or the preparing timed out
        public int timeout = -1;
        //when prepared, relative to the play start
        public int prepared = -1;
        //when played to the end, relative to the play start
        public int complete = -1;
        //when skipped, relative to the play start
        public int skip = -1;
        //when closed, relative to the play start
        public int close = -1;
        //the played time when skipped, completed or closed
        public int playedTime = -1;
        //when paused
        public int pause = -1;
        //when resumed
        public int resume = -1;
        //how many creatives the web call got, -1 without a result
        public int webResult;

        /**
         * Returns null unless both web times are set. Keys are written in a fixed order, and
         * values are appended without escaping. When more than one of skip, complete and close is
         * set, played_time appears once for each.
         */
        @Override
        public String toString() {
            if (webStart < 0 || webEnd < 0) {
                return null;
            }
            StringBuilder builder = new StringBuilder();

            if (initTime >= 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.CHINA);
                builder.append("\"init_time\":\"");
                builder.append(sdf.format(new Date(initTime)));
                builder.append("\",");
            }

            if (webStart >= 0) {
                builder.append("\"web_url\":\"");
                builder.append(webUrl);
                builder.append("\",");
                builder.append("\"web_start\":");
                builder.append(webStart);
                builder.append(",");
            }
            if (webEnd >= 0) {
                builder.append("\"web_end\":");
                builder.append(webEnd);
                builder.append(",");
                if (webResult < 0) {
                    builder.append("\"web_result\":");
                    builder.append("null");
                    builder.append(",");
                } else {
                    builder.append("\"web_result\":\"");
                    builder.append(webResult > 0 ? "get ad" : "no ad");
                    builder.append("\",");
                }
            }
            if (pause >= 0) {
                builder.append("\"pause\":");
                builder.append(pause);
                builder.append(",");
            }
            if (resume >= 0) {
                builder.append("\"resume\":");
                builder.append(resume);
                builder.append(",");
            }

            if (playStart >= 0) {
                builder.append("\"play_url\":\"");
                builder.append(playUrl);
                builder.append("\",");
                builder.append("\"play\":");
                // playStart is absolute, so it is turned into an offset from initTime here.
                builder.append((int)(playStart - initTime));
                builder.append(",");
            }
            if (error >= 0) {
                builder.append("\"error\":");
                builder.append(error);
                builder.append(",");
            }
            if (timeout >= 0) {
                builder.append("\"timeout\":");
                builder.append(timeout);
                builder.append(",");
            }
            if (prepared >= 0) {
                builder.append("\"prepared\":");
                builder.append(prepared);
                builder.append(",");
            }
            if (skip >= 0) {
                builder.append("\"skip\":");
                builder.append(skip);
                builder.append(",");

                builder.append("\"played_time\":");
                builder.append(playedTime);
                builder.append(",");
            }
            if (complete >= 0) {
                builder.append("\"complete\":");
                builder.append(complete);
                builder.append(",");

                builder.append("\"played_time\":");
                builder.append(playedTime);
                builder.append(",");
            }
            if (close >= 0) {
                builder.append("\"close\":");
                builder.append(close);
                builder.append(",");

                builder.append("\"played_time\":");
                builder.append(playedTime);
                builder.append(",");
            }
            // webStart is known to be at least 0 here, so the builder ends with a comma, and the
            // substring drops exactly that comma.
            return String.format("{%s}", builder.substring(0, builder.length()-1));
        }
    };
}
