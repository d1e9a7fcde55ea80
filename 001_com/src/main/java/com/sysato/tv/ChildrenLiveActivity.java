/*
 * Plays a looping list of videos, fetched from the loop API, full screen. It moves to the next
 * entry when one finishes or its sources fail, and wraps to the first entry after the last.
 * onCreate starts a worker thread whose MessageHandler runs the loading chain: video info from
 * cache or a fetch, then the site list, then script resolution of the chosen site into section
 * URLs, then PlayerController.setDataSource. Player callbacks, script callbacks, broadcasts and
 * EventBus events mostly just queue messages on that handler, and worker-thread code posts its
 * view changes to mUIHandler on the main looper. Async replies carry video, episode and site ids
 * in a Bundle and are dropped when those no longer match the current fields. Failures retry the
 * current section up to MAX_RETRY times, then try the other sites in turn, then show an error
 * dialog.
 */
package com.sysato.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.helper.stats.report.TrackReporter;
import com.sysato.tv.helper.video.VideoRelatedLoader;
import com.sysato.tv.models.api.ApiLoopModel;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.services.TVPlayerService;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.BatteryTimeMonitor;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.VideoInfoCache;
import com.sysato.tv.util.VideoSiteCache;
import com.sysato.tv.view.PlayerFanView;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;
import com.bravovio.player.PlayerController;
import com.bravovio.player.PlayerPreferences;
import com.bravovio.player.view.VideoSurfaceView;
import com.bravovio.script.ScriptCallback;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.web.RequestError;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements PlayerController.PlayerListener so the controller reports preparation, completion,
 * errors, size changes and segment starts. Most of those callbacks only queue a message for the
 * worker thread.
 */
public class ChildrenLiveActivity extends Activity implements PlayerController.PlayerListener {

    /**
     * Message codes dispatched by MessageHandler on the worker thread. Each code maps to exactly
     * one method there, so that method runs off the main thread.
     */
    protected static final int MSG_INIT = 0;// 正常初始化
    protected static final int MSG_LOADED = 1; // 视频信息加载完成
    protected static final int MSG_LOADED_SITE = 2; // 视频源加载完成
    protected static final int MSG_SELECT_SITE = 9; // 选择视频源

    /**
     * MSG_STOP_SOURCE only stops the player. MSG_EXIT_PLAYER also quits the worker looper, so no
     * message is handled after it.
     */
    private static final int MSG_STOP_SOURCE = 36; // 结束播放
    private static final int MSG_EXIT_PLAYER = 48; // 退出播放

    private static final int MSG_PLAY_SECTION = 16; // 播放分段
    private static final int MSG_RETRY = 17; // 重试播放当前分段
    private static final int MSG_RETRY_OR_NEXT = 18;
    private static final int MSG_FAILED = 20; // 加载失败，播放下一个视频
    private static final int MSG_PLAY_SECTION_UI = 21; // 通知界面播放指定分段

    protected static final int MSG_BUFERRING_START = 22;// 播放器缓冲开始
    protected static final int MSG_BUFERRING_END = 23;// 播放器缓冲结束

    /**
     * Queued by onError and by a failed URL resolution for the current section; handled by
     * retryOrNextSite.
     */
    private static final int MSG_RETRY_SCRIPT = 24;
    private static final int MSG_SCRIPT_READY = 37;

    /**
     * Ids passed to showDialog and built in onCreateDialog.
     */
    protected static final int DIALOG_ERROR = 4;// 链接加载失败
    protected static final int DIALOG_EXIT = 0;// 直接退出

    /**
     * The states are ordered so that "mState > STATE_STOPPED" means playing or paused. stopPlayer,
     * selectSection and resumePlayback all rely on that comparison.
     */
    private static final int STATE_STOPPED = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;
    /**
     * retryOrNextSite replays the current section while mRetryCount is below this value. Once it
     * reaches 3, it switches to the next site instead.
     */
    private static final int MAX_RETRY = 3;

    private PlayerController mPlayer;
    private int mVideoId;//视频id
    /**
     * A value of -1 means no episode was chosen; resolveSites then picks the first episode when
     * the video has any.
     */
    private int mEpisodeId;
    private String mSiteType;

    /**
     * URLs of the current video's sections, in play order. An entry equal to "{{PENDING}}" still
     * has to be resolved before shouldPlaySegment lets the player use it.
     */
    private String[] mSources;
    /**
     * Section lengths, indexed like mSources. resumePlayback overwrites the current entry with the
     * length the player measures. startPlayback uses the entries to skip whole sections when the
     * start position lies past them.
     */
    private int[] mSourceDurations;
    /**
     * Built in selectSite from the script result's flat key/value header array.
     */
    private HashMap<String, String> mSourceHeaders;
    private int[] mSizes;
    /**
     * mSectionIndex is the playing section and mStartPosition the offset inside it. mElapsedBase
     * is the summed length of the sections before it, so saveProgress stores mElapsedBase +
     * mStartPosition as the absolute position.
     */
    private int mSectionIndex;
    private int mSectionDuration;
    private int mStartPosition;
    private int mElapsedBase;
    /**
     * Counts replays of the current section. It is reset to 0 when a new site result starts
     * playback or the user picks retry in the error dialog.
     */
    private int mRetryCount;
    private int mState;
    /**
     * startPlayback sets this to 1. The surface view is rebuilt only when the value is neither -1
     * nor 1; otherwise the sources go straight to the player.
     */
    private int mSurfaceState = -1;
    /**
     * Stays -1 until selectSite runs. It is echoed in every script request so replies for another
     * site can be discarded.
     */
    private int mSiteIndex = -1;
    /**
     * Starts at -1 so the first setFillMode(0) call is not skipped as "unchanged".
     */
    private int mSize = -1;

    /**
     * Script result that this activity owns. It is released when a different result replaces it,
     * when the next video starts and in onDestroy.
     */
    private ScriptResult mResult;

    /**
     * True while a script or URL resolution is in flight. shouldPlaySegment refuses to start
     * another request until a callback clears it.
     */
    private boolean mRequestingUrl;

    private WindowManager.LayoutParams mLayoutParams;
    /**
     * Kept as a float so the volume keys can snap a fractional level to whole steps; it is
     * truncated when written to the stream.
     */
    private float mVolume;
    private int mMaxVolume;
    private float mBrightness;
    /**
     * Number of one-second ticks left before the volume indicator hides.
     */
    private int mHideCountdown;

    private FrameLayout mMainLayout;
    private FrameLayout mAnchor;
    private LoadingView mLoadingView;
    private View mLoadingPage;
    private View mLoadingBackground;
    private TextView mLoadingText;

    private ImageView mSiteIcon;
    private TextView mSectionView;
    private TextView mVideoSite;
    private ImageView mPlayBtn;
    private ImageView mPreBtn;
    private ImageView mNextBtn;

    private View mVolumeView;
    private PlayerFanView mVolumeInd;
    private View mBrightnessView;
    private PlayerFanView mBrightnessInd;
    private TextView mSystemTime;

