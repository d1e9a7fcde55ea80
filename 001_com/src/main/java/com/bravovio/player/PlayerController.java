/*
 * Plays a list of segment urls one after another on the VideoPlayerController that setSurfaceView
 * creates. play stores the list, reports it through onPlaylistSet and starts the chosen segment.
 * Each completion moves on to the next segment; after the last one, onCompletion goes to the
 * listener. Each segment gets its own duration and start offset, together with the shared request
 * headers and the decode mode. The listener's shouldPlaySegment can hold a segment back, and the
 * caller then resumes with playFrom.
 */
package com.bravovio.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.bravovio.player.view.VideoSurfaceView;

import java.util.HashMap;

/**
 * 分段播放控制器：在VideoPlayerController上逐段播放一个地址列表。
 * playFrom与stop须在带Looper的非主线程调用；play在主线程或无Looper的线程调用时转到共用的播放线程。
 */
public class PlayerController implements VideoPlayerController.ControllerCallback {

    private VideoPlayerController videoPlayer;
    private PlayerListener listener;
    /**
     * Set by play, possibly to null or an empty array; playSegment, onCompletion and
     * getSegmentName index into it.
     */
    private String[] urls;
    private int[] durations;
    /**
     * Index of the segment last asked for. It is set before shouldPlaySegment runs, so a held-back
     * segment still counts as current for onCompletion and for hasNextSegment.
     */
    private int segment;
    private HashMap<String, String> headers;
    /**
     * Per-segment start offsets, given to the player one at a time; may be null or shorter than
     * urls.
     */
    private int[] startOffsets;
    /**
     * Stays 0 until setDecodeMode is called.
     */
    private int decodeMode;

    public interface PlayerListener {
        void onBufferingUpdate(int percent);

        boolean onError(int what, int extra);

        boolean onInfo(int what, int extra);

        void onVideoSizeChanged(int width, int height);

        void onPrepared();

        /**
         * 返回false时该片段暂不播放，由调用方稍后调用playFrom
         */
        boolean shouldPlaySegment(int index);

        /**
         * 没有可播放的地址
         */
        void onPlaybackStalled();

        void onCompletion();

        void onPlaylistSet(String[] urls, int[] durations, int startIndex, int position);

        void onSegmentStart(int index, boolean forceStart);
    }

