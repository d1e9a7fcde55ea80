/*
 * Plays a sequence of short news videos, grouped by tag, full screen with remote-key navigation.
 * onCreate requests the tag list, then the first tag's video list; each chosen item becomes a
 * VideoInfo whose site script is resolved asynchronously, and the resulting URLs are fed to
 * VideoPlayerController. Work is split between the main thread (uiHandler, EventBus MAIN
 * subscribers, dialogs) and a private looper thread whose PlayerHandler runs site loading,
 * playback start, error and release steps. Playback completion or a URL-error dialog moves to the
 * next item via playNextVideo, which rolls over to the next tag when the current list is
 * exhausted.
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.tv.models.api.ApiShortVideosResultDataItem;
import com.sysato.tv.models.api.ApiShortVideosTagsResultDataItem;
import com.sysato.tv.models.api.ListControlViewResult;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.helper.stats.report.TrackReporter;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.services.TVPlayerService;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.BatteryTimeMonitor;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.VideoInfoCache;
import com.sysato.tv.util.VideoSiteCache;
import com.sysato.tv.view.PlayerFanView;
import com.sysato.tv.view.VideoPlayControlView;
import com.sysato.tvbox.R;
import com.bravovio.player.PlayerPreferences;
import com.bravovio.player.VideoPlayerController;
import com.bravovio.player.view.VideoSurfaceView;
import com.bravovio.script.ResultCallback;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.web.RequestError;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the retry listener for VideoPlayControlView and as the callback target of
 * VideoPlayerController, so player events arrive here and are mostly forwarded to playerHandler or
 * uiHandler.
 */
public class ShortNewsPlayActivity extends Activity implements VideoPlayControlView.ErrorRetryListener, VideoPlayerController.ControllerCallback {
    public static final String TAG = ShortNewsPlayActivity.class.getSimpleName();

    /**
     * Ids passed to showDialog and built in onCreateDialog; the URL error and no-data dialogs
     * cannot be cancelled, so their button is the only way out.
     */
    private static final int DIALOG_EXIT = 0;
    private static final int DIALOG_NO_DATA = 2;
    private static final int DIALOG_URL_ERROR = 4;