    private View mInfos;
    private TextView mVideoName;
    private TextView mCurrentTime;
    private TextView mDuration;
    private SeekBar mSeekBar;

    protected View mControlPanel;

    private AudioManager mAudioManager;
    private Animation mInfoAnim;
    private Animation mInfoOutAnim;
    private EventBus mBus;
    private int mOrientation = -1;
    private int mSectionPosition = 0; // 播放的位置
    private BatteryTimeMonitor mHelper;
    /**
     * Sent in each script request bundle and compared in onScriptResult, so a result for another
     * definition is ignored. A value of 1 also sets the flag passed to ScriptUtils.resolveAsync.
     */
    private int mDefinition;
    private boolean mCanNext;
    private boolean mCanPrevious;
    private int mVideoWidth;
    private int mVideoHeight;
    private VideoInfo mInfo;
    private VideoSite mSite;
    /**
     * Site index first chosen for the current video. retryOrNextSite stops cycling through sites
     * when the next index wraps back to it.
     */
    private int mCurrentSite;
    private FrameLayout mVideoLayout;
    /**
     * Created on the worker thread, so it is null until that thread starts and again after
     * MSG_EXIT_PLAYER; each sender checks it first.
     */
    private MessageHandler mMessageHandler;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * Exactly one of these carries the loading text: a resource id, or a literal message when the
     * id is -1.
     */
    private int mLoadingResId;
    private String mLoadingMessage;
    /**
     * Wall-clock millis when playback or site selection last began. A value of 0 means no span is
     * open, and saveHistory reports nothing as watched time.
     */
    private long mStartTime = 0;

    // 屏幕宽度
    private int mScreenWidth;

