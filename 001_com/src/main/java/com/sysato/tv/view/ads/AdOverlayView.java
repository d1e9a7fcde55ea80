/*
 * Shows an overlay ad as a black frame half the window's size, centred, with a countdown in its
 * top-right corner. The owner sets the content with setImageUrl or setVideoUrl and the times with
 * setTimes, then calls show. A task posted every second then counts the elapsed seconds until the
 * display time runs out. The showing and paused flags gate that task as well as Back, Enter and
 * resume, and dismiss clears showing, stops the task and stops the video. The listener hears when
 * the ad is shown, clicked, closed by Back or hidden by the timer.
 */
package com.sysato.tv.view.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravovio.imagecache.ImageLoader;

/**
 * Overlay ad of the player: an image, or a video from a cached local file, in the middle of the
 * screen with a countdown. It hides itself after the display time; Back closes it once the
 * no-cancel time has passed, and Enter clicks it.
 */
public class AdOverlayView extends FrameLayout {

    /**
     * onClosed follows a Back that is allowed, and onHidden follows the end of the display time;
     * each dismissal reports only one of the two.
     */
    public interface AdOverlayListener {
        void onShown();

        void onClosed();

        void onHidden();

        void onClick();
    }

    /**
     * The window view whose size drives onMeasure; it may be null, in which case the parent's
     * offered size is used.
     */
    private final View decorView;
    private AdOverlayListener listener;
    private ImageView imageView;
    private VideoView videoView;
    private TextView countdownView;
    private int displaySeconds;
    private int noCancelSeconds;
    /**
     * Whole seconds counted by tickTask since show, compared against both displaySeconds and
     * noCancelSeconds.
     */
    private int elapsedSeconds;
    private boolean showing;
    private boolean paused;

    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // A tick that fires after a dismiss or a pause stops here without posting itself
            // again.
            if (!showing || paused) {
                return;
            }
            elapsedSeconds++;
            // With displaySeconds 5, ticks 1 to 4 count down from 4 to 1 and the fifth tick
            // dismisses. A value of 0 still shows the ad for one second, because the first check
            // comes at the first tick.
            if (elapsedSeconds >= displaySeconds) {
                dismiss();
                if (listener != null) {
                    listener.onHidden();
                }
                return;
            }
            updateCountdown();
            postDelayed(this, 1000);
        }
    };

    private ImageLoader.BitmapCallback bitmapCallback = new ImageLoader.BitmapCallback() {
        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap) {
            // A null bitmap leaves the image empty.
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    };

    public AdOverlayView(Activity activity, View decorView) {
        super(activity);
        this.decorView = decorView;
        // Starts hidden until show is called.
        setVisibility(View.GONE);
        setBackgroundColor(Color.BLACK);

        countdownView = new TextView(activity);
        countdownView.setTextColor(Color.WHITE);
        countdownView.setShadowLayer(2, 0, 0, 0x7f000000);
        countdownView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        addView(countdownView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEnter();
            }
        });
    }

    public void setListener(AdOverlayListener listener) {
        this.listener = listener;
    }

    public void setImageUrl(String url) {
        // Index 0 places the picture beneath the countdown. Each call adds a further view.
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        ImageLoader.load(url, bitmapCallback);
    }

    public void setVideoUrl(String path) {
        videoView = new VideoView(getContext());
        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping keeps the video running for the whole display time; the timer, not the
                // end of the video, hides the ad.
                mp.setLooping(true);
            }
        });
        addView(videoView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setTimes(int displaySeconds, int noCancelSeconds) {
        this.displaySeconds = displaySeconds;
        this.noCancelSeconds = noCancelSeconds;
    }

    public void show() {
        // Resets the count, so each show runs the full time again.
        elapsedSeconds = 0;
        showing = true;
        paused = false;
        setVisibility(View.VISIBLE);
        updateCountdown();
        if (videoView != null) {
            videoView.start();
        }
        if (listener != null) {
            listener.onShown();
        }
        // Removing any pending tick first keeps a single chain of ticks running.
        removeCallbacks(tickTask);
        postDelayed(tickTask, 1000);
    }

    public boolean isShowing() {
        return showing;
    }

    public void pause() {
        // Pause does not check showing; the paused flag stays set until resume or show clears it.
        paused = true;
        removeCallbacks(tickTask);
        if (videoView != null) {
            videoView.pause();
        }
    }

    public void resume() {
        // Only a showing, paused ad resumes. This guard keeps a second call from posting a second
        // tick chain that would count twice as fast.
        if (!showing || !paused) {
            return;
        }
        paused = false;
        if (videoView != null) {
            videoView.start();
        }
        postDelayed(tickTask, 1000);
    }

    public void handleEnter() {
        if (showing && listener != null) {
            listener.onClick();
        }
    }

    /**
     * Closes the ad once the no-cancel time has passed; before that Back does nothing.
     */
    public void handleBack() {
        // With noCancelSeconds 3, Back is ignored until the third tick has set elapsedSeconds to
        // 3.
        if (!showing || elapsedSeconds < noCancelSeconds) {
            return;
        }
        dismiss();
        if (listener != null) {
            listener.onClosed();
        }
    }

    private void dismiss() {
        showing = false;
        setVisibility(View.GONE);
        removeCallbacks(tickTask);
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    private void updateCountdown() {
        // Clamped at 0 so the countdown never shows a negative number.
        countdownView.setText(String.valueOf(Math.max(displaySeconds - elapsedSeconds, 0)));
    }

    /**
     * The ad takes half the width and height of the window, centred by its parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the window's size once it is laid out, and otherwise the size the parent offers; a
        // 1920x1080 window gives a 960x540 ad.
        int width = decorView != null && decorView.getWidth() > 0 ? decorView.getWidth()
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = decorView != null && decorView.getHeight() > 0 ? decorView.getHeight()
                : MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.EXACTLY));
    }

    @Override
    public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
        // Forces centring whatever gravity the caller sets, so the half-size frame sits in the
        // middle of a FrameLayout parent.
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        }
        super.setLayoutParams(params);
    }
}