    private BatteryTimeMonitor activityHelper;
    private VideoPlayerController player;
    private int videoId;
    private EventBus eventBus;
    private int maxVolume;
    private float currentVolume;
    private String siteName;
    private PlayerHandler playerHandler;
    private VideoSite videoSite;
    private VideoInfo currentVideo;
    private WindowManager.LayoutParams windowParams;
    /**
     * Stream URLs from the last ScriptResult; loadSite sets them to null while a script is still
     * being resolved, and checkPlaybackSupported reads them to pick the player type.
     */
    private String[] playUrls;
    private KeyguardManager.KeyguardLock keyguardLock;
    private AudioManager audioManager;
    private int videoWidth;
    private int videoHeight;
    private View loadingPage;
    private View loadingBackground;
    private TextView loadingTextView;
    private FrameLayout mainLayout;
    private int loadingTextRes;
    private String loadingText;
    private LoadingView popupHelper;
    private FrameLayout surfaceContainer;
    /**
     * Filled from ScriptResult.durations and ScriptResult.bytes in loadSite and handed to
     * setDataSource together with playUrls.
     */
    private int[] playUrlTypes;
    private int[] playSizes;
    private VideoSite.Site currentSite;
    /**
     * Request headers built from the script's flat name/value array; null when the result carries
     * none.
     */
    private HashMap<String, String> playHeaders;
    /**
     * Seconds left before the volume overlay hides; adjustVolume resets it to 3 and
     * hideVolumeRunnable counts it down once per second.
     */
    private int hideCountdown;
    private VideoPlayControlView controlView;
    private PlayerFanView volumeIndicator;
    private PlayerFanView brightnessIndicator;
    protected View controlPanel;
    private View volumeView;
    private String newsTag;
    private String newsType = ""; //视频类型
    private ApiShortVideosTagsResultDataItem.ShortVideosTag[] tags;
    /**
     * Starts at -1 so the first setScaleMode(0) in onCreate differs from it and is applied.
     */
    private int scaleMode = -1;
    /**
     * Chosen from the first video that has episodes; because prepareVideo only assigns it while
     * negative, the value is kept for later videos.
     */
    private int episodeId = -1;
    /**
     * playNextVideo advances this and resets it to 0 when moving on to another tag.
     */
    private int videoIndex = 0; //一条数据位置
    /**
     * Used as the tag position string passed to controlView.setData and advanced by playNextVideo
     * when a list runs out.
     */
    private int tagIndex = 0; //第一条数据对应的tag位置
    /**
     * Cleared when the tag request returns no tags; then an empty or exhausted video list ends in
     * the no-data dialog instead of loading another tag.
     */
    boolean hasTagList = true; //tag列表
    private ArrayList<ListControlViewResult> videoList;
    /**
     * The get_video_info action stores the id and queues loading of its info; get_site_finish
     * queues site loading on success, or reports an error and shows the URL error dialog on
     * failure.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sysato.tv.intent.action.get_video_info".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    videoId = extras.getInt("video_id", -1);
                    if (playerHandler != null) {
                        playerHandler.sendEmptyMessage(PlayerHandler.MSG_LOAD_VIDEO_INFO);
                    }
                }
            } else if ("com.sysato.tv.intent.action.get_site_finish".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    extras.getInt("video_id", -1);
                    extras.getInt("episode_id", -1);
                    // Success is read with a default of false, so a missing flag is treated as
                    // failure.
                    if (extras.getBoolean("success", false)) {
                        if (playerHandler != null) {
                            playerHandler.sendEmptyMessage(PlayerHandler.MSG_LOAD_SITE_INFO);
                        }
                    } else {
                        reportPlayError(-1);
                        showDialog(DIALOG_URL_ERROR);
                    }
                }
            }
        }
    };
    /**
     * currentScriptResult is the one passed to ScriptUtils.release when replaced or on destroy,
     * and the one getSegmentName reads segment URLs from.
     */
    private ScriptResult scriptResult;
    private ScriptResult currentScriptResult;
    /**
     * Bound to the main looper so that view changes requested from the player thread or callbacks
     * run on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private Runnable showErrorRunnable = new Runnable() {
        @Override
        public void run() {
            showDialog(DIALOG_URL_ERROR);
        }
    };
    private Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            showControls();
        }
    };
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    private Runnable applyScaleRunnable = new Runnable() {
        @Override
        public void run() {
            applyScaleMode(scaleMode);
        }
    };
    /**
     * Set by startPlayback; reportWatchTime measures from it and reports 0 seconds while it is
     * still 0.
     */
    private long lastLoadTime = 0;
    private boolean loadingFlag = false;
    /**
     * Handles a tag's video list: a non-empty list replaces videoList and plays the item at
     * videoIndex; an empty one asks the control view for the next tag when tags exist; a response
     * without a list marks the right-hand list as failed.
     */
    private WebCallback videoListCallback = new WebCallback() {
        @Override
        public void onResponse(WebResponse response) {
            if (response != null && response.data instanceof ArrayList) {
                ArrayList<ApiShortVideosResultDataItem.ShortVideoItemData> videos = (ArrayList<ApiShortVideosResultDataItem.ShortVideoItemData>) response.data;
                if (videos.size() != 0) {
                    videoList = toResultList(videos);
                    controlView.setData(String.valueOf(tagIndex), videoList, response.hasMore);
                    currentVideo = toVideoInfo(videoList.get(videoIndex));
                    prepareVideo();
                } else {
                    if (hasTagList) {
                        // onLoaded takes the next tag's list and position from the bundle and
                        // starts again at its first item; an empty or missing list, like onEmpty,
                        // ends in the no-data dialog.
                        controlView.loadNextTag(new VideoPlayControlView.TagExtras() {
                            @Override
                            public void onEmpty() {
                                showDialog(DIALOG_NO_DATA);
                            }

                            @Override
                            public void onLoaded(Bundle bundle) {
                                ArrayList<ListControlViewResult> arrayList = bundle.getParcelableArrayList("next_tag_video_list");
                                tagIndex = bundle.getInt("left_tag_pos", 0);
                                if (arrayList == null || arrayList.size() == 0) {
                                    showDialog(DIALOG_NO_DATA);
                                } else {
                                    videoList = arrayList;
                                    videoIndex = 0;
                                    currentVideo = toVideoInfo(videoList.get(videoIndex));
                                    prepareVideo();
                                }
                            }
                        });
                    } else {
                        showDialog(DIALOG_NO_DATA);
                    }
                }
            } else {
                controlView.setRightAdaptorState(false);
            }
        }
    };
    /**
     * Kept as the MSG_RESET_PLAYER step; it only stops the current playback.
     */
    protected void resetPlayer() {
        stopPlayer();
    }
    /**
     * Posting rather than calling lets the player thread and callbacks toggle the controls safely;
     * both runnables cancel pending show/hide posts first.
     */
    public void requestShowControls() {
        uiHandler.post(showControlsRunnable);
    }