    /**
     * Position in the loop list; playNextVideo increments it and wraps it back to 0.
     */
    private int mVideoIndex = 0;
    /**
     * Loop entries from TvApi.loadLoopList; each supplies a video id and episode id. Stays null
     * until the response arrives.
     */
    private ApiLoopModel.LoopData[] item;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };

    @Override
    public void onBufferingUpdate(int percent) {
    }

    /**
     * Moves the segment change to the worker thread as MSG_PLAY_SECTION_UI. arg2 carries the
     * boolean as 1 or 0 because a Message has no boolean field.
     */
    @Override
    public void onSegmentStart(int section, boolean changeIndex) {
        if (mMessageHandler != null) {
            Message message = mMessageHandler.obtainMessage(MSG_PLAY_SECTION_UI);
            message.arg1 = section;
            message.arg2 = changeIndex ? 1 : 0;
            mMessageHandler.sendMessage(message);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Swallowing it lets this be called during teardown whatever happened earlier.
     */
    protected void unregisterActionReceiver(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            // 未注册时忽略
        }
    }

    /**
     * Adopts the player's playlist. mElapsedBase is reset to 0 here even if sectionIndex is not 0.
     */
    @Override
    public void onPlaylistSet(String[] sources, int[] durations, int sectionIndex,
                               int position) {
        mSources = sources;
        mSectionIndex = sectionIndex;
        mSourceDurations = durations;
        mStartPosition = position;
        mElapsedBase = 0;
    }

    /**
     * Preparation is routed through MSG_BUFERRING_START to resumePlayback. That method hides the
     * loading page and adopts the player's duration for the section.
     */
    @Override
    public void onPrepared() {
        if (mMessageHandler != null) {
            mMessageHandler.sendEmptyMessage(MSG_BUFERRING_START);
        }

    }

    /**
     * Completion is routed through MSG_BUFERRING_END to onPlayNextRequested, which starts the next
     * loop entry.
     */
    @Override
    public void onCompletion() {
        if (mMessageHandler != null) {
            mMessageHandler.sendEmptyMessage(MSG_BUFERRING_END);
        }
    }

    /**
     * Any player error goes to retryOrNextSite on the worker thread. Returning true tells the
     * controller the error was handled.
     */
    @Override
    public boolean onError(int what, int extra) {
        if (mMessageHandler != null) {
            mMessageHandler.sendEmptyMessage(MSG_RETRY_SCRIPT);
        }
        return true;
    }

    @Override
    public boolean onInfo(int what, int extra) {
        return false;
    }

    @Override
    public void onPlaybackStalled() {
    }

    /**
     * Reapplies the fill mode only when the size actually changes. The work is posted to the main
     * thread because applyFillMode reads layout sizes and sets layout params.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        if ((width != mVideoWidth) || (height != mVideoHeight)) {
            mVideoWidth = width;
            mVideoHeight = height;
            mUIHandler.post(mSetFillModeRunnable);
        }
    }

    /**
     * Returns true only when the URL at index is already known. A "{{PENDING}}" entry starts one
     * resolveUrl request and returns false, and onUrlResolved later replays the section. For
     * example, with three sources and mSources[2] pending, index 2 triggers a request and yields
     * false. An out-of-range index, null sources or a request already in flight also yield false.
     */
    @Override
    public boolean shouldPlaySegment(int index) {
        boolean ready = false;
        if (!mRequestingUrl && mSources != null && index >= 0 && index < mSources.length) {
            if ("{{PENDING}}".equals(mSources[index])) {
                mRequestingUrl = true;
                // These ids and url_index come back in onUrlResolved's bundle, which lets stale
                // answers be told apart from current ones.
                Bundle data = new Bundle();
                data.putInt("video_id", mVideoId);
                data.putInt("episode_id", mEpisodeId);
                data.putInt("site_index", mSiteIndex);
                data.putInt("url_index", index);
                mSCALLBACK.resolveUrl(mResult, index, data);
            } else {
                ready = true;
            }
        }
        return ready;
    }

    /**
     * Runs on the worker looper. Every state change from the loading and retry chain therefore
     * happens here in message order, not concurrently with other handler work.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    loadVideo();
                    break;
                case MSG_LOADED:
                    loadVideoInfo();
                    break;
                case MSG_LOADED_SITE:
                    resolveSites();
                    break;
                case MSG_SELECT_SITE:
                    selectSite(msg.arg1, (ScriptResult) msg.obj);
                    break;
                case MSG_PLAY_SECTION:
                    startPlayback(msg.arg1 == 1);
                    break;
                case MSG_RETRY:
                    retryCurrentSection();
                    break;
                case MSG_FAILED:
                    playNextVideo();
                    break;
                case MSG_EXIT_PLAYER:
                    stopHandlerThread();
                    break;
                case MSG_PLAY_SECTION_UI:
                    selectSection(msg.arg1, msg.arg2 == 1);
                    break;
                case MSG_BUFERRING_START:
                    resumePlayback();
                    break;
                case MSG_BUFERRING_END:
                    onPlayNextRequested();
                    break;
                case MSG_RETRY_SCRIPT:
                    retryOrNextSite();
                    break;
                case MSG_STOP_SOURCE:
                    stopPlayer();
                    break;
            }
        }
    }

    /**
     * Prepares a looper, binds mMessageHandler to it, and queues MSG_INIT before looping, so
     * loadVideo is the first task the thread runs.
     */
    private class WorkerThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            mMessageHandler = new MessageHandler();
            postInitMessage();
            Looper.loop();
        }
    }

    /**
     * Listens for broadcasts announcing that video info or a site list finished loading.
     * Broadcasts for another video id are ignored; a missing extras bundle or success=false for
     * the current video goes to the next loop entry.
     */
    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sysato.tv.intent.action.get_video_info".equals(action)) {
                Bundle data = intent.getExtras();
                if (data != null) {
                    int id = data.getInt("video_id", -1);
                    if (mVideoId == id) {
                        boolean success = data.getBoolean("success", false);
                        if (success) {
                            if (mMessageHandler != null) {
                                mMessageHandler.sendEmptyMessage(MSG_LOADED);
                            }
                        } else {
                            sendFailMessage();
                        }
                    }
                } else {
                    sendFailMessage();
                }
            } else if ("com.sysato.tv.intent.action.get_site_finish".equals(action)) {
                Bundle data = intent.getExtras();
                if (data != null) {
                    int id = data.getInt("video_id", -1);
                    int episodeId = data.getInt("episode_id", -1);
                    // An episode id of -1 in the broadcast matches any episode of the current
                    // video.
                    if ((mVideoId == id) && (episodeId == -1 || mEpisodeId == episodeId)) {
                        boolean success = data.getBoolean("success", false);
                        if (success) {
                            if (mMessageHandler != null) {
                                mMessageHandler.sendEmptyMessage(MSG_LOADED_SITE);
                            }
                        } else {
                            sendFailMessage();
                        }
                    }
                } else {
                    sendFailMessage();
                }
            }
        }
    };

    /**
     * Posts to the main looper; used for every view change made from worker-thread code.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    private Runnable mShowErrorRunnable = new Runnable() {
        @Override
        public void run() {
            showDialog(DIALOG_ERROR);
        }
    };


    /**
     * Replaces the surface view inside the video container and hands the new one to the player,
     * then queues MSG_SCRIPT_READY after dropping any pending copy.
     */
    private Runnable mAttachPlayerViewRunnable = new Runnable() {
        @Override
        public void run() {
            mVideoLayout.removeAllViews();
            VideoSurfaceView view = new VideoSurfaceView(ChildrenLiveActivity.this);
            mVideoLayout.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            mPlayer.setSurfaceView(view);
            mMessageHandler.removeMessages(MSG_SCRIPT_READY);
            mMessageHandler.sendEmptyMessage(MSG_SCRIPT_READY);
        }
    };

    /**
     * Applies the flags computed by updateNavigation, which may run on the worker thread.
     */
    private Runnable mUpdateNavRunnable = new Runnable() {
        @Override
        public void run() {
            mPreBtn.setEnabled(mCanPrevious);
            mNextBtn.setEnabled(mCanNext);
        }
    };

    private Runnable mSetFillModeRunnable = new Runnable() {
        @Override
        public void run() {
            applyFillMode(mSize);
        }
    };

    /**
     * Receives the results of script resolution and of single-URL resolution. Both handlers return
     * false for replies whose bundle ids no longer match the current video, episode or site, and
     * true once they act on a reply.
     */
    private ScriptCallback mSCALLBACK = new ScriptCallback() {

        @Override
        public boolean onScriptResult(ScriptResult result, Bundle data) {
            if (data == null) {
                return false;
            }

            int id = data.getInt("video_id", -1);
            int episodeId = data.getInt("episode_id", -1);
            int siteSite = data.getInt("site_index", -1);
            int def = data.getInt("definition", 1);
            // After playNextVideo has changed mVideoId, a late result for the old video fails this
            // check and is ignored without touching mRequestingUrl.
            if ((mVideoId != id)
                    || (episodeId != -1 && mEpisodeId != episodeId)
                    || (siteSite != mSiteIndex)
                    || (def != mDefinition)) {
                return false;
            }

            mRequestingUrl = false;

            // The old result is released only when the new one is a different object, so
            // re-delivering the same result does not free the result about to be used. The site
            // message brings selectSite back with URLs on the worker thread.
            if (result != null) {
                if (mResult != result) {
                    ScriptUtils.release(mResult);
                }
                mResult = result;
                sendSiteMessage(mSiteIndex, result);
            } else {
                if (mInfo != null && mSite != null && mSite.sites != null && siteSite < mSite.sites.length) {
                    VideoSite.Site info = mSite.sites[siteSite];
                }

                // A null script result means this video cannot be played from that site, so the
                // loop moves on to the next entry.
                playNextVideo();
            }

            return true;
        }

        @Override
        public boolean onUrlResolved(String url, Bundle data) {
            if (data == null) {
                return false;
            }

            int id = data.getInt("video_id", -1);
            int episodeId = data.getInt("episode_id", -1);
            int siteSite = data.getInt("site_index", -1);
            if ((mVideoId != id)
                    || (episodeId != -1 && mEpisodeId != episodeId)
                    || (siteSite != mSiteIndex)) {
                return false;
            }

            mRequestingUrl = false;

            // The bundle from shouldPlaySegment always sets url_index. If it were missing, getInt
            // would return 0.
            int idx = data.getInt("url_index");
            // A resolved URL for the current section replays that section from mStartPosition. For
            // any other section, sendRetryMessage is queued. A null URL for the current section
            // goes to retryOrNextSite.
            if (url != null) {
                if (idx == mSectionIndex) {
                    playSection(mSectionIndex, mStartPosition);
                } else {
                    sendRetryMessage();
                }
            } else {
                if (idx == mSectionIndex) {
                    sendReloadMessage();
                }
            }
            return true;
        }
    };

    /**
     * Order matters here. The bus is registered and the worker thread started before the views
     * exist, and the thread queues MSG_INIT as soon as its looper is ready. The loop-list request
     * may answer before or after the handler exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mBus == null) {
            mBus = new EventBus();
        }

        mBus.register(this);
        // From here on, mMessageHandler may still be null for a short time, which is why callbacks
        // null-check it.
        new WorkerThread().start();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sysato.tv.intent.action.get_video_info");
        filter.addAction("com.sysato.tv.intent.action.get_site_finish");
        registerReceiver(mActionReceiver, filter);

        // The loop list decides the first video. A missing or wrong-typed response, or an empty
        // list, finishes the activity. Otherwise the entry at mVideoIndex (initially 0) replaces
        // the intent's video, and its info is either fetched or, if cached, loaded through
        // MSG_LOADED.
        TvApi.loadLoopList(new WebCallback() {

            @Override
            public void onResponse(WebResponse response) {
                if (response.data == null || !(response.data instanceof ApiLoopModel)) {
                    finishPlayer();
                    return;
                }
                ApiLoopModel apiLoopModel = (ApiLoopModel) response.data;

                item = apiLoopModel.loops;
                if (item.length == 0) {
                    finishPlayer();
                    return;
                }
                if (mMessageHandler != null) {
                    // Stops whatever the player is doing before switching to the loop entry.
                    mMessageHandler.sendEmptyMessage(MSG_STOP_SOURCE);
                }
                mInfo = null;
                mSite = null;
                mVideoId = item[mVideoIndex].videoId;
                mEpisodeId = item[mVideoIndex].episodeId;

                if (VideoInfoCache.getCachedVideo(mVideoId) == null) {
                    CacheTasks.videoInfoTask(mBus, mVideoId);
                    showLoadingView();
                } else {
                    mMessageHandler.sendEmptyMessage(MSG_LOADED);
                }


            }
        });

        // Keeps the display on for the whole time this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager windowManager = getWindowManager();
        final Display display = windowManager.getDefaultDisplay();
        mScreenWidth = display.getWidth();

        mPlayer = new PlayerController();
        mPlayer.setPlayerListener(this);
        mHelper = new BatteryTimeMonitor(this);
        setContentView(R.layout.activity_player);

        mMainLayout = (FrameLayout) findViewById(R.id.main_layout);
        mLoadingPage = findViewById(R.id.loading_page);
        mLoadingBackground = findViewById(R.id.loading_bg);
        mLoadingText = (TextView) findViewById(R.id.loading);
        mControlPanel = findViewById(R.id.control_panel);
        mCurrentTime = (TextView) findViewById(R.id.current_time);
        mCurrentTime.setText(DeviceAppUtils.formatDuration(0L));
        mDuration = (TextView) findViewById(R.id.duration);
        mDuration.setText(DeviceAppUtils.formatDuration(0L));
        mSiteIcon = (ImageView) findViewById(R.id.site_icon);
        mSectionView = (TextView) findViewById(R.id.section);
        mVideoSite = (TextView) findViewById(R.id.video_site);
        mPlayBtn = (ImageView) findViewById(R.id.play_btn);
        mPreBtn = (ImageView) findViewById(R.id.pre_btn);
        mNextBtn = (ImageView) findViewById(R.id.next_btn);
        mSeekBar = (SeekBar) findViewById(R.id.seek);
        // Max 0 with progress 0 shows an empty bar until a duration is known.
        mSeekBar.setMax(0);
        mSeekBar.setProgress(0);

        mVolumeView = findViewById(R.id.volume);
        mVolumeInd = (PlayerFanView) findViewById(R.id.volume_ind);

        mBrightnessView = findViewById(R.id.brightness);
        mBrightnessInd = (PlayerFanView) findViewById(R.id.brightness_ind);
        mBrightnessInd.setReverse(true);

        // Restores the last saved volume and brightness. Both setters clamp the value and write it
        // back to Preferences.
        setVolume(Preferences.getLastVolume(this));
        setScreenBrightness(Preferences.getLastBrightness(this));

        mInfos = findViewById(R.id.infos);
        mSystemTime = (TextView) findViewById(R.id.system_time);
        mVideoName = (TextView) findViewById(R.id.video_name);
        mVideoLayout = (FrameLayout) findViewById(R.id.surface_container);
        VideoSurfaceView surfaceView = new VideoSurfaceView(this);
        mVideoLayout.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // 设置控制播放的播放器
        mPlayer.setSurfaceView(surfaceView);
        // mSize is -1 here, so this stores 0. applyFillMode itself returns early until the video
        // size and layout size are known, and onVideoSizeChanged reapplies it later.
        setFillMode(0);

        // Intent extras seed the first video. A definition is stored in the shared
        // PlayerPreferences only when it is 0 or more.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            mVideoId = data.getInt("video_id");
            mEpisodeId = data.getInt("episode_id", -1);
            mSiteType = data.getString("site_type");
            mStartPosition = data.getInt("cur_position", 0);
            int ds = data.getInt("definition", -1);
            if (ds >= 0) {
                PlayerPreferences.getInstance().setDefinition(ds);
            }
            mElapsedBase = 0;
            mSectionIndex = 0;
        }

        mInfoAnim = AnimationUtils.loadAnimation(this, R.anim.top_in);
        mInfoAnim.setAnimationListener(mAnimListener);

        mInfoOutAnim = AnimationUtils.loadAnimation(this, R.anim.top_out);
        mInfoOutAnim.setAnimationListener(mAnimListener);

        // Disables the keyguard while playing; onDestroy re-enables it.
        disableKeyguard();
        mLoadingText.setText(R.string.loading_video_data);
        mLoadingPage.setVisibility(View.VISIBLE);
        mLoadingBackground.setVisibility(View.VISIBLE);
        mRequestingUrl = false;
        mUIHandler.post(mUpdateTitleRunnable);
        mControlPanel.setVisibility(View.GONE);
        mInfos.setVisibility(View.GONE);
    }

    /**
     * DIALOG_EXIT saves progress, broadcasts a history update and finishes. DIALOG_ERROR always
     * offers exit. It offers retry and "try more" only when the feature flag is on and both info
     * and sites are loaded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_EXIT:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.exit_play);
                builder.setPositiveButton(R.string.dialog_ok, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saveProgress();
                        ChildrenLiveActivity.this.sendBroadcast(new Intent("com.sysato.tv.intent.action.update_history"));
                        finishPlayer();
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_ERROR:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.video_url_error);
                builder.setCancelable(false);
                if (DeviceAppUtils.isFeatureEnabled() && mInfo != null && mSite != null) {
                    if (mSiteIndex >= 0) {
                        builder.setNegativeButton(R.string.try_current, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Resetting the counter gives the replay queued by playSection a
                                // fresh set of MAX_RETRY attempts.
                                mRetryCount = 0;
                                playSection(mSectionIndex, mStartPosition);
                            }
                        });
                    }

                    // Shown only when the video has more than one site; the button just dismisses
                    // the dialog.
                    if (mSite.sites.length > 1) {
                        builder.setNeutralButton(R.string.try_more, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
                builder.setPositiveButton(R.string.try_exit, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishPlayer();
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Teardown order: stop bus delivery, report the watched span, release the script result, then
     * finishPlayer. finishPlayer queues the worker exit, which stops the player and quits the
     * looper. After that the receivers are removed and the keyguard is restored.
     */
    @Override
    protected void onDestroy() {
        if (mBus != null) {
            mBus.unregister(this);
        }
        saveHistory();
        ScriptUtils.release(mResult);
        mResult = null;
        finishPlayer();
        unregisterActionReceiver(mActionReceiver);
        mHelper.unregisterReceiver();
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }
        super.onDestroy();
    }

    /**
     * Only key-down volume presses are consumed. They move the level to the next whole step. For
     * example, from 4.6, up gives delta 5 - 4.6 = 0.4 and ends at 5, while down gives delta 4 -
     * 4.6 = -0.6 and ends at 4. From exactly 4.0, down first computes 0, which is above -0.01, so
     * it becomes -1 and ends at 3.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(e);
        }

        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                float volume = (int) mVolume + 1;
                volume = volume - mVolume;
                adjustVolume(volume);
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                float volume = (int) mVolume;
                volume = volume - mVolume;
                if (volume > -0.01f) {
                    volume = volume - 1f;
                }
                adjustVolume(volume);
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    // 抓取视频信息
    private void loadVideo() {
        showTitleResource(R.string.loading_video_data);
        VideoRelatedLoader.loadRelated(mBus, mVideoId);
        loadVideoInfo();
    }

    /**
     * Advances to the next loop entry with wrap-around; with 3 entries, index 2 becomes 3 and
     * wraps to 0. All per-video state (info, sites, section, site choice, pending request, script
     * result) is cleared before the next video loads. Nothing happens until the loop list has
     * arrived.
     */
    protected void playNextVideo() {
        if (item == null) {
            return;
        }
        // Reports the watched span before stopping, while mInfo still describes the old video.
        saveHistory();
        stopPlayer();
        mVideoIndex++;
        if (item.length == 0) {
            finishPlayer();
            return;
        } else {
            if (mVideoIndex >= item.length) {
                mVideoIndex = 0;
            }
        }
        mInfo = null;
        mSite = null;
        mVideoId = item[mVideoIndex].videoId;
        mEpisodeId = item[mVideoIndex].episodeId;
        mSectionIndex = 0;
        mCurrentSite = 0;
        mSiteIndex = -1;
        mSiteType = null;
        mRequestingUrl = false;
        ScriptUtils.release(mResult);
        mResult = null;
        if (VideoInfoCache.getCachedVideo(mVideoId) == null) {
            CacheTasks.videoInfoTask(mBus, mVideoId);
            showLoadingView();
        } else {
            mMessageHandler.sendEmptyMessage(MSG_LOADED);
        }
    }

    /**
     * Reports the seconds since mStartTime for the current video, e.g. 90500 ms gives 90. It then
     * clears mStartTime so the same span is not reported twice. Without loaded info nothing is
     * uploaded, but the span is still cleared.
     */
    private void saveHistory() {
        long duration = 0;
        if (mStartTime > 0) {
            duration = (System.currentTimeMillis() - mStartTime) / 1000;
        }
        if (mInfo != null) {
            TrackReporter.uploadPlayTrack(TrackReporter.buildPlayJson(this, String.valueOf(mVideoId), mSiteType,
                    false, duration));
        }
        mStartTime = 0;
    }

    /**
     * Loads info only once per video. On a cache miss it queues a fetch and returns; the later
     * broadcast or EventBus event re-queues MSG_LOADED, which comes back here. An id of 0 skips
     * straight to resolveSites.
     */
    private void loadVideoInfo() {
        if (mInfo == null && mVideoId != 0) {
            mInfo = VideoInfoCache.getVideoOrFetch(mBus, mVideoId);
            if (mInfo == null) {
                CacheTasks.videoInfoTask(mBus, mVideoId);
                return;
            } else {
                VideoDao.clearUpdateMark(mVideoId);
                mUIHandler.post(mUpdateTitleRunnable);
            }
        }
        resolveSites();
    }

    // 设置当前视频
    private void resolveSites() {
        // Runs only when info exists and sites are not yet known. When the site list is not cached
        // yet, getSiteAsync returns null and a later MSG_LOADED_SITE re-enters here.
        if (mInfo != null && mSite == null) {
            // Chooses the first episode when none was requested. If the episode array is null, id
            // 0 is used.
            if (mEpisodeId < 0 && mInfo.episodesCount > 0) {
                mEpisodeId = (mInfo.episodes != null) ? mInfo.episodes[0].id : 0;
            }
            mSite = VideoSiteCache.getSiteAsync(mBus, mInfo, mEpisodeId,
                    false);
            if (mSite != null) {
                // Prefers the site whose type matches mSiteType, falling back to index 0.
                int index = findSiteIndex(mSite, mSiteType);
                if (index < 0) {
                    index = 0;
                }
                mSiteType = mSite.sites[index].type;
                mCurrentSite = index;
                // Saves progress before playback starts so history records the chosen site.
                saveProgress();
                selectSite(index, null);
            }
        }
    }

    /**
     * With a null result, this starts script resolution for the site and returns. With a result
     * that has URLs, it installs the URLs, durations, headers and sizes and calls startPlayback.
     * onScriptResult calls back here through MSG_SELECT_SITE, so each site normally passes through
     * twice.
     */
    private void selectSite(int index, ScriptResult result) {
        mStartTime = System.currentTimeMillis();
        // Returns while the state is STATE_PAUSED (or any value other than -1, stopped or
        // playing). Callers that switch sites call stopPlayer first to pass this gate.
        if ((mState != -1)
                && (mState != STATE_STOPPED)
                && (mState != STATE_PLAYING)) {
            return;
        }
        if (mInfo == null || mSite == null) {
            return;
        }
        mSiteIndex = index;
        if (mSite != null && mSite.sites != null && index >= 0) {
            mSiteType = mSite.sites[index].type;
        }
        mUIHandler.post(mUpdateSiteRunnable);

        VideoSite.Site info = mSite.sites[index];

        if (result != null && result.urls != null) {
            mSources = result.urls;
            mSourceDurations = result.durations;
            if (result.headers != null) {
                mSourceHeaders = new HashMap<String, String>();
                int count = result.headers.length;
                // Headers arrive as alternating keys and values, and each value is stored with a
                // leading space. With three entries the loop runs only for i = 0 (0 < 2), so one
                // pair is kept and the trailing key is dropped.
                for (int i = 0; i < count - 1; i += 2) {
                    mSourceHeaders.put(result.headers[i], " " + result.headers[i + 1]);
                }
            } else {
                mSourceHeaders = null;
            }
            if (result.bytes != null) {
                mSizes = result.bytes;
            } else {
                mSizes = null;
            }
            boolean checkFormat = isUrlUsable(result);

            mUIHandler.post(mUpdateSectionRunnable);

            mRetryCount = 0;
            startPlayback(checkFormat);
        } else {
            mRequestingUrl = true;
            Bundle data = new Bundle();
            data.putInt("video_id", mVideoId);
            data.putInt("episode_id", mEpisodeId);
            data.putInt("site_index", mSiteIndex);
            data.putInt("definition", mDefinition);
            showTitleResource(R.string.loading_video_data);
            ScriptUtils.resolveAsync(info.script, mDefinition == 1, mSCALLBACK,
                    data);
            mSources = null;
        }
    }

    /**
     * Acts only while playing or paused. It makes the new section current from offset 0 and shifts
     * mElapsedBase by one section length in the direction of travel. It then shows the connecting
     * text for the current site.
     */
    private void selectSection(int section, boolean changeIndex) {
        if (mState > STATE_STOPPED) {
            mState = STATE_PLAYING;
            int direction = section < mSectionIndex ? -1 : 1;
            mSectionIndex = section;
            mSectionPosition = 0;
            mStartPosition = 0;
            // Moves the elapsed base forward by the current section's length, or back by the
            // earlier section's length. From base 300 with 300-unit sections, going forward gives
            // 600. The new section's own duration is read only after that.
            mElapsedBase = direction < 0 ? mElapsedBase - mSourceDurations[mSectionIndex]
                    : mSectionDuration + mElapsedBase;
            // Read only after the base was moved, because the forward step above uses the length
            // of the section being left.
            mSectionDuration = mSourceDurations[mSectionIndex];
            updateNavigation();
            mUIHandler.post(mUpdateSectionRunnable);
            if (mSite != null) {
                VideoSite.Site site = mSite.sites[mSiteIndex];
                String name = site.name == null ? site.type : site.name;
                String alias = site.site;
                showLoadingText(String.format(getString(R.string.loading_connect), name, alias));
            }
        }
    }

    /**
     * Returns whether the result suits the configured player mode. In modes 0 and 1 with concat
     * enabled, one source or none yields false. Without concat, the answer is true when byte sizes
     * exist or the suffix is non-empty and not "mp4". For example, mode 0 without concat, no sizes
     * and suffix "mp4" yields false. In modes 2 and 3, only a single source whose suffix is "mp4"
     * or empty yields false. Any other mode yields true.
     */
    private boolean isUrlUsable(ScriptResult result) {
        boolean format = true;
        switch (PlayerPreferences.getInstance().getPlayerMode()) {
            case 0:
            case 1:
                boolean hasSize = mSizes != null && mSizes.length > 0;
                boolean supportM3U8 = PlayerPreferences.getInstance().isConcatEnabled();
                String type = result != null ? result.suffix : null;
                if (supportM3U8) {
                    if (mSources == null || mSources.length <= 1) {
                        format = false;
                    }
                } else {
                    format = hasSize || (!"mp4".equals(type) && !TextUtils.isEmpty(type));
                }
                break;
            case 2:
            case 3:
                type = result != null ? result.suffix : null;
                if (mSources == null || mSources.length != 1) {
                    break;
                }
                if ("mp4".equals(type) || TextUtils.isEmpty(type)) {
                    format = false;
                }
                break;
        }
        return format;
    }

    /**
     * Validates the chosen site and sources, falling back to retryOrNextSite when either is
     * missing. It then normalises the section index and start position and hands everything to the
     * player.
     */
    private void startPlayback(boolean resume) {
        mStartTime = System.currentTimeMillis();
        if (mSite == null || mSite.sites == null || mSiteIndex < 0 || mSiteIndex >= mSite.sites.length) {
            retryOrNextSite();
            return;
        }
        VideoSite.Site site = mSite.sites[mSiteIndex];
        String name = site.name == null ? site.type : site.name;
        String alias = site.site;
        showLoadingText(String.format(getString(R.string.loading_connect), name, alias));

        if (mSources == null || mSources.length <= 0) {
            retryOrNextSite();
            return;
        }

        mState = STATE_PLAYING;

        // An out-of-range saved section index restarts from the first section.
        if (mSectionIndex < 0 || mSectionIndex >= mSources.length) {
            mSectionIndex = 0;
        }

        // Skips whole sections that lie before the start position. With durations [300, 300, 200]
        // and start 650: section 0 is skipped (base 300, start 350), then section 1 (base 600,
        // start 50), and the loop stops at the last section. A section of length 0 stops the
        // skipping because its end is unknown.
        while (mSectionIndex < mSources.length - 1
                && mSourceDurations[mSectionIndex] > 0
                && mStartPosition >= mSourceDurations[mSectionIndex]) {
            mElapsedBase += mSourceDurations[mSectionIndex];
            mStartPosition -= mSourceDurations[mSectionIndex];
            ++mSectionIndex;
        }
        mSectionDuration = mSourceDurations[mSectionIndex];

        // In the rebuild branch the sources are not passed to the player here; only the surface is
        // replaced.
        if ((mSurfaceState != -1) && (mSurfaceState != 1)) {
            mSurfaceState = 1;
            mUIHandler.post(mAttachPlayerViewRunnable);
        } else {
            mSurfaceState = 1;
            mPlayer.setDataSource(mSources, mSourceDurations, mSectionIndex, mStartPosition, mSourceHeaders, mSizes);
            updateNavigation();
        }
    }

    /**
     * Drops any queued init or site-selection messages, so only one MSG_INIT is pending.
     */
    private void postInitMessage() {
        mMessageHandler.removeMessages(MSG_INIT);
        mMessageHandler.removeMessages(MSG_SELECT_SITE);
        mMessageHandler.sendEmptyMessage(MSG_INIT);
    }

    /**
     * Cancels pending init and site messages so only the newest script result gets selected.
     */
    private void sendSiteMessage(int site, ScriptResult result) {
        if (mMessageHandler != null) {
            mMessageHandler.removeMessages(MSG_INIT);
            mMessageHandler.removeMessages(MSG_SELECT_SITE);

            Message msg = mMessageHandler.obtainMessage(MSG_SELECT_SITE);
            msg.arg1 = site;
            msg.obj = result;
            mMessageHandler.sendMessage(msg);
        }
    }

    /**
     * Each of these senders removes a pending copy first, so at most one message of its code is
     * queued at a time.
     */
    private void sendRetryMessage() {
        if (mMessageHandler != null) {
            mMessageHandler.removeMessages(MSG_RETRY_OR_NEXT);
            mMessageHandler.sendEmptyMessage(MSG_RETRY_OR_NEXT);
        }
    }

    private void sendFailMessage() {
        if (mMessageHandler != null) {
            mMessageHandler.removeMessages(MSG_FAILED);
            mMessageHandler.sendEmptyMessage(MSG_FAILED);
        }
    }

    private void sendReloadMessage() {
        if (mMessageHandler != null) {
            mMessageHandler.removeMessages(MSG_RETRY_SCRIPT);
            mMessageHandler.sendEmptyMessage(MSG_RETRY_SCRIPT);
        }
    }

    /**
     * Counts the attempt and restarts the current section at the saved offset; retryOrNextSite
     * compares the count with MAX_RETRY.
     */
    private void retryCurrentSection() {
        mStartTime = System.currentTimeMillis();
        mRetryCount++;
        mPlayer.playFrom(mSectionIndex, mStartPosition);
    }

    /**
     * Without sources, or once MAX_RETRY replays are used, it tries the next site cyclically. It
     * shows the error dialog when the next index would wrap back to the first-chosen site. With 3
     * sites and mCurrentSite 0: from site 0 it selects site 1, but from site 2 the next index is 0
     * and the dialog is shown.
     */
    private void retryOrNextSite() {
        saveHistory();
        if (mSources == null || (mRetryCount >= MAX_RETRY)) {
            if (mCurrentSite >= 0 && mSite != null) {
                int index = mSiteIndex + 1;
                // The modulo wraps the last site back to index 0.
                index = index % mSite.sites.length;
                if (index != mCurrentSite) {
                    stopPlayer();
                    selectSite(index, null);
                    return;
                }
            }
            mUIHandler.post(mShowErrorRunnable);
        } else {
            retryCurrentSection();
        }
    }

    /**
     * Dismisses any previous loading view first so only one is shown.
     */
    protected void showLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.dismiss();
        }
        mLoadingView = new LoadingView(this, R.string.loading_data);
        mLoadingView.setLoadingListener(mLoadingListener);
        mLoadingView.show(mAnchor);
    }

    /**
     * Both setters share mShowLoadingTextRunnable; which field it reads depends on mLoadingResId.
     */
    private void showTitleResource(int resId) {
        mLoadingResId = resId;
        mLoadingMessage = null;
        mUIHandler.post(mShowLoadingTextRunnable);
    }

    private void showLoadingText(String text) {
        mLoadingResId = -1;
        mLoadingMessage = text;
        mUIHandler.post(mShowLoadingTextRunnable);
    }

    private Runnable mShowLoadingTextRunnable = new Runnable() {
        @Override
        public void run() {
            // A missing string resource shows an empty title instead of throwing.
            if (mLoadingResId < 0) {
                mLoadingText.setText(mLoadingMessage);
            } else {
                String title = "";
                try {
                    title = ChildrenLiveActivity.this.getString(mLoadingResId);
                } catch (Resources.NotFoundException e) {
                }
                mLoadingText.setText(title);
            }
            mLoadingPage.setVisibility(View.VISIBLE);
            mLoadingBackground.setVisibility(View.VISIBLE);
        }
    };

    private Runnable mHideTitleRunnable = new Runnable() {
        @Override
        public void run() {
            mLoadingPage.setVisibility(View.GONE);
            mLoadingBackground.setVisibility(View.GONE);
        }
    };

    /**
     * Runs when the player reports prepared. It hides the loading page, trusts the player's
     * duration over the script's when it is positive, refreshes navigation and marks the state
     * paused. For example, a script length of 0 and a player length of 5400 sets both the section
     * and array entry to 5400.
     */
    private void resumePlayback() {
        if (mState > STATE_STOPPED) {
            hideTitle();
            int temp = mPlayer.getDuration();
            if (temp > 0) {
                mSectionDuration = temp;
                mSourceDurations[mSectionIndex] = temp;
            }
            updateNavigation();
            mState = STATE_PAUSED;
        }
    }

    private void hideTitle() {
        mLoadingResId = -1;
        mLoadingMessage = null;
        mUIHandler.post(mHideTitleRunnable);
    }

    private void onPlayNextRequested() {
        playNextVideo();
    }

    /**
     * Sets the target section and offset, then queues a single MSG_RETRY. Replaying this way
     * counts toward mRetryCount. Nothing happens once the worker handler is gone.
     */
    private void playSection(int section, int postion) {
        if (mMessageHandler != null) {
            mSectionIndex = section;
            mStartPosition = postion;
            mMessageHandler.removeMessages(MSG_RETRY);
            mMessageHandler.sendEmptyMessage(MSG_RETRY);
        }
    }

    /**
     * Computed on the calling thread and applied to the buttons on the main thread.
     */
    private void updateNavigation() {
        mCanPrevious = hasPrevious();
        mCanNext = hasNext();
        mUIHandler.post(mUpdateNavRunnable);
    }

    /**
     * Inside a multi-section source, "previous" needs a known section length. Otherwise it is
     * allowed only for category 1 or 2 videos past episode id 0.
     */
    private boolean hasPrevious() {
        if (mPlayer.hasPreviousSegment()) {
            if (mSectionDuration > 0) {
                return true;
            }
            return false;
        }
        if (mInfo != null && (mInfo.category == 1 || mInfo.category == 2)
                && mEpisodeId > 0) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors hasPrevious. Across episodes, next exists while the episode id is below
     * episodesCount - 1; with 10 episodes, id 9 has no next.
     */
    private boolean hasNext() {
        if (mPlayer.hasNextSegment()) {
            if (mSectionDuration > 0) {
                return true;
            }
            return false;
        }
        if (mInfo != null && (mInfo.category == 1 || mInfo.category == 2)
                && mEpisodeId < mInfo.episodesCount - 1) {
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive match on site type. It returns -1 when the site list or type is null and 0
     * when nothing matches, so callers end up on the first site either way.
     */
    private static int findSiteIndex(VideoSite site, String type) {
        if (site == null || type == null) {
            return -1;
        }
        for (int i = 0, length = site.sites.length; i < length; i++) {
            if (type.equalsIgnoreCase(site.sites[i].type)) {
                return i;
            }
        }
        return 0;
    }

    private Runnable mUpdateTitleRunnable = new Runnable() {
        @Override
        public void run() {
            mVideoName.setText(getVideoTitle());
        }
    };

    /**
     * Shows a section label only when there is more than one section, passing the 1-based index
     * and the total; index 1 of 5 passes 2 and 5.
     */
    private Runnable mUpdateSectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSources != null && mSources.length > 1) {
                String section = getString(R.string.video_section, mSectionIndex + 1, mSources.length);
                mSectionView.setText(section);
                mSectionView.setVisibility(View.VISIBLE);
            } else {
                mSectionView.setVisibility(View.GONE);
            }
        }
    };

    private Runnable mUpdateSiteRunnable = new Runnable() {
        @Override
        public void run() {
            int index = mSiteIndex;
            // The index is checked against the site array because this runs later on the main
            // thread, after mSiteIndex may have changed.
            if (mSite != null && index >= 0 && index < mSite.sites.length) {
                VideoSite.Site site = mSite.sites[index];
                ImageLoader.load(site.logo, mSiteIcon, R.drawable.video_sources_default);
                mVideoSite.setVisibility(View.VISIBLE);
                mVideoSite.setText("");
                mVideoSite.setText(getString(R.string.video_source, site.site));
            } else {
                mSiteIcon.setImageResource(R.drawable.video_sources_default);
                mVideoSite.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Empty string before info loads. With episode data it is the title plus the matching episode
     * title. With an episode count but no array it uses the resource format with episode id + 1.
     * Otherwise it is the plain title.
     */
    private String getVideoTitle() {
        String ret = null;
        if (mInfo == null) {
            ret = "";
            return ret;
        }
        if (mInfo.episodesCount > 0) {
            VideoInfo.Episode[] episodes = mInfo.episodes;
            if (episodes != null) {
                int index = DeviceAppUtils.findEpisodeIndex(mInfo, mEpisodeId);
                if (index >= 0) {
                    String episode = episodes[index].title;
                    ret = String.format("%s %s", mInfo.title, episode);
                }
            } else {
                ret = getString(R.string.video_title_episode, mInfo.title, mEpisodeId + 1);
                return ret;
            }

        }
        if (ret == null) {
            ret = mInfo.title;
        }
        return ret;
    }

    /**
     * Makes the info bar's visibility follow the in and out animations once each ends.
     */
    private Animation.AnimationListener mAnimListener =
            new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (animation == mInfoAnim) {
                        mInfos.setVisibility(View.VISIBLE);
                    } else if (animation == mInfoOutAnim) {
                        mInfos.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            };

    /**
     * A VideoInfo event for the current id re-enters the loading chain. Delivery is on the main
     * thread, and the work goes to the worker thread through MSG_LOADED.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoRecommends(VideoInfo info) {
        int id = info.id;
        if (mVideoId == id) {
            if (mMessageHandler != null) {
                mMessageHandler.sendEmptyMessage(MSG_LOADED);
            }
        }
    }

    /**
     * Site events are not filtered by id; resolveSites ignores them once sites are already set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoSiteRecommends(VideoSite site) {
        if (mMessageHandler != null) {
            mMessageHandler.sendEmptyMessage(MSG_LOADED_SITE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError err) {
        // Only these two error codes move to the next loop entry; other codes are ignored.
        switch (err.code) {
            case 1011:
                sendFailMessage();
                break;
            case 1012:
                sendFailMessage();
                break;
        }
    }

    /**
     * Clears the shared player listener and finishes the activity, then asks the worker thread to
     * stop the player and quit. It can run more than once, e.g. from the exit dialog and again
     * from onDestroy.
     */
    private void finishPlayer() {
        PlayerBaseActivity.setPlayerListener((TVPlayerService.PlayerListener) null);
        finish();
        if (mMessageHandler != null) {
            mMessageHandler.sendEmptyMessage(MSG_EXIT_PLAYER);
        }
    }

    /**
     * Runs on the worker thread, so myLooper is that thread's looper. Nulling the handler
     * afterwards makes later senders skip their messages.
     */
    private void stopHandlerThread() {
        stopPlayer();
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
        mMessageHandler = null;
    }

    /**
     * Stops only from the playing or paused states, so repeated calls are harmless.
     */
    private void stopPlayer() {
        if (mState > STATE_STOPPED) {
            mState = STATE_STOPPED;
            mPlayer.stop();
        }
    }

    /**
     * Stores the absolute position as base plus offset; a base of 600 and an offset of 50 store
     * 650, with the section index and offset kept too.
     */
    private void saveProgress() {
        if (mInfo != null) {
            String title = getVideoTitle();
            String siteName = mInfo != null ? mInfo.image : "";
            VideoDao.saveWatchHistory(mVideoId, mEpisodeId, mSiteType,
                    siteName, title, mElapsedBase + mStartPosition,
                    mSectionIndex, mStartPosition);
        }
    }

    /**
     * Created lazily. A failure to get the keyguard service leaves the lock null, and callers then
     * skip keyguard handling.
     */
    private KeyguardManager.KeyguardLock getKeyguardLock() {
        if (mKeyguardLock == null) {
            try {
                KeyguardManager manager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                mKeyguardLock = manager.newKeyguardLock("SCService");
            } catch (Exception e) {
                mKeyguardLock = null;
            }
        }
        return mKeyguardLock;
    }

    private void disableKeyguard() {
        KeyguardManager.KeyguardLock lock = getKeyguardLock();
        if (lock != null) {
            lock.disableKeyguard();
        }
    }

    /**
     * Reads the system level only the first time, then tracks it in mVolume and clamps it to
     * 0..max before writing the truncated value. Each press refills the countdown to 3 and
     * restarts the one-second ticks, so the indicator hides about three seconds after the last
     * press.
     */
    private void adjustVolume(float delta) {
        if (mVolumeView.getVisibility() != View.VISIBLE) {
            mVolumeView.setVisibility(View.VISIBLE);
        }

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        mVolume += delta;
        if (mVolume > mMaxVolume) {
            mVolume = mMaxVolume;
        } else if (mVolume < 0) {
            mVolume = 0;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVolume, 0);
        Preferences.setLastVolume(this, mVolume);

        mVolumeInd.setValue(mVolume / (float) (mMaxVolume));
        mHideCountdown = 3;
        mUIHandler.removeCallbacks(mHideVolumeRunnable);
        mUIHandler.postDelayed(mHideVolumeRunnable, 1000);
    }

    /**
     * Removes itself before deciding, so only one tick chain is ever queued.
     */
    private Runnable mHideVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            mUIHandler.removeCallbacks(mHideVolumeRunnable);
            mHideCountdown--;
            if (mHideCountdown <= 0) {
                mVolumeView.setVisibility(View.GONE);
            } else {
                mUIHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Unlike adjustVolume, this takes the level from the caller instead of the stream, clamping it
     * to 0..max.
     */
    private void setVolume(float v) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        mVolume = v;
        if (mVolume > mMaxVolume) {
            mVolume = mMaxVolume;
        } else if (mVolume < 0) {
            mVolume = 0;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVolume, 0);
        Preferences.setLastVolume(this, mVolume);
        mVolumeInd.setValue(mVolume / mMaxVolume);
    }

    /**
     * Clamps to 0.01..1, so a saved 0 becomes 0.01 rather than a black screen, and saves the
     * clamped value.
     */
    private void setScreenBrightness(float b) {
        if (mLayoutParams == null) {
            mLayoutParams = getWindow().getAttributes();
        }

        mBrightness = b;
        if (mBrightness >= 1) {
            mBrightness = 1;
        } else if (mBrightness <= 0.01f) {
            mBrightness = 0.01f;
        }
        mLayoutParams.screenBrightness = mBrightness;
        getWindow().setAttributes(mLayoutParams);
        Preferences.setLastBrightness(this, mBrightness);
        mBrightnessInd.setValue(mBrightness);
    }

    /**
     * Ignores a repeated value and anything outside 0..3.
     */
    private void setFillMode(int size) {
        if (size == mSize) {
            return;
        }
        if (size < 0 || size > 3) {
            return;
        }
        mSize = size;
        applyFillMode(size);
    }

    /**
     * Mode 1 stretches the video to the layout and mode 2 uses the video's own pixel size. Any
     * other mode fits the video inside the layout while keeping its aspect ratio. For a 1920x1080
     * layout and a 640x480 video, 1920*480 = 921600 is greater than 640*1080 = 691200, so the
     * width becomes 640*1080/480 = 1440 and the height 1080. Nothing happens until both the video
     * and layout sizes are known.
     */
    private void applyFillMode(int size) {
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }

        int layoutWidth = mMainLayout.getWidth();
        int layoutHeight = mMainLayout.getHeight();
        if (layoutWidth <= 0 || layoutHeight <= 0) {
            return;
        }

        int videoWidth = mVideoWidth;
        int videoHeight = mVideoHeight;
        switch (size) {
            case 1:
                setSurfaceSize(layoutWidth, layoutHeight);
                break;
            case 2:
                setSurfaceSize(videoWidth, videoHeight);
                break;
            default:
                if (layoutWidth * videoHeight > videoWidth * layoutHeight) {
                    videoWidth = videoWidth * layoutHeight / videoHeight;
                    videoHeight = layoutHeight;
                } else {
                    videoHeight = videoHeight * layoutWidth / videoWidth;
                    videoWidth = layoutWidth;
                }
                setSurfaceSize(videoWidth, videoHeight);
                break;
        }
    }

    /**
     * Sizes the video container, centered inside its parent.
     */
    private void setSurfaceSize(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        mVideoLayout.setLayoutParams(params);

    }

    private LoadingView.LoadingListener mLoadingListener = new LoadingView.LoadingListener() {

        @Override
        public void onDismissed() {
            mLoadingView = null;
        }

        // Sets mVideoId to -1 so later broadcasts and events for the old id no longer match.
        @Override
        public void onCancel() {
            mVideoId = -1;
        }
    };
}
