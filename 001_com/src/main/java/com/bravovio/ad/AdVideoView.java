/*
 * Hosts one AdPlayer that fills the whole view and relays the player's ad callbacks to an optional
 * AdListener2. The view loads ads itself on attach, using the video and episode ids set
 * beforehand, and releases the player on detach. The attached flag gates position updates and
 * refresh so they reach the player only between those two events. Playback controls such as pause,
 * resume, enter and back pass straight to the player.
 */
package com.bravovio.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.bravovio.ad.watching.AdPlayer;

public class AdVideoView extends ViewGroup implements AdListener2 {

    private AdPlayer adPlayer;
    private AdListener2 listener;
    private int videoId;
    private int episodeId;
    private boolean attached;
    private int viewWidth;
    private int viewHeight;

    public AdVideoView(Context context) {
        this(context, null);
    }

    public AdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        adPlayer = new AdPlayer(context);
        // The view registers itself as the player's listener so it can forward each event. A
        // listener set later with setListener receives these events; events that arrive while no
        // listener is set are dropped.
        adPlayer.setListener(this);
        addView(adPlayer);
        attached = false;
    }

    @Override
    public void onReceiveAd(int event) {
        if(listener != null) {
            listener.onReceiveAd(event);
        }
    }

    @Override
    public void onReceiveAdFailed(int vendor, int error) {
        if(listener != null) {
            listener.onReceiveAdFailed(vendor, error);
        }
    }

    public void updatePosition(long pos) {
        // Positions sent before attach or after detach are ignored, because the player is loaded
        // in onAttachedToWindow and released in onDetachedFromWindow.
        if(attached) {
            adPlayer.updatePosition(pos);
        }
    }

    @Override
    public void onAdMessage(String message) {
        if(listener != null) {
            listener.onAdMessage(message);
        }
    }

    public boolean isAdShowing() {
        return adPlayer.isAdShowing();
    }

    public void pause() {
        adPlayer.pause();
    }

    public void handleEnter() {
        adPlayer.handleEnter();
    }

    public void handleBack() {
        adPlayer.handleBack();
    }

    @Override
    public void onAdShow(int index) {
        if(listener != null) {
            listener.onAdShow(index);
        }
    }

    public void resume() {
        adPlayer.resume();
    }

    @Override
    public void onAdClicked(int index) {
        if(listener != null) {
            listener.onAdClicked(index);
        }
    }

    @Override
    public void onAdClosed(int index) {
        if(listener != null) {
            listener.onAdClosed(index);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;
        // Uses whatever ids were set before attaching. Both default to 0, and changes made after
        // attaching take effect only through refresh().
        adPlayer.loadAd(videoId, episodeId);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is cleared before release, so updatePosition and refresh stop calling into the
        // player from this point on.
        attached = false;
        adPlayer.release();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        adPlayer.layout(0, 0, viewWidth, viewHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode, so the view fills the space offered, and
        // measures the player to exactly that size.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        if(viewWidth != width || viewHeight != height) {
            viewWidth = width;
            viewHeight = height;
        }
        adPlayer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setCloseButton(String imageUrl) {
        adPlayer.setCloseButton(imageUrl);
    }

    public void setDetailEnable(boolean enable) {
        adPlayer.setDetailEnable(enable);
    }

    public void setEpisodeId(int episodeId) {
        this.episodeId = episodeId;
    }

    public void setListener(AdListener2 listener) {
        this.listener = listener;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    /**
     * Loads the ad list again for the ids set now, when attached.
     */
    public void refresh() {
        if (attached) {
            adPlayer.loadAd(videoId, episodeId);
        }
    }
}