    public void setSurfaceView(VideoSurfaceView surfaceView) {
        videoPlayer = new VideoPlayerController(surfaceView.getContext(), surfaceView);
        videoPlayer.setCallback(this);
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void play(final String[] urls, final int[] durations, final int index, final int offset) {
        Looper looper = Looper.myLooper();
        if (looper == null || looper == Looper.getMainLooper()) {
            // called from the main thread or a thread without a looper: played on the player thread
            playerHandler().post(new Runnable() {
                @Override
                public void run() {
                    // On the player thread myLooper is that thread's own looper, so this second
                    // call does the work instead of posting again.
                    play(urls, durations, index, offset);
                }
            });
            return;
        }
        // Both arrays are stored before the empty check, so an empty list replaces the old one.
        this.urls = urls;
        this.durations = durations;
        if (urls == null || urls.length == 0) {
            if (listener != null) {
                listener.onPlaybackStalled();
            }
            return;
        }
        if (listener != null) {
            listener.onPlaylistSet(urls, durations, index, offset);
        }
        // forceStart is true for starts the caller asks for; segments reached through completion
        // pass false.
        playSegment(index, offset, true);
    }

    public void playFrom(int index, int offset) {
        playSegment(index, offset);
    }

    public void stop() {
        if (videoPlayer != null) {
            videoPlayer.stop();
        }
    }

    private void playSegment(int index, int offset, boolean forceStart) {
        // An index outside the list is ignored without notice, and nothing plays until
        // setSurfaceView has run.
        if (videoPlayer == null || index < 0 || index >= urls.length) {
            return;
        }
        segment = index;
        if (listener != null && !listener.shouldPlaySegment(index)) {
            return;
        }
        if (listener != null) {
            listener.onSegmentStart(index, forceStart);
        }
        // Each per-segment array is cut down to this segment's single entry, or null when it has
        // none. For example, index 2 with durations {30,40,50} gives {50}, and with durations {30}
        // gives null.
        int[] duration = durations != null && index < durations.length
                ? new int[] {durations[index]} : null;
        int[] startOffset = startOffsets != null && index < startOffsets.length
                ? new int[] {startOffsets[index]} : null;
        // The player gets a one-url list, so its list index is 0; the caller's offset is passed
        // through unchanged.
        videoPlayer.setDataSource(decodeMode, new String[] {urls[index]}, duration, 0, headers, startOffset, offset);
        videoPlayer.start();
    }

    @Override
    public void onPrepared() {
        if (listener != null) {
            listener.onPrepared();
            // The stream shows from here: a size of 0 stands for "not known yet" (the screen then
            // fills its view and clears its loading); the real size follows once it is known.
            listener.onVideoSizeChanged(0, 0);
        }
    }

    @Override
    public boolean onInfo(int what, int extra) {
        return listener != null && listener.onInfo(what, extra);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (listener != null) {
            listener.onVideoSizeChanged(width, height);
        }
    }

    @Override
    public String getSegmentName(int segmentIndex) {
        // Returns the current segment's url whatever index is asked for, because the player only
        // ever holds that one url.
        return urls[segment];
    }

    @Override
    public boolean onError(int what, int extra) {
        return listener != null && listener.onError(what, extra);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (listener != null) {
            listener.onBufferingUpdate(percent);
        }
    }

    /**
     * 一段播完接着播下一段，全部播完时通知监听者
     */
    @Override
    public void onCompletion() {
        // With 3 urls, completion of segment 1 starts segment 2 at offset 0, and completion of
        // segment 2 calls listener.onCompletion.
        if (segment + 1 < urls.length) {
            playSegment(segment + 1, 0, false);
        } else if (listener != null) {
            listener.onCompletion();
        }
    }

    @Override
    public void onSeekComplete() {
    }

    /**
     * 带请求头与各段起始偏移播放
     */
    public void setDataSource(String[] urls, int[] durations, int index, int offset,
            HashMap<String, String> headers, int[] startOffsets) {
        // Stored before play, so the first segment already uses them, even when play posts itself
        // to the player thread.
        this.headers = headers;
        this.startOffsets = startOffsets;
        play(urls, durations, index, offset);
    }

    /**
     * 播放器类型（原样传给VideoPlayerController.setDataSource），从下一段起生效
     */
    public void setDecodeMode(int mode) {
        decodeMode = mode;
    }

    /**
     * @return 该段是否在列表内（在内则开始播放它）
     */
    public boolean playSegment(int index, int offset) {
        // Unlike the private overload, this checks urls for null and reports an out-of-range index
        // as false.
        if (urls == null || index < 0 || index >= urls.length) {
            return false;
        }
        playSegment(index, offset, true);
        return true;
    }

    public boolean hasNextSegment() {
        // False before any list is set; with 3 urls it is true while segment is 0 or 1.
        return urls != null && segment + 1 < urls.length;
    }

    public boolean hasPreviousSegment() {
        return urls != null && segment > 0;
    }

    public void start() {
        // This and the transport methods below need setSurfaceView to have run, since videoPlayer
        // is null until then.
        videoPlayer.start();
    }

    public void pause() {
        videoPlayer.pause();
    }

    public void seekTo(int position) {
        videoPlayer.seekTo(position);
    }

    public int getDuration() {
        return videoPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return videoPlayer.getCurrentPosition();
    }

    private static Handler playerHandler;

    /**
     * The looper thread, shared by all controllers, that plays for callers on the main thread or
     * on a thread without a looper.
     */
    private static synchronized Handler playerHandler() {
        // Started once on first need and never quit, so every later controller reuses the same
        // thread.
        if (playerHandler == null) {
            HandlerThread thread = new HandlerThread("player");
            thread.start();
            playerHandler = new Handler(thread.getLooper());
        }
        return playerHandler;
    }
}
