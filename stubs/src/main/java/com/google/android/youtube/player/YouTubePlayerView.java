/*
 * Stand-in for the YouTube Android Player API's player view (see YouTubeBaseActivity). No YouTube
 * service is needed: initialization succeeds with a player that decodes nothing. The player keeps
 * its own position over a video of DURATION_MILLIS, shows the cued video id and its state, and
 * calls the listeners in the order a player does, each on the main thread after the call that
 * causes it: loading and loaded on cue; playing (and started, the first time) on play; paused;
 * stopped and ended when the position reaches the end.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    static final int DURATION_MILLIS = 60000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView text;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        addView(text);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        handler.post(() -> listener.onInitializationSuccess(this, new Player(), false));
    }

    private class Player implements YouTubePlayer, Runnable {
        private PlaybackEventListener playback;
        private PlayerStateChangeListener state;
        private String video;
        private int position;
        /** Uptime at which playing began; -1 while not playing. */
        private long startedAt = -1;

        @Override
        public void setShowFullscreenButton(boolean show) {
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playback = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            state = listener;
        }

        @Override
        public boolean isPlaying() {
            return startedAt >= 0;
        }

        @Override
        public void cueVideo(final String videoId) {
            hold();
            video = videoId;
            position = 0;
            show("cued");
            handler.post(() -> {
                if (state != null) {
                    state.onLoading();
                    state.onLoaded(videoId);
                }
            });
        }

        @Override
        public void play() {
            if (video == null || isPlaying()) {
                return;
            }
            final boolean first = position == 0;
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(this, DURATION_MILLIS - position);
            show("playing");
            handler.post(() -> {
                if (playback != null) {
                    playback.onPlaying();
                }
                if (first && state != null) {
                    state.onVideoStarted();
                }
            });
        }

        @Override
        public void pause() {
            if (!isPlaying()) {
                return;
            }
            hold();
            show("paused");
            handler.post(() -> {
                if (playback != null) {
                    playback.onPaused();
                }
            });
        }

        @Override
        public void release() {
            hold();
            handler.removeCallbacksAndMessages(null);
        }

        /** The end of the video. */
        @Override
        public void run() {
            startedAt = -1;
            position = DURATION_MILLIS;
            show("ended");
            if (playback != null) {
                playback.onStopped();
            }
            if (state != null) {
                state.onVideoEnded();
            }
        }

        /** Stops the clock, keeping the position reached. */
        private void hold() {
            if (isPlaying()) {
                position += (int) (SystemClock.uptimeMillis() - startedAt);
                startedAt = -1;
                handler.removeCallbacks(this);
            }
        }

        private void show(String what) {
            text.setText(video + " " + what);
        }
    }
}
