/*
 * Overlays watching-ad cards on a playing video. loadAd fetches the ad list for a video and
 * episode; the player then feeds updatePosition. When the position moves forward past a show time,
 * the first matching ad is bound to the single WatchingAdView card, tracked and reported to the
 * listener. handleEnter and handleBack hide the card, track the action and pass on the click or
 * the close. onLayout places the card from the ad's coordinates.
 */
package com.bravovio.ad.watching;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdTracker;
import com.bravovio.ad.modules.ApiWatchingResult;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;
import com.bravovio.web.WebResponse;

import java.util.Locale;

/**
 * Watching ads of a video: the ad list of the video is loaded once, and an ad card is shown when
 * the playback position reaches one of the ad's show times. The listener hears about each card
 * under the ad's id.
 */
public class AdPlayer extends FrameLayout {
    static final String LIST_URL = "http://ads.example/api/relatedAds.json?video_id=%d&episode_id=%d";

    private AdListener2 listener;
    private WatchingAdView adView;
    private ApiWatchingResult.DataBean[] ads;
    private ApiWatchingResult.DataBean current;
    private int videoId;
    private int episodeId;
    /**
     * -1 lets a show time of 0 fire on the first update after loadAd, since -1 < 0 <= 0.
     */
    private long lastSeconds = -1;
    private boolean paused;
    private boolean released;
    private boolean detailEnable;
    /**
     * Counts list requests, so only the reply to the latest loadAd is applied; replies to older
     * requests are dropped.
     */
    private int listRequest;

    private WebCallback listCallback = new WebCallback() {
        @Override
        public void onResponse(WebResponse response) {
            // After release, a late reply must not bring the ad list back.
            if (!released && response != null && response.data instanceof ApiWatchingResult) {
                ads = ((ApiWatchingResult) response.data).data;
            }
        }
    };

    public AdPlayer(Context context) {
        super(context);
        adView = new WatchingAdView(context);
        adView.setVisibility(View.GONE);
        adView.setActionListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        addView(adView);
    }

    public void setListener(AdListener2 listener) {
        this.listener = listener;
    }

    public void loadAd(int videoId, int episodeId) {
        this.videoId = videoId;
        this.episodeId = episodeId;
        released = false;
        ads = null;
        lastSeconds = -1;
        // Captured per request: if loadAd is called again before this reply arrives, the counter
        // moves on and this reply is ignored.
        final int request = ++listRequest;
        WebRequests.fetchAsync(HttpRequest.get(String.format(Locale.US, LIST_URL, videoId,
                episodeId)), ApiWatchingResult.class, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if (request == listRequest) {
                    listCallback.onResponse(response);
                }
            }
        }, 0, null);
    }

    /**
     * Shows the first ad with a show time that the position passed since the last update.
     */
    public void updatePosition(long positionMillis) {
        // Whole seconds, so 30999 ms counts as 30.
        long seconds = positionMillis / 1000;
        if (ads != null && !paused && !isAdShowing()) {
            search:
            for (ApiWatchingResult.DataBean ad : ads) {
                if (ad == null || ad.showTime == null) {
                    continue;
                }
                for (String time : ad.showTime) {
                    int showSeconds = parseTime(time);
                    // A time fires only when it lies in (lastSeconds, seconds]: going from 29 to
                    // 30, "0:30" fires once; seeking back from 100 to 10 fires nothing.
                    if (showSeconds >= 0 && lastSeconds < showSeconds && showSeconds <= seconds) {
                        show(ad);
                        break search;
                    }
                }
            }
        }
        // Updated on every call, even while paused or while a card is up, so show times passed
        // during those spells are skipped rather than shown late.
        lastSeconds = seconds;
    }

    public boolean isAdShowing() {
        return current != null && adView.getVisibility() == View.VISIBLE;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void release() {
        released = true;
        ads = null;
        hide();
    }

    public void setCloseButton(String text) {
        adView.setCloseText(text);
    }

    public void setDetailEnable(boolean enable) {
        detailEnable = enable;
    }

    /**
     * Opens the link of the shown ad, when details are enabled.
     */
    public void handleEnter() {
        ApiWatchingResult.DataBean ad = current;
        // Nothing happens without a shown card, with details off, or when the ad has no link.
        if (ad == null || !detailEnable || TextUtils.isEmpty(ad.link)) {
            return;
        }
        AdTracker.trackClick(getContext(), videoId, episodeId, ad.id);
        hide();
        if (listener != null) {
            listener.onAdClicked(ad.id);
            listener.onAdMessage(ad.link);
        }
    }

    public void handleBack() {
        ApiWatchingResult.DataBean ad = current;
        if (ad == null) {
            return;
        }
        // The card is hidden before the listener hears of the close, so isAdShowing is already
        // false inside the callback.
        AdTracker.trackClose(getContext(), videoId, episodeId, ad.id);
        hide();
        if (listener != null) {
            listener.onAdClosed(ad.id);
        }
    }

    private void show(ApiWatchingResult.DataBean ad) {
        current = ad;
        adView.bind(ad);
        adView.setVisibility(View.VISIBLE);
        requestLayout();
        AdTracker.trackShow(getContext(), videoId, episodeId, ad.id);
        if (listener != null) {
            listener.onAdShow(ad.id);
        }
    }

    private void hide() {
        current = null;
        adView.setVisibility(View.GONE);
    }

    /**
     * "h:m:s", "m:s" or seconds; -1 for text that does not parse.
     */
    private static int parseTime(String time) {
        // A null time counts as not parsing.
        if (time == null) {
            return -1;
        }
        int seconds = 0;
        try {
            // Each part shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723, "45" gives
            // 45; an empty part throws and gives -1, and a negative result is skipped by
            // updatePosition.
            for (String part : time.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return seconds;
    }

    /**
     * The card is placed at the ad's position, given in pixels of a 1080-pixel-tall screen, and
     * by default near the bottom left corner.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        int cardWidth = adView.getMeasuredWidth();
        int cardHeight = adView.getMeasuredHeight();
        ApiWatchingResult.DataBean ad = current;
        // Coordinates scale with the view height: at 720 px a posX of 540 becomes 360, and with no
        // posX the card sits 720*77/1080 = 51 px from the left.
        int x = ad != null && ad.posX >= 0 ? ad.posX * height / 1080 : height * 77 / 1080;
        // With no posY the card's bottom sits 120/1080 of the height above the bottom edge, e.g.
        // 80 px at 720 px.
        int y = ad != null && ad.posY >= 0 ? ad.posY * height / 1080
                : height - cardHeight - height * 120 / 1080;
        adView.layout(x, y, x + cardWidth, y + cardHeight);
    }
}
