/*
 * Drives a single Player behind a render view. setDataSource records the playlist and the player
 * type, and the work then moves between two handlers: a main-thread handler switches the player
 * and applies sizes, and a handler on the caller's looper builds an optional concat playlist and
 * then opens the source. Opening needs both a current URL and a created surface, so it works in
 * either order: the surface callback or the refresh chain queues the open. playState tracks what
 * the player has actually reached, while targetState records what callers asked for, so a start or
 * seek issued early is replayed from onPrepared or onSurfaceChanged.
 */
package com.bravovio.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravovio.SdkApplication;
import com.bravovio.probe.VideoDuration;
import com.bravovio.probe.logic.ProbeLogic;
import com.bravovio.player.view.VideoRenderView;
import com.bravovio.util.SafeHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频播放控制器，使Android视频控件适应于播放器属性的变化
 */
public class VideoPlayerController implements
        Player.CompletionListener,
        Player.BufferingListener,
        Player.VideoSizeListener,
        Player.ErrorListener,
        Player.PreparedListener,
        Player.InfoListener,
        Player.SeekListener, Player.ControlListener {
    private static final String TAG = "com.bravovio.player.k";
    /**
     * Scheme written before each segment index in the generated concat playlist, giving entries
     * such as ijksegment:2.
     */
    private static final String SEGMENT_PROTOCOL = "ijksegment";

    private Context context;
    private Handler eventHandler;
    private Player player;
    /**
     * Must be set before a nonzero video size is applied or a placeholder URL is opened, because
     * those paths call it without a null check.
     */
    protected ControllerCallback callback;

    // 当前播放状态
    private static final int STATE_ERROR = -1;
    /**
     * isInPlaybackState rejects ERROR, IDLE and PREPARING. Only the other three states let start,
     * pause and seekTo reach the player.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;
    /**
     * The state the player has actually reached, updated when the source is opened, by the
     * listener callbacks, and by start and pause.
     */
    private int playState = STATE_IDLE;

    // 目标播放状态
    private int targetState = STATE_IDLE;

    // 当前选中播放器的标识
    private static final int SOFT = 0;
    /**
     * These are the values of playerType. createPlayer treats any other value as SOFT, while
     * usesAltPlayer is true only for HARD.
     */
    private static final int HARD = 1;

    /**
     * 视频播放的地址
     */
    private String[] urls;
    /**
     * May hold the placeholder {{PENDING}}, which callback.getSegmentName resolves when the source
     * is opened.
     */
    private String currentUrl;
    private int currentIndex;
    /**
     * Per-URL durations, in the same unit as pendingSeek. A zero entry triggers a probe while the
     * concat playlist is built; the probed format duration is multiplied by 1000 to fit this unit.
     */
    private int[] durations;

    /**
     * 各地址的起始偏移
     */
    private int[] startOffsets;
    /**
     * Offset of the selected URL, passed to Player.setDataSource. It stays -1 until setDataSource
     * runs, and any value at or below zero allows concatenation.
     */
    private int currentStartOffset = -1;

    private Map<String, String> headers;

    /**
     * 视频尺寸
     */
    private int videoWidth;
    private int videoHeight;
    private int videoSarNum;
    private int videoSarDen;
    /**
     * The last rotation reported through onInfo code 10001.
     */
    private int videoRotation;

    /**
     * 等待播放的Seek位置
     */
    private int pendingSeek;

    /**
     * 视频渲染层
     */
    private VideoRenderView renderView;
    /**
     * Null until onSurfaceCreated, and null again after onSurfaceDestroyed. openCurrentSource does
     * nothing while it is null.
     */
    private VideoRenderView.ViewFactory renderSurface = null;
    /**
     * The last size reported by onSurfaceChanged. onPrepared compares it with the video size
     * before starting playback automatically.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Starts as SOFT and is replaced only by switchPlayerType.
     */
    private int playerType = 0;

    /**
     * 仅硬解、多个片段且没有起始偏移时合并为ffconcat播放列表
     */
    private boolean shouldUseConcat() {
        // Example: HARD with three URLs and the default offset -1 gives true. The same list with
        // an offset of 500 gives false, so the segments then play one at a time.
        return usesAltPlayer() && urls.length != 1 && currentStartOffset <= 0;
    }

    private boolean usesAltPlayer() {
        return playerType == HARD;
    }

    /**
     * 控制器构造函数
     * @param context         应用上下文
     * @param renderView      视频渲染层，多为SurfaceView与TextureView
     */
    public VideoPlayerController(Context context,
                                 VideoRenderView renderView) {
        this.context = context;
        attachRenderView(renderView);
    }

    /**
     * 用于消息通知
     * @param looper 当前线程的Looper
     */
    private void ensureHandler(Looper looper) {
        // A caller on the main looper gets no eventHandler. The refresh and open chain therefore
        // runs only once setDataSource or a size update has been called from a non-main looper
        // thread.
        if (looper == Looper.getMainLooper()) {
            return;
        }
        // The handler is rebuilt when the calling thread changes, so later messages go to the
        // newest looper. Messages already queued on the old handler stay on the old looper.
        if (eventHandler == null || eventHandler.getLooper() != looper) {
            eventHandler = new MessageHandler(this, looper);
        }
    }

    /**
     * 关联渲染层视图
     */
    private void attachRenderView(VideoRenderView view) {
        if (view == null) {
            return;
        }
        this.renderView = view;
        // Clears the sizes and both states so the new view starts from IDLE with no known video
        // size.
        videoWidth = 0;
        videoHeight = 0;
        playState = 0;
        targetState = 0;

        // The render view takes its content size and is centred inside a FrameLayout parent.
        renderView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        renderView.setCallback(renderCallback);
        renderView.setVideoRotation(videoRotation);
    }

    /**
     * 绑定播放器与渲染层
     * @param player          当前播放器
     * @param viewFactory      当前界面层
     */
    private void bindSurface(Player player, VideoRenderView.ViewFactory viewFactory) {
        // A null factory detaches the display; otherwise the factory binds the player. All surface
        // wiring goes through the factory.
        if (player == null) {
            return;
        } else if (viewFactory == null) {
            player.setDisplay(null);
        } else {
            viewFactory.bindPlayer(player);
        }
    }

    /**
     * Handler回调
     */
    private SafeHandler uiHandler = new SafeHandler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // What 0 switches the player type, with the type carried in arg1; what 1 applies the
            // video size. Senders remove an identical pending message before posting, so only the
            // latest request of each kind runs.
            switch (msg.what) {
                case 0:
                    switchPlayerType(msg.arg1);
                    break;

                case 1:
                    applyVideoSize();
                    break;
            }
            return true;
        }
    });

    /**
     * 重新设置播放器类型
     * @param playerType      播放器类型
     */
    private void switchPlayerType(int playerType) {
        // Releases the old player without calling releasePlayer, so playState, targetState and
        // audio focus are left unchanged. The new player is created later, by openCurrentSource.
        this.playerType = playerType;
        if (player != null) {
            player.release();
            player = null;
        }
        if (renderView != null) {
            View view = renderView.getView();
            if (!view.isLayoutRequested()) {
                view.requestLayout();
            }
            view.setVisibility(View.INVISIBLE);
            view.setVisibility(View.VISIBLE);
            view.invalidate();
        }
        // Starts the chain on eventHandler: the refresh builds the concat playlist, then queues
        // the open.
        postRefreshMessage();
    }

    /**
     * 渲染层回调
     */
    private VideoRenderView.Callback renderCallback = new VideoRenderView.Callback() {
        @Override
        public void onSurfaceDestroyed(VideoRenderView.ViewFactory viewFactory) {
            // Each surface callback is ignored unless the factory's createView returns the
            // attached render view.
            if (viewFactory.createView() != renderView) {
                Log.e(TAG, "onSurfaceDestroyed: unmatched render callback\n");
                return;
            }
            // Dropping the stored surface makes openCurrentSource a no-op until
            // onSurfaceCreated supplies a surface again.
            renderSurface = null;
            detachSurface();
        }

        @Override
        public void onSurfaceCreated(VideoRenderView.ViewFactory viewFactory, int width, int height) {
            if (viewFactory.createView() != renderView) {
                Log.e(TAG, "onSurfaceCreated: unmatched render callback\n");
                return;
            }
            renderSurface = viewFactory;
            // If a player already exists, only the surface is rebound. Otherwise the surface was
            // the missing piece, so an open is queued.
            if (player != null) {
                bindSurface(player, viewFactory);
            } else {
                postOpenMessage();
            }
        }

        @Override
        public void onSurfaceChanged(VideoRenderView.ViewFactory viewFactory, int format, int width, int height) {
            if (viewFactory.createView() != renderView) {
                Log.e(TAG, "onSurfaceChanged: unmatched render callback\n");
                return;
            }
            surfaceWidth = width;
            surfaceHeight = height;
            // Automatic start needs a pending start request and either a render view that is not
            // ready or a surface that exactly matches the video size. For example, a 1280x720
            // video on a 1280x720 surface starts, but on a 1920x1080 surface it waits.
            boolean isValidState = (targetState == STATE_PLAYING);
            boolean hasValidSize = !renderView.isReady() ||
                    (videoWidth == width && videoHeight == height);
            if (player != null && isValidState && hasValidSize) {
                // Applies a seek that was stored while the player could not accept it.
                if (pendingSeek != 0) {
                    seekTo(pendingSeek);
                }
                start();
            }
        }
    };

    /**
     * 脱离绑定关系
     */
    private void detachSurface() {
        if (player != null) {
            player.setDisplay(null);
        }
    }

    private void postOpenMessage() {
        if (eventHandler == null) {
            return;
        }
        // Removing the pending message first collapses repeated open requests into one.
        eventHandler.removeMessages(1);
        eventHandler.sendEmptyMessage(1);
    }

    private Player createPlayer() {
        Player player = null;
        switch (playerType) {
            case SOFT:
                player = PlayerFactory2.create(SOFT);
                break;

            case HARD:
                player = PlayerFactory2.create(HARD);
                break;

            default:
                player = PlayerFactory2.create(SOFT);
                break;
        }
        return player;
    }

    private void openCurrentSource() {
        if (currentUrl == null || renderSurface == null) {
            return; // 无效：未设置播放列表 或者 未将Player与显示控件做关联
        }
        // The placeholder is swapped for the real name from the callback. Only currentUrl changes;
        // the entry in urls keeps the placeholder.
        if ("{{PENDING}}".equals(currentUrl)) {
            currentUrl = callback.getSegmentName(currentIndex);
        }

        // Passing false keeps targetState, so a start requested before the open still begins
        // playback automatically in onPrepared.
        releasePlayer(false);

        try {
            // Any exception from the audio focus request is swallowed, and opening continues
            // without focus.
            AudioManager audioManager = (AudioManager) context.getSystemService(
                    Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ex) {
        }

        // Listeners and the data source are set before the surface is bound and preparation
        // starts. prepareAsync returns at once, and onPrepared later moves the state on from
        // PREPARING.
        try {
            player = createPlayer();
            player.setOnPreparedListener(this);
            player.setOnVideoSizeChangedListener(this);
            player.setOnCompletionListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnControlMessageListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setDataSource(currentUrl, headers, currentStartOffset);
            bindSurface(player, renderSurface);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);
            player.prepareAsync();

            playState = STATE_PREPARING;
        } catch (IllegalStateException ex) {
            // Every open failure sets both states to ERROR and reports through onError with what 1
            // and extra 0. At that point player may be a partly configured instance.
            Log.w(TAG, "Unable to open content: " + currentUrl, ex);
            playState = STATE_ERROR;
            targetState = STATE_ERROR;
            onError(player, 1, 0);
        } catch (IOException ex) {
            Log.w(TAG, "Unable to open content: " + currentUrl, ex);
            playState = STATE_ERROR;
            targetState = STATE_ERROR;
            onError(player, 1, 0);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + currentUrl, ex);
            playState = STATE_ERROR;
            targetState = STATE_ERROR;
            onError(player, 1, 0);
        } catch (NullPointerException ex) {
            Log.w(TAG, "Unable to open content: " + currentUrl, ex);
            playState = STATE_ERROR;
            targetState = STATE_ERROR;
            onError(player, 1, 0);
        }
    }

    // 添加刷新显示的消息
    private void postRefreshMessage() {
        if (eventHandler == null) {
            return;
        }
        eventHandler.removeMessages(0);
        eventHandler.sendEmptyMessage(0);
    }

    /**
     * The weak reference lets the controller be collected while messages are still queued; once it
     * is gone, those messages are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<VideoPlayerController> ownerRef;

        MessageHandler(VideoPlayerController owner, Looper looper) {
            super(looper);
            ownerRef = new WeakReference<VideoPlayerController>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerController owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // The concat playlist is built before the open is queued, so the open uses the
                    // merged URL.
                    owner.buildConcatPlaylist();
                    owner.postOpenMessage();
                    break;

                case 1:
                    owner.openCurrentSource();
                    break;
            }
        }
    }

    private void buildConcatPlaylist() {
        if (!shouldUseConcat()) {
            return;
        }

        // After a successful merge, urls holds one entry, so shouldUseConcat already returns false
        // on later calls.
        if (urls == null || (urls.length == 1 &&
                urls[0] != null && urls[0].endsWith("ffconcat"))) {
            return; // already concatenated
        }

        // The path is always the same, so each merge overwrites the previous playlist file.
        String playPath = SdkApplication.getInstance().getCacheDir().getAbsolutePath()
                + "/video.ffconcat";
        File playFile = new File(playPath);
        int totalDuration = 0;
        // Saved so that the seek adjustment below can be undone if writing fails.
        int originalSeek = this.pendingSeek;
        FileWriter writer = null;
        try {
            writer = new FileWriter(playFile);
            writer.write("ffconcat version 1.0\r\n");
            totalDuration = 0;
            for (int index = 0; index < urls.length; index++) {
                writer.append("file ").append(SEGMENT_PROTOCOL + ":")
                        .append(String.valueOf(index)).append("\r\n");

                // 如果时长未初始化，则进行初始化
                if (durations[index] == 0) {
                    // Probing runs on the eventHandler thread. A probe result with no format
                    // stores 0, and that entry then gets a duration line of 0.
                    VideoDuration videoDuration = ProbeLogic.probe(urls[index], headers);
                    durations[index] = videoDuration.format == null ? 0
                            : (int)(videoDuration.format.duration * 1000.0);
                }
                // Integer division drops sub-second remainders from the written line, while
                // totalDuration keeps the full values.
                writer.append("duration ").append(
                        String.valueOf(durations[index] / 1000)).append("\r\n");
                totalDuration = totalDuration + durations[index];

                // 如果播放到中间某个片段时，该片段为起始位置
                if (index < currentIndex) {
                    this.pendingSeek += durations[index];
                }
            }
            writer.close();

        } catch (IOException e) {
            Log.w(TAG, "Unable to write concat playlist: " + playPath, e);
            this.pendingSeek = originalSeek;
            return;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The playlist is replaced only when the file was written.
        this.urls = new String[] { playPath };
        this.currentUrl = playPath;
        this.durations = new int[] { totalDuration };
        // currentIndex becomes 0 because the merged list has one entry, so hasNext and hasPrevious
        // both return false from now on. currentStartOffset is left unchanged.
        this.currentIndex = 0;

        // Only a PlaylistCallback is told about the new list and the adjusted seek.
        if (callback instanceof PlaylistCallback) {
            ((PlaylistCallback) callback).onPlaylistChanged(urls, durations, currentIndex,
                    pendingSeek);
        }
    }

    @Override
    public String getSegmentUrl(int segment) {
        // The lookup is delegated only when the callback implements PlaylistCallback; the concat
        // file names segments by index alone.
        if (callback instanceof PlaylistCallback) {
            return ((PlaylistCallback) callback).getSegmentPath(segment);
        }
        return "";
    }

    private boolean isInPlaybackState() {
        return (player != null &&
                playState != STATE_ERROR &&
                playState != STATE_IDLE &&
                playState != STATE_PREPARING);
    }

    public void start() {
        if (isInPlaybackState()) {
            try {
                player.start();
                playState = STATE_PLAYING;
            } catch (IllegalStateException ex) {
            }
        }
        // Recorded even when playback is not yet possible, so onPrepared or onSurfaceChanged can
        // start later.
        targetState = STATE_PLAYING;
    }

    public void setDataSource(int playerType, String[] urls, int[] durations, int selectNo,
                              HashMap<String, String> headers, int[] startOffsets, int position) {
        if (urls == null) {
            return; // do nothing
        } else {
            this.startOffsets = startOffsets;
            // A missing or short durations array is replaced by zeros, and every zero entry is
            // probed if concatenation runs. startOffsets is replaced only when null, so a supplied
            // array must reach currentIndex.
            this.durations = (durations == null || durations.length < urls.length)
                    ? new int[urls.length] : durations;
            this.startOffsets = (this.startOffsets == null)
                    ? new int[urls.length] : this.startOffsets;
        }
        this.headers = headers;
        this.pendingSeek = position;
        this.urls = urls;
        // An out-of-range selection falls back to the first URL; for example, selectNo 5 with
        // three URLs selects index 0.
        this.currentIndex = selectNo < 0 || selectNo >= this.urls.length ? 0 : selectNo;
        this.currentUrl = this.urls[this.currentIndex];
        this.currentStartOffset = this.startOffsets[this.currentIndex];

        switchPlayerTypeAsync(playerType); // async play
    }


    @Override
    public void onCompletion(Player mp) {
        playState = STATE_COMPLETED;
        targetState = STATE_COMPLETED;
        if (callback != null) {
            callback.onCompletion();
        }
    }

    @Override
    public void onBufferingUpdate(Player mp, int percent) {
        // Updates from a player that has since been replaced are ignored.
        if (player == null || player != mp) {
            return;
        }
        if (callback != null) {
            callback.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onVideoSizeChanged(Player mp, int width, int height, int sarNum, int sarDen) {
        // The sizes are read from the player rather than taken from the callback arguments.
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        videoSarNum = mp.getVideoSarNum();
        videoSarDen = mp.getVideoSarDen();
        scheduleVideoSizeUpdate();
    }

    @Override
    public boolean onError(Player mp, int what, int extra) {
        Log.d(TAG, "Error: " + what + "," +  extra);
        playState = STATE_ERROR;
        targetState = STATE_ERROR;
        // Returns true whether or not the callback reports the error as handled.
        if (callback != null && callback.onError(what, extra)) {
            return true;
        }
        return true;
    }

    public void pause() {
        if (isInPlaybackState()) {
            if (player.isPlaying()) {
                try {
                    player.pause();
                    playState = STATE_PAUSED;
                } catch (IllegalStateException ex) {
                }
            }
        }
        targetState = STATE_PAUSED;
    }

    public void switchPlayerTypeAsync(int playerType) {
        Looper looper = Looper.myLooper();
        // A thread without a looper returns here, and nothing is opened. The main thread switches
        // at once, but it starts the open chain only if an eventHandler was created earlier from
        // another thread.
        if (looper == null) {
            return;
        } else if (looper == Looper.getMainLooper()) {
            switchPlayerType(playerType);
        } else {
            ensureHandler(looper);
            // The switch itself always runs on the main thread through uiHandler.
            Message msg = uiHandler.obtainMessage(0);
            msg.arg1 = playerType;
            uiHandler.removeMessages(0);
            uiHandler.sendMessage(msg);
        }
    }

    public interface ControllerCallback {
        void onPrepared();
        boolean onInfo(int what, int extra);
        void onVideoSizeChanged(int width, int height);
        String getSegmentName(int segmentIndex);
        boolean onError(int what, int extra);
        void onBufferingUpdate(int percent);
        void onCompletion();
        void onSeekComplete();
    }

    public interface PlaylistCallback extends ControllerCallback {
        void onPlaylistChanged(String[] urls, int[] durations, int selectNo, int position);
        String getSegmentPath(int segmentIndex);
    }

    /**
     * 播放器准备完成
     * @param player 准备完成的播放器
     */
    @SuppressLint("NewApi")
    @Override
    public void onPrepared(Player player) {
        // prepare 已完成
        playState = STATE_PREPARED;

        // video size
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();

        // 调整Seek指针
        int position = pendingSeek;
        // The seek runs now because PREPARED counts as a playback state; the seek also clears
        // pendingSeek.
        if (position != 0) {
            seekTo(position);
        }

        // 应用播放器视频视图尺寸变化
        scheduleVideoSizeUpdate();


        boolean isValidPlay = (targetState == STATE_PLAYING);
        // With a known video size, automatic start waits until the surface matches that size,
        // unless the render view is not ready. With an unknown size, playback starts as soon as a
        // start has been requested.
        if (videoWidth != 0 && videoHeight != 0) {
            if (renderView != null
                    && (!renderView.isReady()
                        || (videoWidth == surfaceWidth && videoHeight == surfaceHeight))
                    && isValidPlay) {
                start();
            }
        } else {
            if (isValidPlay) {
                start();
            }
        }

        if (callback != null) {
            callback.onPrepared();
        }
    }

    @Override
    public boolean onInfo(Player mp, int what, int extra) {
        // The callback's return value is ignored; this method always returns true.
        if (callback != null) {
            callback.onInfo(what, extra);
        }

        String info = null;
        switch (what) {
            case 700:
                info = "MEDIA_INFO_VIDEO_TRACK_LAGGING:";
                break;

            case 701:
                info = "MEDIA_INFO_BUFFERING_START:";
                break;

            case 702:
                info = "MEDIA_INFO_BUFFERING_END:";
                break;

            case 800:
                info = "MEDIA_INFO_BAD_INTERLEAVING:";
                break;

            case 801:
                info = "MEDIA_INFO_NOT_SEEKABLE:";
                break;

            case 802:
                info = "MEDIA_INFO_METADATA_UPDATE:";
                break;

            case 901:
                info = "MEDIA_INFO_UNSUPPORTED_SUBTITLE:";
                break;

            case 902:
                info = "MEDIA_INFO_SUBTITLE_TIMED_OUT:";
                break;

            case 3:
                info = "MEDIA_INFO_VIDEO_RENDERING_START:";
                break;

            case 10002:
                info = "MEDIA_INFO_AUDIO_RENDERING_START:";
                break;

            // Rotation is the only code acted on: it is stored and passed to the render view.
            case 10001:
                this.videoRotation = extra;
                Log.d(TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                if (renderView != null) {
                    renderView.setVideoRotation(extra);
                }
                return true;

            case 703:
                info = "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra;
                break;

            // Codes not listed above are neither logged nor handled.
            default:
                return true;
        }

        Log.d(TAG, info);
        return true;
    }

    /**
     * Synchronized with releasePlayer. When playback is not possible, the new position replaces
     * any earlier pending seek instead of adding to it.
     */
    public synchronized void seekTo(int position) {
        if (isInPlaybackState()) {
            try {
                player.seekTo(position);
                pendingSeek = 0;
            } catch (IllegalStateException ex) {
            }
        } else {
            pendingSeek = position;
        }
    }

    @Override
    public void onSeekComplete(Player mp) {
        if (callback != null) {
            callback.onSeekComplete();
        }
    }

    public boolean hasPrevious() {
        return urls != null && currentIndex > 0;
    }

    public boolean hasNext() {
        return urls != null && currentIndex < (urls.length - 1);
    }

    public boolean isPlaying() {
        return isInPlaybackState() && player.isPlaying();
    }

    /**
     * Returns -1 when there is no playable player, whereas getCurrentPosition returns 0 in that
     * case.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return (int)player.getDuration();
        } else  {
            return -1;
        }
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int)player.getCurrentPosition();
        }
        else {
            return 0;
        }
    }

    public void stop() {
        releasePlayer(true);
    }

    public void setCallback(ControllerCallback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing when there is no player, so audio focus is abandoned only for a player that
     * existed. stop passes true, which also returns targetState to IDLE.
     */
    public synchronized void releasePlayer(boolean cleartargetstate) {
        if (player != null) {
            player.setDisplay(null);
            player.reset();
            // Stop failures after reset are ignored so that release still runs.
            try {
                player.stop();
            } catch(Exception ex) {
            }
            player.release();
            player = null;
            playState = STATE_IDLE;
            if (cleartargetstate) {
                targetState = STATE_IDLE;
            }
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.abandonAudioFocus(null);
            }
        }
    }

    private void applyVideoSize() {
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        if (renderView == null) {
            return;
        }

        // The callback is told the new size before the render view is resized.
        callback.onVideoSizeChanged(videoWidth, videoHeight);
        renderView.setVideoSize(videoWidth, videoHeight);
    }

    /**
     * 界面显示更新，统一由UI线程执行
     */
    private void scheduleVideoSizeUpdate() {
        // On the main thread the size is applied at once. From other looper threads it is posted
        // to uiHandler, and a thread without a looper drops the update.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            return;
        } else if (looper == Looper.getMainLooper()) {
            applyVideoSize();
        } else {
            ensureHandler(looper);
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessage(1);
        }
    }
}
