/*
 * Adapts android.media.MediaPlayer to Player. Most calls pass straight through. Request headers
 * are copied into a new map, with a Range header added for a positive byte offset. Each listener
 * is wrapped so its callbacks carry this wrapper instead of the MediaPlayer. The sample aspect
 * ratio is fixed at 1:1, and the segment control listener is ignored. MediaPlayer's state rules
 * apply, so setDataSource, prepareAsync and then start after onPrepared must come in that order.
 */
package com.bravovio.player;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.bravovio.SdkApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Android系统MediaPlayer的播放器实现。不支持concat与ijksegment协议。
 */
public class SystemMediaPlayer implements Player {

    /**
     * One MediaPlayer per wrapper; after release() it may not be used again, and MediaPlayer
     * throws IllegalStateException on later calls.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void setDataSource(String url, Map<String, String> headers, int startOffset)
            throws IOException {
        // Copying the headers keeps the caller's map unchanged when Range is added.
        Map<String, String> requestHeaders = new HashMap<>();
        if (headers != null) {
            requestHeaders.putAll(headers);
        }
        if (startOffset > 0) {
            // An offset of 1024 sends "Range: bytes=1024-", asking the server for the stream from
            // that byte to the end; an offset of 0 or less sends no Range header.
            requestHeaders.put("Range", "bytes=" + startOffset + "-");
        }
        // The application context is used, so the wrapper needs SdkApplication.getInstance() to be
        // set.
        mediaPlayer.setDataSource(SdkApplication.getInstance(), Uri.parse(url), requestHeaders);
    }

    @Override
    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
    }

    @Override
    public void reset() {
        mediaPlayer.reset();
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    @Override
    public void seekTo(int msec) {
        // Milliseconds; MediaPlayer reports completion through the seek-complete listener.
        mediaPlayer.seekTo(msec);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public long getDuration() {
        // MediaPlayer's int milliseconds, widened to long; it is -1 when the duration is not
        // available.
        return mediaPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoSarNum() {
        // MediaPlayer gives no sample aspect ratio, so square pixels are reported through 1 here
        // and in getVideoSarDen.
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setOnPreparedListener(final PreparedListener listener) {
        // A null listener clears MediaPlayer's listener. Otherwise the wrapper is handed on, so
        // the callback receives this Player. The other setters below follow the same pattern.
        mediaPlayer.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(SystemMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnVideoSizeChangedListener(final VideoSizeListener listener) {
        mediaPlayer.setOnVideoSizeChangedListener(listener == null ? null
                : new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // The sample aspect ratio is passed as 1, 1 to match getVideoSarNum and
                // getVideoSarDen.
                listener.onVideoSizeChanged(SystemMediaPlayer.this, width, height, 1, 1);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final CompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener == null ? null
                : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(SystemMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnSeekCompleteListener(final SeekListener listener) {
        mediaPlayer.setOnSeekCompleteListener(listener == null ? null
                : new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                listener.onSeekComplete(SystemMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnErrorListener(final ErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The listener's result goes back to MediaPlayer; false there makes MediaPlayer
                // call the completion listener after the error.
                return listener.onError(SystemMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnInfoListener(final InfoListener listener) {
        mediaPlayer.setOnInfoListener(listener == null ? null : new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(SystemMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnControlMessageListener(ControlListener listener) {
        // 系统播放器不支持ijksegment协议
    }

    @Override
    public void setOnBufferingUpdateListener(final BufferingListener listener) {
        mediaPlayer.setOnBufferingUpdateListener(listener == null ? null
                : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // percent is MediaPlayer's buffered share of the stream, from 0 to 100.
                listener.onBufferingUpdate(SystemMediaPlayer.this, percent);
            }
        });
    }
}
