/*
 * Common playback interface, so the system MediaPlayer and other engines can be swapped behind one
 * type. Every listener callback passes the Player that raised it. SystemMediaPlayer maps the
 * interface onto android.media.MediaPlayer.
 */
package com.bravovio.player;

import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

/**
 * 播放器接口，由各播放器厂商（系统MediaPlayer、ijkplayer）实现
 */
public interface Player {

    void setDisplay(SurfaceHolder holder);

    /**
     * @param url         播放地址
     * @param headers     请求头
     * @param startOffset 起始字节偏移
     */
    void setDataSource(String url, Map<String, String> headers, int startOffset) throws IOException;

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void reset();

    void release();

    /**
     * Milliseconds, since SystemMediaPlayer passes the value straight to MediaPlayer.seekTo.
     */
    void seekTo(int msec);

    boolean isPlaying();

    long getDuration();

    long getCurrentPosition();

    int getVideoWidth();

    int getVideoHeight();

    /**
     * Sample aspect ratio numerator, with the denominator below; SystemMediaPlayer reports 1 for
     * both.
     */
    int getVideoSarNum();

    int getVideoSarDen();

    void setAudioStreamType(int streamType);

    void setScreenOnWhilePlaying(boolean screenOn);

    void setOnPreparedListener(PreparedListener listener);

    void setOnVideoSizeChangedListener(VideoSizeListener listener);

    void setOnCompletionListener(CompletionListener listener);

    void setOnSeekCompleteListener(SeekListener listener);

    void setOnErrorListener(ErrorListener listener);

    void setOnInfoListener(InfoListener listener);

    void setOnControlMessageListener(ControlListener listener);

    void setOnBufferingUpdateListener(BufferingListener listener);

    interface PreparedListener {
        void onPrepared(Player player);
    }

    interface VideoSizeListener {
        /**
         * sarNum and sarDen give the pixel aspect ratio; 1 and 1 mean square pixels.
         */
        void onVideoSizeChanged(Player player, int width, int height, int sarNum, int sarDen);
    }

    interface CompletionListener {
        void onCompletion(Player player);
    }

    interface SeekListener {
        void onSeekComplete(Player player);
    }

    interface ErrorListener {
        /**
         * The return value goes back to the engine; with SystemMediaPlayer, false makes
         * MediaPlayer call the completion listener as well.
         */
        boolean onError(Player player, int what, int extra);
    }

    interface InfoListener {
        boolean onInfo(Player player, int what, int extra);
    }

    interface BufferingListener {
        /**
         * Percent of the stream buffered, as reported by the engine.
         */
        void onBufferingUpdate(Player player, int percent);
    }

    /**
     * ijksegment协议回调，返回片段的实际地址
     */
    interface ControlListener {
        String getSegmentUrl(int segment);
    }
}