    public void requestHideControls() {
        uiHandler.post(hideControlsRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The order matters: the EventBus and player thread are set up before any request can answer,
     * the player and views exist before volume, brightness and scale are applied, and the tag
     * request is sent last, once all the callbacks that use controlView are ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A private EventBus instance, not the shared default one, so only events posted to this
        // bus (passed to the site and info caches) reach the subscribers here.
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        eventBus.register(this);
        // playerHandler is created inside this thread, so it stays null for a short time; every
        // send to it is guarded by a null check and is skipped until then.
        new PlayerThread().start();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager
                .LayoutParams.FLAG_KEEP_SCREEN_ON);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sysato.tv.intent.action.get_video_info");
        filter.addAction("com.sysato.tv.intent.action.get_site_finish");
        filter.addAction("com.sysato.tv.intent.action.download_update");
        // Must be matched by unregisterReceiver in onDestroy.
        registerReceiver(resultReceiver, filter);

        activityHelper = new BatteryTimeMonitor(this);
        setContentView(R.layout.activity_player);
        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        loadingPage = findViewById(R.id.loading_page);
        loadingBackground = findViewById(R.id.loading_bg);
        loadingTextView = (TextView) findViewById(R.id.loading);
        controlPanel = findViewById(R.id.control_panel);
        //起始时间
        TextView end = (TextView) findViewById(R.id.current_time);
        end.setText(DeviceAppUtils.formatDuration(0L));
        //总时间
        TextView duration = (TextView) findViewById(R.id.duration);
        duration.setText(DeviceAppUtils.formatDuration(0L));
        //进度条
        SeekBar seekBar = (SeekBar) findViewById(R.id.seek);
        seekBar.setMax(0);
        seekBar.setProgress(0);
        volumeView = findViewById(R.id.volume);
        volumeIndicator = (PlayerFanView) findViewById(R.id.volume_ind);
        brightnessIndicator = (PlayerFanView) findViewById(R.id.brightness_ind);
        brightnessIndicator.setReverse(true);
        // Restores the saved volume and brightness; setVolumeLevel also creates audioManager, so
        // adjustVolume later starts from this saved value and not from the system volume.
        setVolumeLevel(Preferences.getLastVolume(this));
        setBrightness(Preferences.getLastBrightness(this));
        View infoView = findViewById(R.id.infos);
        surfaceContainer = (FrameLayout) findViewById(R.id.surface_container);
        VideoSurfaceView surfaceView = new VideoSurfaceView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceContainer.addView(surfaceView, params);
        // The surface is added to surfaceContainer, and applyScaleMode later resizes that
        // container to the chosen scale mode.
        player = new VideoPlayerController(this, surfaceView);
        player.setCallback(this);
        setScaleMode(0);
        controlView = (VideoPlayControlView) findViewById(R.id.short_news_control_view);
        // Lets the video show over a locked screen; onDestroy re-enables the keyguard.
        disableKeyguard();
        String loading = getResources().getString(R.string.loading_video_data);
        loadingTextView.setText(loading);
        loadingPage.setVisibility(View.VISIBLE);
        loadingBackground.setVisibility(View.VISIBLE);
        controlPanel.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);
        // Any tap on the root layout brings up the control view and restarts its 5 second
        // auto-hide.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestShowControls();
            }
        });
        Intent intent = getIntent();
        newsTag = intent.getStringExtra("news_tag");
        newsType = intent.getStringExtra("news_type");  //设置type
        controlView.setVisibility(View.VISIBLE);
        uiHandler.post(showControlsRunnable);
        controlView.setNewsProvider(newsType);
        // Starts the data chain: tagListCallback, then videoListCallback, then prepareVideo.
        TvApi.loadShortVideoTags(tagListCallback, newsType); //获取视频tag
    }
    /**
     * Stores the tags, moves tagIndex to the tag given in the intent, and then requests that tag's
     * videos whether or not any tags came back.
     */
    private WebCallback tagListCallback = new WebCallback() {
        @Override
        public void onResponse(WebResponse response) {
            if (response != null && response.data instanceof ApiShortVideosTagsResultDataItem) {
                ApiShortVideosTagsResultDataItem item = (ApiShortVideosTagsResultDataItem) response.data;
                tags = item.tags;
                controlView.setTags(tags);
                // No tags means playNextVideo and videoListCallback will not try another tag.
                if (tags == null || tags.length == 0) {
                    hasTagList = false;
                } else {
                    tagIndex = findTagIndex(newsTag);
                }
                TvApi.loadShortVideos(newsType, "top_played", newsTag, true, videoListCallback);
            } else {
                controlView.setLeftAdaptorState(false);
            }
        }
    };
    /**
     * Returns the position of the tag whose id equals the given one; an unknown id or a missing
     * tag array gives 0, the first tag.
     */
    private int findTagIndex(String tag) {
        if (tags != null) {
            for (int i = 0; i < tags.length; i++) {
                if (tags[i].id.equals(tag)) {
                    return i;
                }
            }
        }
        return 0;
    }
    /**
     * Unregisters the bus, finishes and queues the player release, frees the script result,
     * restores the keyguard, drops the broadcast receiver and finally reports watch time from
     * lastLoadTime and currentVideo.
     */
    @Override
    protected void onDestroy() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        exitPlayer();
        activityHelper.unregisterReceiver();
        ScriptUtils.release(currentScriptResult);
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        super.onDestroy();
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }
        reportWatchTime();

    }
    /**
     * Builds the exit, URL error and no-data dialogs; the URL error button plays the next video
     * and the other positive buttons leave the player.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_EXIT:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.exit_play);
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitPlayer();
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_URL_ERROR:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.video_url_error);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.url_error_play_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        playNextVideo();
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_NO_DATA://没有数据
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.news_no_data);
                builder.setCancelable(false); //不响应返回按钮
                builder.setPositiveButton(R.string.news_no_data_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitPlayer();
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * Only key-down events are consumed; key-up and unhandled keys go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Back first closes the controls if they are shown and only exits when they are
                // already hidden.
                case KeyEvent.KEYCODE_BACK:
                    if (controlView.isShown()) {
                        requestHideControls();
                    } else {
                        exitPlayer();
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Rounds up to the next whole step: from 4.3 the delta is 0.7 giving 5.0, from
                    // 5.0 it is 1.0 giving 6.0, and adjustVolume clamps at the maximum.
                    adjustVolume((float) (((int) currentVolume) + 1) - currentVolume);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // Rounds down to the whole step below, or one full step when already whole:
                    // 4.3 gives -0.3 to 4.0, and 5.0 gives 0, which is above -0.01, so -1.0 to
                    // 4.0.
                    float delta = (float) ((int) currentVolume) - currentVolume;
                    if (delta > -0.01f)
                        delta -= 1.0f;
                    adjustVolume(delta);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Arrow keys move focus inside the control view only while it is visible;
                    // pressing them when hidden just shows it.
                    if (controlView.isShown()) {
                        controlView.KeyTop();
                    }
                    requestShowControls();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (controlView.isShown()) {
                        controlView.KeyBottom();
                    }
                    requestShowControls();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (controlView.isShown()) {
                        controlView.KeyRight();
                    }
                    requestShowControls();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (controlView.isShown()) {
                        controlView.KeyLeft();
                    }
                    requestShowControls();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Enter or centre clicks the control view's current item, which can reach
                    // VideoItemListener.onItemClicked.
                    if (controlView.isShown()) {
                        View view = controlView.getCurrentView();
                        if (view != null) {
                            view.performClick();
                        }
                    }
                    requestShowControls();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs on the main thread and reacts only to info for the id stored from the get_video_info
     * broadcast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoRecommends(VideoInfo info) {
        if (videoId == info.id) {
            if (playerHandler != null) {
                playerHandler.sendEmptyMessage(PlayerHandler.MSG_LOAD_VIDEO_INFO);
            }
        }
    }

    /**
     * A VideoSite posted to eventBus queues MSG_LOAD_SITE_INFO, which calls prepareVideo again on
     * the player thread now that the site can be looked up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoSiteRecommends(VideoSite videoSite) {
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(PlayerHandler.MSG_LOAD_SITE_INFO);
        }
    }

    /**
     * Code 1011 goes through the player thread to the URL error dialog; 1012 also reports a play
     * error; other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        switch (error.code) {
            case 1011: {
                if (playerHandler != null) {
                    playerHandler.sendEmptyMessage(PlayerHandler.MSG_PLAY_ERROR);
                }
            }
            break;
            case 1012: {
                //error url
                reportPlayError(-1);
                showDialog(DIALOG_URL_ERROR);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Gives PlayerHandler a looper of its own; releasePlayer quits it.
     */
    private class PlayerThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            playerHandler = new PlayerHandler();
            Looper.loop();
        }
    }

    /**
     * Runs on PlayerThread; each message maps to one step, and steps that touch views post back to
     * uiHandler.
     */
    private class PlayerHandler extends Handler {
        private static final int MSG_LOAD_VIDEO_INFO = 34;
        private static final int MSG_LOAD_SITE_INFO = 2;
        private static final int MSG_STOP_PLAYER = 36;
        private static final int MSG_START_PLAY = 9;
        private static final int MSG_RELEASE_PLAYER = 48;
        private static final int MSG_PLAY_ERROR = 24;
        private static final int MSG_RESET_PLAYER = 20;
        private static final int MSG_PLAY_NEXT_VIDEO = 23;
        private static final int MSG_LOAD_PLAY_SCRIPT = 32;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_VIDEO_INFO:
                    loadVideoInfo();
                    break;
                case MSG_LOAD_SITE_INFO:
                    prepareVideo();
                    break;
                case MSG_STOP_PLAYER:
                    stopPlayer();
                    break;
                case MSG_START_PLAY:
                    loadSite(msg.arg1, (ScriptResult) msg.obj);
                    break;
                case MSG_RELEASE_PLAYER:
                    releasePlayer();
                    break;
                case MSG_PLAY_ERROR:
                    showErrorDialog();
                    break;
                case MSG_RESET_PLAYER:
                    resetPlayer();
                    break;
                case MSG_PLAY_NEXT_VIDEO:
                    // playNextVideo changes views and shows dialogs, so it is moved to the main
                    // thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            playNextVideo();
                        }
                    });
                    break;
                case MSG_LOAD_PLAY_SCRIPT:
                    loadPlayScript();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With a resolved result it copies URLs, headers and sizes into fields and starts playback;
     * with no result it starts script resolution for the given site, whose answer returns through
     * scriptCallback and MSG_START_PLAY to this method.
     */
    private void loadSite(int index, ScriptResult result) {
        player.stop();
        if (result != null && result.urls != null) {
            playUrls = result.urls;
            playUrlTypes = result.durations;
            if (result.headers != null) {
                // Each value is stored with a leading space; an odd trailing entry without a value
                // is skipped by the loop bound.
                playHeaders = new HashMap<String, String>();
                // headers come as name/value pairs
                for (int i = 0, n = result.headers.length - 1; i < n; i += 2)
                    playHeaders.put(result.headers[i], " " + result.headers[i + 1]);
            } else {
                playHeaders = null;
            }
            if (result.bytes != null) {
                playSizes = result.bytes;
            } else {
                playSizes = null;
            }
            // Must follow the field updates above, because the check reads playUrls and playSizes.
            boolean canPlayUseNativePlayer = checkPlaybackSupported(result);
            startPlayback(canPlayUseNativePlayer);
        } else {
            VideoSite.Site site = videoSite.sites[index];
            Bundle extras = new Bundle();
            extras.putInt("video_id", currentVideo.id);
            extras.putInt("episode_id", episodeId);
            extras.putInt("site_index", index);
            extras.putInt("definition", PlayerPreferences.getInstance().getDefinition());
            showLoadingResource(R.string.loading_video_data);
            // The definition flag passed is true only when the definition preference is 1.
            ScriptUtils.resolveAsync(site.script, PlayerPreferences.getInstance().getDefinition() == 1, scriptCallback, extras);
            playUrls = null;
        }
    }

    /**
     * The native-player flag selects player type 1, otherwise 0; the loading text is formatted
     * with two empty arguments.
     */
    private void startPlayback(boolean useNativePlayer) {
        /*播放视频计时器*/
        lastLoadTime = System.currentTimeMillis();
        String text = String.format(getString(R.string.loading_connect), "", "");
        showLoadingText(text);
        int playerType = useNativePlayer ? 1 : 0;
        player.setDataSource(playerType, playUrls, playUrlTypes, 0, playHeaders, playSizes, 0);
        player.start();
    }

    /**
     * Resolves the first site's script using fixed extras, which are the values
     * scriptCallback.shouldHandle looks for; if the site is not cached yet it returns and waits
     * for a later call.
     */
    private void loadPlayScript() {
        if (currentVideo != null) {
            VideoSite videoSite = VideoSiteCache.getSiteAsync(eventBus, currentVideo, 0, false);
            if (videoSite != null) {
                currentSite = videoSite.sites[0];
            } else {
                return;
            }
            Bundle extras = new Bundle();
            extras.putInt("video_id", 1000000163);
            extras.putInt("episode_id", -1);
            extras.putInt("site_index", -1);
            extras.putInt("definition", 1);
            ScriptUtils.resolveAsync(currentSite.script, true, scriptCallback, extras);
        }
    }

    /**
     * When the site data is cached it picks the site named siteName, falling back to index 0,
     * remembers its name and resolves it through loadSite; otherwise nothing happens until a
     * VideoSite event re-runs this method.
     */
    private void prepareVideo() {
        if (currentVideo != null) {
            // Uses the first episode's id, or 0 when the count is positive but the array is
            // missing.
            if (episodeId < 0) {
                if (currentVideo.episodesCount > 0) {
                    episodeId = currentVideo.episodes != null ? currentVideo.episodes[0].id : 0;
                }
            }
            videoSite = VideoSiteCache.getSiteAsync(eventBus, currentVideo, episodeId, false);
            if (videoSite != null) {
                int index = findSiteIndex(videoSite, siteName);
                if (index < 0)
                    index = 0;
                siteName = videoSite.sites[index].name;
                loadSite(index, null);
            }
        }
    }

    /**
     * Fetches info for videoId from the cache, or starts a fetch whose completion arrives as a
     * VideoInfo event; an already set currentVideo goes straight to script loading.
     */
    private void loadVideoInfo() {
        if (currentVideo == null) {
            currentVideo = VideoInfoCache.getCachedVideo(videoId);
            if (currentVideo == null) {
                CacheTasks.videoInfoTask(eventBus, videoId);
            } else {
                VideoDao.clearUpdateMark(videoId);
                loadPlayScript();
            }
        } else {
            loadPlayScript();
        }
    }

    /**
     * Elapsed seconds since the last playback start, e.g. 90500 ms gives 90; the id is 0 when no
     * video was chosen.
     */
    private void reportWatchTime() {
        long time = 0;
        if (lastLoadTime > 0) {
            time = (System.currentTimeMillis() - lastLoadTime) / 1000L;
        }
        TrackReporter.uploadTrackData(TrackReporter.buildWatchTimeJson(this, newsType, String.valueOf(currentVideo != null ? currentVideo.id : 0), time).toJSONString());
    }

    /**
     * finish is called before the release message, so the activity closes while the player thread
     * stops and quits on its own.
     */
    private void exitPlayer() {
        BaseVideoActivity.setPlayerListener((TVPlayerService.PlayerListener) null);
        finish();
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(PlayerHandler.MSG_RELEASE_PLAYER);
        }
    }

    /**
     * Created lazily once; if the keyguard service call throws, null is returned and
     * disableKeyguard does nothing.
     */
    private KeyguardManager.KeyguardLock getKeyguardLock() {
        if (keyguardLock == null) {
            try {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                keyguardLock = km.newKeyguardLock("SCService");
            } catch (Exception e) {
                keyguardLock = null;
            }
        }
        return keyguardLock;
    }

    private void disableKeyguard() {
        KeyguardManager.KeyguardLock lock = getKeyguardLock();
        if (lock != null)
            lock.disableKeyguard();
    }

    /**
     * Runs on the player thread, so myLooper is that thread's looper; nulling playerHandler makes
     * later sends no-ops.
     */
    private void releasePlayer() {
        stopPlayer();
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
        playerHandler = null;
    }

    private void stopPlayer() {
        player.stop();
    }

    /**
     * Advances videoIndex; past the end of the list it moves to the next tag and reloads through
     * videoListCallback, or shows the no-data dialog when there is no further tag or no tag list.
     */
    private void playNextVideo() {
        stopPlayer();
        videoIndex = videoIndex + 1;
        // With 3 items and videoIndex now 3, 3 > 2, so the next tag is requested and its list is
        // played from index 0.
        if (videoIndex > videoList.size() - 1 && hasTagList) {
            //下一个关键词数据请求
            videoIndex = 0;
            tagIndex = tagIndex + 1;
            if(tags != null) {
                if (tagIndex > tags.length - 1) {
                    showDialog(DIALOG_NO_DATA);
                } else {
                    String newsTag = tags[tagIndex].id;
                    Log.e(TAG, "doCompleted: tagId:" + newsTag + ";;" + tags[tagIndex].name);
                    TvApi.loadShortVideos(newsType, "top_played", newsTag, true, videoListCallback);
                }
            }
        } else if (videoIndex > videoList.size() - 1) {
            // Without tags, the end of the list ends playback with the no-data dialog.
            showDialog(DIALOG_NO_DATA);
        } else {
            currentVideo = toVideoInfo(videoList.get(videoIndex));
            prepareVideo();
            // Moves the control view's highlight to the item now playing.
            controlView.setmRightCurrentPosition(videoList.get(videoIndex).getId());
        }
    }

    private void showErrorDialog() {
        uiHandler.post(showErrorRunnable);
    }

    /**
     * Builds a minimal VideoInfo with fixed category 5; null input gives null, which prepareVideo
     * then ignores.
     */
    private VideoInfo toVideoInfo(ListControlViewResult resolveInfo) {
        if (resolveInfo == null)
            return null;
        VideoInfo info = new VideoInfo();
        // Ids produced by toResultList are decimal strings of numeric ids, so they parse back
        // here.
        info.id = Integer.parseInt(resolveInfo.getId());
        info.title = resolveInfo.getTitle();
        info.image = resolveInfo.getImageUrl();
        info.category = 5;
        return info;
    }

    /**
     * Converts each API item into a list entry, turning id and play count into strings; a null
     * list gives null.
     */
    private ArrayList<ListControlViewResult> toResultList(ArrayList<ApiShortVideosResultDataItem.ShortVideoItemData> results) {
        if (results == null)
            return null;
        ArrayList<ListControlViewResult> resultArrayList = new ArrayList<>();
        for(ApiShortVideosResultDataItem.ShortVideoItemData data : results) {
            ListControlViewResult result = new ListControlViewResult(String.valueOf(data.id), data.title, data.imageUrl, data.createdAt, String.valueOf(data.playCount));
            resultArrayList.add(result);
        }
        return resultArrayList;
    }

    /**
     * Shows the volume overlay, applies the clamped level to the music stream and saves it, then
     * keeps the overlay up for about 3 seconds after the last change.
     */
    private void adjustVolume(float delta) {
        if (volumeView.getVisibility() != View.VISIBLE)
            volumeView.setVisibility(View.VISIBLE);
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Kept as a float so fractional levels survive between presses; the stream gets the
        // truncated value, e.g. 7.9 sets 7.
        currentVolume += delta;
        if (currentVolume > (float) maxVolume) {
            currentVolume = (float) maxVolume;
        } else if (currentVolume < 0.0f) {
            currentVolume = 0.0f;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, 0);
        Preferences.setLastVolume(this, currentVolume);
        // Indicator shows a fraction of the maximum, e.g. 7.5 of 15 gives 0.5.
        volumeIndicator.setValue(currentVolume / (float) maxVolume);
        hideCountdown = 3;
        uiHandler.removeCallbacks(hideVolumeRunnable);
        // Cancelling first keeps only one countdown chain running.
        uiHandler.postDelayed(hideVolumeRunnable, 1000);
    }

    /**
     * Same clamping and saving as adjustVolume but without showing the overlay; used at start-up
     * with the saved level.
     */
    private void setVolumeLevel(float vol) {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        currentVolume = vol;
        if (currentVolume > (float) maxVolume) {
            currentVolume = (float) maxVolume;
        } else if (currentVolume < 0.0f) {
            currentVolume = 0.0f;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, 0);
        Preferences.setLastVolume(this, currentVolume);
        volumeIndicator.setValue(currentVolume / (float) maxVolume);
    }

    /**
     * Removes any other queued copy of itself, then re-posts every second until hideCountdown
     * reaches 0.
     */
    private Runnable hideVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            uiHandler.removeCallbacks(this);
            hideCountdown--;
            if (hideCountdown <= 0) {
                volumeView.setVisibility(View.GONE);
            } else {
                uiHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Clamps to 0.01..1.0 for the window brightness, e.g. 1.4 becomes 1.0 and 0 becomes 0.01, then
     * saves and shows the clamped value.
     */
    private void setBrightness(float value) {
        if (windowParams == null) {
            windowParams = getWindow().getAttributes();
        }

        if (value >= 1.0f) {
            value = 1.0f;
        } else if (value <= 0.01f) {
            value = 0.01f;
        }
        windowParams.screenBrightness = value;
        getWindow().setAttributes(windowParams);
        Preferences.setLastBrightness(this, value);
        brightnessIndicator.setValue(value);
    }

    /**
     * Receives script resolution results from both loadSite and loadPlayScript and hands
     * successful ones to the player thread.
     */
    private ResultCallback scriptCallback = new ResultCallback() {
        // True only for the extras built by loadPlayScript: the same fixed video id and a site
        // index of -1, together with an episode of -1.
        public boolean shouldHandle(String url, Bundle extras) {
            int videoId = -1, episodeId = -1, siteIndex = -1;
            if (extras != null) {
                videoId = extras.getInt("video_id", -1);
                episodeId = extras.getInt("episode_id", -1);
                siteIndex = extras.getInt("site_index", -1);
            }
            return videoId == 1000000163 && (episodeId == -1 || videoId == -1) && siteIndex == -1;
        }

        @Override
        public boolean onResult(ScriptResult result, Bundle extras) {
            if (extras == null) {
                return false;
            }
            int siteIndex = extras.getInt("site_index", -1);
            if (result != null) {
                // The previous result is released only when a different one replaces it, so a
                // repeated delivery of the same result is not freed while in use.
                if (currentScriptResult != result) {
                    ScriptUtils.release(currentScriptResult);
                }
                scriptResult = result;
                currentScriptResult = result;
                sendSiteResult(siteIndex, result);
            } else {
                scriptResult = null;
                reportPlayError(-1);
                uiHandler.post(showErrorRunnable);
            }
            return true;
        }
    };

    /**
     * Reuses the watch-time record with the site name in the type slot and the error code in the
     * time slot.
     */
    private void reportPlayError(int errorCode) {
        TrackReporter.uploadTrackData(TrackReporter.buildWatchTimeJson(this, siteName, String.valueOf(currentVideo != null ? currentVideo.id : 0), errorCode).toJSONString());
    }

    /**
     * Returns -1 when either argument is null, the matching index by case-insensitive name, and 0
     * when no name matches.
     */
    private static int findSiteIndex(VideoSite info, String targetSite) {
        if (info == null || targetSite == null) {
            return -1;
        }
        for (int i = 0; i < info.sites.length; i++) {
            if (targetSite.equalsIgnoreCase(info.sites[i].name))
                return i;
        }
        return 0;
    }

    /**
     * Sends the result to the player thread as MSG_START_PLAY with the index in arg1; nothing is
     * sent after release.
     */
    private void sendSiteResult(int index, ScriptResult result) {
        if (playerHandler != null) {
            Message message = playerHandler.obtainMessage(PlayerHandler.MSG_START_PLAY);
            message.arg1 = index;
            message.obj = result;
            playerHandler.sendMessage(message);
        }
    }

    /**
     * Chooses the native player: media player type 0 never does, type 2 decides by player mode,
     * and any other type always does.
     */
    private boolean checkPlaybackSupported(ScriptResult result) {
        switch (Preferences.getMediaPlayerType(getApplicationContext())) {
            case 0:
                return false;
            case 2:
                switch (PlayerPreferences.getInstance().getPlayerMode()) {
                    case 0:
                    case 1: {
                        // Modes 0 and 1: with concatenation enabled, only multi-URL results use
                        // it; otherwise known sizes or a non-empty suffix other than mp4 do, e.g.
                        // "flv" gives true.
                        boolean hasFilePending = (playSizes != null && playSizes.length > 0),
                                nativePlayer = PlayerPreferences.getInstance().isConcatEnabled();
                        String mediaFormat = result != null ? result.suffix : null;
                        if (nativePlayer) {
                            return !(this.playUrls == null || this.playUrls.length <= 1);
                        } else {
                            return hasFilePending || (!"mp4".equals(mediaFormat) && !TextUtils.isEmpty(mediaFormat));
                        }
                    }
                    case 2:
                    case 3: {
                        String mediaFormat = result != null ? result.suffix : null;
                        // Modes 2 and 3: everything uses it except a single URL whose suffix is
                        // mp4 or empty.
                        return !(playUrls != null && playUrls.length == 1 && ("mp4".equals(mediaFormat) || TextUtils.isEmpty(mediaFormat)));
                    }
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    /**
     * Accepts only 0 to 3 and only a change from the current mode.
     */
    private void setScaleMode(int scale) {
        if (scale != scaleMode && scale >= 0 && scale <= 3) {
            scaleMode = scale;
            applyScaleMode(scale);
        }
    }

    /**
     * Waits until both the video size and the layout size are known; onVideoSizeChanged posts this
     * again when the video size arrives.
     */
    private void applyScaleMode(int scale) {
        if (videoWidth == 0 || videoHeight == 0)
            return;
        int width = mainLayout.getWidth(), height = mainLayout.getHeight();
        if (!(width > 0 && height > 0))
            return;
        int videoWidth = this.videoWidth, videoHeight = this.videoHeight, w, h;
        switch (scale) {
            case 1:
                setVideoLayout(width, height);
                break;
            case 2:
                setVideoLayout(videoWidth, videoHeight);
                break;
            default:
                // Fits within the layout keeping the aspect ratio: for 1920x1080 and a 640x480
                // video, 921600 > 691200, so the size becomes 1440x1080.
                if (width * videoHeight > videoWidth * height) {
                    w = videoWidth * height / videoHeight;
                    h = height;
                } else {
                    w = width;
                    h = width * videoHeight / videoWidth;
                }
                setVideoLayout(w, h);
                break;
        }
    }

    private void setVideoLayout(int width, int height) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
                height, Gravity.CENTER);
        surfaceContainer.setLayoutParams(lp);
    }

    /**
     * The text lives in shared fields until showLoadingRunnable runs, so the last call before it
     * runs wins; -1 marks a literal string.
     */
    private void showLoadingText(String string) {
        loadingTextRes = -1;
        loadingText = string;
        uiHandler.post(showLoadingRunnable);
    }

    private void showLoadingResource(int resId) {
        loadingTextRes = resId;
        loadingText = null;
        uiHandler.post(showLoadingRunnable);
    }

    /**
     * A missing resource id shows empty text rather than throwing.
     */
    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingTextRes < 0) {
                loadingTextView.setText(loadingText);
            } else {
                String text = "";
                try {
                    text = getString(loadingTextRes);
                } catch (Resources.NotFoundException e) {
                }
                loadingTextView.setText(text);
            }
            loadingPage.setVisibility(View.VISIBLE);
            loadingBackground.setVisibility(View.VISIBLE);
        }
    };
    private Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            loadingPage.setVisibility(View.GONE);
            loadingBackground.setVisibility(View.GONE);
        }
    };

    private void hideControls() {
        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.removeCallbacks(showControlsRunnable);
        controlView.setVisibility(View.GONE);
    }

    /**
     * Each show restarts the 5 second timer that hides the controls again.
     */
    private void showControls() {
        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.removeCallbacks(showControlsRunnable);
        controlView.setVisibility(View.VISIBLE);
        controlView.setSelected(true);
        uiHandler.postDelayed(hideControlsRunnable, 5000);
    }

    /**
     * Only clears popupHelper when the popup closes; cancel does nothing.
     */
    private LoadingView.LoadingListener popupListener = new LoadingView.LoadingListener() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onDismissed() {
            popupHelper = null;
        }
    };

    @Override
    public void onBufferingUpdate(int percent) {
    }

    /**
     * Routes through the player thread to the URL error dialog, whose button moves on to the next
     * video.
     */
    @Override
    public boolean onError(int what, int extra) {
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(PlayerHandler.MSG_PLAY_ERROR);
        }
        return true;
    }

    /**
     * Stores the size only when it changed and re-applies the current scale mode on the UI thread.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            uiHandler.post(applyScaleRunnable);
        }
    }

    @Override
    public void onSeekComplete() {
    }

    @Override
    public void onPrepared() {
        uiHandler.post(hideLoadingRunnable);
    }

    /**
     * Completion moves on via the player thread, which posts playNextVideo to the main thread.
     */
    @Override
    public void onCompletion() {
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(PlayerHandler.MSG_PLAY_NEXT_VIDEO);
        }
    }

    public void onPlaybackStarted() {
    }

    /**
     * Code 701 shows the buffering text; 3 and 702 hide the loading page; the event is never
     * marked as consumed.
     */
    @Override
    public boolean onInfo(int what, int extra) {
        switch (what) {
            case 701:
                showLoadingResource(R.string.bufferring);
                break;
            case 3:
            case 702:
                uiHandler.post(hideLoadingRunnable);
                break;
        }
        return false;
    }

    public void onSegmentsUpdated(String[] urls, int[] sizes, int index, int total) {
    }

    public void onPositionChanged(int position) {
    }

    /**
     * Segment URLs come from currentScriptResult, the last result kept by scriptCallback.
     */
    @Override
    public String getSegmentName(int segmentIndex) {
        return ScriptUtils.getSegmentUrl(currentScriptResult, segmentIndex);
    }

    /**
     * Loads the selected tag's videos and passes them to the control view; the callback, when
     * given, also receives the list under "next_tag_video_list".
     */
    @Override
    public void onTagSelected(final String tagId, boolean isForward, final VideoPlayControlView.TagExtras callback) {
        TvApi.loadShortVideos(newsType, "top_played", tagId, isForward, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if (response != null && response.data instanceof ArrayList) {
                    ArrayList<ApiShortVideosResultDataItem.ShortVideoItemData> results = (ArrayList<ApiShortVideosResultDataItem.ShortVideoItemData>) response.data;
                    controlView.setLoading(false);
                    controlView.setNetError(false);
                    // The tag position comes from findTagIndex, so an unknown tag id is shown as
                    // position 0.
                    controlView.setData(String.valueOf(findTagIndex(tagId)), toResultList(results), response.hasMore);
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("next_tag_video_list", toResultList(results));
                        callback.onLoaded(bundle);
                    }
                } else {
                    // A failed request shows the network error state with empty data and does not
                    // call the callback.
                    controlView.setNetError(true);
                    controlView.setData(String.valueOf(findTagIndex(tagId)), null, false);
                }
            }
        });
    }

    @Override
    public void onReload() {

    }

    /**
     * Shares a one-element array with onResume so the last clicked item is kept between clicks.
     */
    private class VideoItemListener implements VideoPlayControlView.ItemDetailListener {
        ListControlViewResult[] resultInfos;
        VideoItemListener(ListControlViewResult[] infos) {
            resultInfos = infos;
        }
        @Override
        public void onPositionSelected(int index) {
            tagIndex = index;
        }

        /**
         * Replaces videoList and videoIndex from the bundle and plays that item; if the bundle has
         * no list, the previously kept item is played again, and before any click it is null, so
         * nothing plays.
         */
        @Override
        public void onItemClicked(Bundle bundle) {
            videoList = bundle.getParcelableArrayList("item_data_list");
            videoIndex = bundle.getInt("item_data_position", 0);
            if (videoList != null) {
                resultInfos[0] = videoList.get(videoIndex);
            }
            currentVideo = toVideoInfo(resultInfos[0]);
            prepareVideo();
        }
    }

    /**
     * Each resume installs a fresh listener with an empty holder array, so items kept before a
     * pause are dropped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final ListControlViewResult[] resultInfos = new ListControlViewResult[1];
        controlView.setItemVideoDetail(new VideoItemListener(resultInfos));
        controlView.setmErrorReGetData(this);
    }
}
