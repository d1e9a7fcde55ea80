/*
 * Runs a full-screen screen-saver player for a list of ads passed in the launching intent as an
 * AdLoopModel under "model". Type 1 shows the ads' images in a LoopBanner, type 2 plays their
 * videos one at a time through PlayerController, and any other type exits at once. Player
 * callbacks are routed two ways: view changes are posted to main-looper handlers, while
 * completion, errors and shutdown go through a CallbackHandler on a background LooperThread. When
 * a video ends, a report is built with AdReporter and AdFinishTipActivity is launched; an OK
 * result from it finishes this activity. The shared state includes currentAdIndex, adInfos,
 * reportJson, startTime and the reported flag, and it is read by both the key handling and the
 * lifecycle methods.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sysato.tv.models.api.AdLoopModel;
import com.sysato.tv.stats.report.ad.AdReporter;
import com.sysato.tv.util.ActivityHelper;
import com.sysato.tv.util.LoopBanner;
import com.sysato.tv.util.TimeFormatter;
import com.sysato.tv.util.UrlResolver;
import com.sysato.tv.view.PlayerBannerInfoView;
import com.sysato.tv.view.PlayerFanView;
import com.sysato.tvbox.R;
import com.bravovio.AppConfig;
import com.bravovio.player.PlayerController;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PlayerListener so that the PlayerController created in onCreate reports buffering,
 * size, error and completion events back to this activity.
 */
public class ScreenProtectionActivity extends BaseActivity2 implements
        PlayerController.PlayerListener {
    public static final String TAG = ScreenProtectionActivity.class
            .getSimpleName();

    protected View controlPanel;//底部的控制区域

    private View loadingPage; //加载对话框

    private View loadingBackground;

    private TextView loadingText;
    
    private ActivityHelper activityHelper;

    private FrameLayout surfaceContainer; //视频显示区域

    private TextView systemTimeView;  //系统时间显示区域

    private TextView videoNameView;

    private View infosPanel;  // 视频信息显示

    private View volumePanel; //底部的声音显示区域
    private PlayerFanView volumeIndicator;

    /**
     * Counts the remaining one-second ticks before hideVolumeTask hides the volume panel; each
     * volume key press resets it to 3.
     */
    private int volumeHideCountdown;

    private View brightnessPanel; //底部的亮度显示区域
    private PlayerFanView brightnessIndicator;

    /**
     * Fetched once from the window and reused, so that each brightness change edits and reapplies
     * the same attributes object.
     */
    private WindowManager.LayoutParams windowParams;
    private float currentBrightness;

    private AudioManager audioManager;  //得到音频管理实例
    private int maxVolume;   //最大声音
    private float currentVolume;  //当前声音（表尽的是格数）

    private FrameLayout mainLayout;

    private int videoWidth, videoHeight;
    /**
     * Starts at -1 so that setScaleMode(0) in onCreate passes its "mode differs" check and applies
     * the fit mode.
     */
    private int scaleMode = -1;
    private int selectedIndex = -1;

    private ImageView playButton;  //播放按钮
    private ImageView prevButton;  //上一首按钮
    private ImageView nextButton;  //下一首按钮

    private TextView currentTimeView;  //当前播放时间
    private TextView durationView;  //总播放时长
    private SeekBar seekBar;  //进程条

    private PlayerController playerController;   //播放器控制器

    /**
     * Stays null until LooperThread has started and created it, which is why every sender checks
     * it for null first.
     */
    private CallbackHandler workerHandler;

    /**
     * The report started in loadCurrentAd for the current video; startTime is its start in epoch
     * milliseconds, used to compute keep_time in seconds.
     */
    private JSONObject reportJson;
    private long startTime;

    private KeyguardManager.KeyguardLock keyguardLock;

    private String resolvedUrl;
    private String[] playUrls;

    private AdOverlay overlay;
    /**
     * Index into adInfos of the ad on screen; it wraps to 0 in playNextAd.
     */
    private int currentAdIndex = 0;
    /**
     * Counts consecutive ads whose URL did not resolve; once it reaches adInfos.length, the error
     * dialog is shown instead of advancing.
     */
    private int failedAdCount = 0;
    private int savedPosition = 0;
    /**
     * True in video mode (type 2) and false in image mode (type 1); it decides what the Enter key
     * does in dispatchKeyEvent.
     */
    private boolean autoAdvance = true;
    private AdLoopModel.AdInfo[] adInfos;
    private AdLoopModel adLoopModel;
    /**
     * A negative value means showLoadingTask shows loadingMessage as plain text; otherwise it
     * shows the string resource with this id.
     */
    private int loadingMessageRes;
    private String loadingMessage;
    private PlayerBannerInfoView bannerInfoView;
    private LoopBanner loopBanner;
    /**
     * Lets other components send "ad_replay" to restart the current video or "ad_next" to skip to
     * the next ad; it is registered at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver adActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "ad_replay":
                    playCurrentAd();
                    break;
                case "ad_next":
                    playNextAd();
                    break;
            }
        }
    };
    private ImageView mediaPlayButton;
    private ImageView mediaReplayButton;
    private List<String> bannerImageUrls;
    /**
     * Runs on the main thread: 0x40 shows the banner info view, 0x50 hides it, and 0x60 opens
     * AdFinishTipActivity with request code 1, which onActivityResult handles.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            switch (msg.what) {
                case 0x40:
                    showBanner();
                    break;
                case 0x50:
                    hideBanner();
                    break;
                case 0x60: //结束弹窗
                    intent = new Intent(
                            ScreenProtectionActivity.this,
                            AdFinishTipActivity.class);
                    startActivityForResult(intent, 1);
                    break;
            }
        }
    };

    /**
     * The main-thread handler that the loading, volume, scale and dialog Runnables are posted to,
     * so that view changes made from callbacks run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Runnable showErrorDialogTask = new Runnable() {
        @Override
        public void run() {
            showDialog(4);
        }
    };
    /**
     * Replaces the current surface with a new full-size SurfaceView and hands it to the player.
     */
    private Runnable attachSurfaceTask = new Runnable() {
        @Override
        public void run() {
            surfaceContainer.removeAllViews();
            SurfaceView surfaceView = new SurfaceView(ScreenProtectionActivity.this);
            surfaceContainer.addView(surfaceView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            playerController.setSurfaceView(surfaceView);
        }
    };

    private Runnable updateButtonsTask = new Runnable() {
        @Override
        public void run() {
            prevButton.setEnabled(prevEnabled);
            nextButton.setEnabled(nextEnabled);
        }
    };

    private boolean prevEnabled, nextEnabled;
    private Runnable applyScaleTask = new Runnable() {
        @Override
        public void run() {
            applyScaleMode(scaleMode);
        }
    };

    /**
     * Set once the "finish" report has been sent, so that neither reportAndFinish nor onDestroy
     * sends a second report for the same play.
     */
    private boolean reported = false;

    /**
     * Moves the music-stream volume by a fractional step. The AudioManager and the stream's range
     * are read lazily on first use. The result is clamped to 0..maxVolume, applied as an int,
     * persisted, and shown on the fan indicator as a 0..1 fraction.
     */
    private void adjustVolume(float stepLength) {
        if (volumePanel.getVisibility() != View.VISIBLE) {
            volumePanel.setVisibility(View.VISIBLE);
        }
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); //最大声音
            currentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);  //当前声音（表尽的是格数）
        }
        // Example: with maxVolume 15, a current volume of 14.6 and a step of +1 gives 15.6, which
        // is clamped to 15.
        currentVolume += stepLength;
        if (currentVolume > maxVolume) {
            currentVolume = maxVolume;
        } else if (currentVolume < 0) {
            currentVolume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, 0);  //设置具体值
        PlayerSettings.saveVolume(this, currentVolume);
        volumeIndicator.setValue(currentVolume / maxVolume);
        // Three ticks of hideVolumeTask, one second apart, hide the panel about three seconds
        // after the last press; removing the pending task first keeps only one countdown running.
        volumeHideCountdown = 3;
        mainHandler.removeCallbacks(hideVolumeTask);
        mainHandler.postDelayed(hideVolumeTask, 1000);
    }

    /**
     * Sets an absolute volume, used in onCreate to restore the saved value; unlike adjustVolume,
     * it leaves the panel's visibility and the hide countdown alone.
     */
    private void setVolume(float value) {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);  //得到音频管理实例
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); //最大声音
        }
        currentVolume = value;
        if (currentVolume > maxVolume) {
            currentVolume = maxVolume;
        } else if (currentVolume < 0) {
            currentVolume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, 0);  //设置具体值
        PlayerSettings.saveVolume(this, currentVolume);
        volumeIndicator.setValue(currentVolume / maxVolume);
    }

    /**
     * Records plain text for the loading overlay and posts showLoadingTask, so it can be called
     * from any thread.
     */
    private void showLoadingMessage(String message) {
        loadingMessageRes = -1;
        loadingMessage = message;
        mainHandler.post(showLoadingTask);
    }

    /**
     * Applies window brightness clamped to 0.01..1. For example, a saved value of 1.5 becomes 1
     * and 0 becomes 0.01, which keeps the screen from going fully dark. The value is then
     * persisted and shown on the reversed brightness indicator.
     */
    private void setBrightness(float value) {
        if (windowParams == null) {
            windowParams = getWindow().getAttributes();
        }
        currentBrightness = value;
        if (currentBrightness >= 1) {
            currentBrightness = 1;
        } else if (currentBrightness <= 0.01f) {
            currentBrightness = 0.01f;
        }
        windowParams.screenBrightness = currentBrightness;
        getWindow().setAttributes(windowParams);
        PlayerSettings.saveBrightness(this, currentBrightness);
        brightnessIndicator.setValue(currentBrightness);
    }

    /**
     * Called for a click or an Enter press on a carousel image: it passes that entry's value to
     * adjustVolume as a step and then closes the activity.
     */
    private void openBannerAd(int position) {
        adjustVolume(adInfos[position].value);
        finish();
    }

    /**
     * Accepts only modes 0 to 3 that differ from the current one; mode 3 takes the fit-inside
     * branch in applyScaleMode's default case.
     */
    private void setScaleMode(int mode) {
        if (mode != scaleMode && mode >= 0
                && mode <= 3) {
            scaleMode = mode;
            applyScaleMode(mode);
        }
    }


    private void setSurfaceSize(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
                height, Gravity.CENTER);
        surfaceContainer.setLayoutParams(params);
    }

    /**
     * Sizes the surface container from the video size and the main layout size. It does nothing
     * until both are known, so it is posted again from onVideoSizeChanged.
     */
    private void applyScaleMode(int mode) {
        if (videoWidth == 0 || videoHeight == 0)
            return;
        int width = mainLayout.getWidth(), height = mainLayout.getHeight();
        if (width <= 0 || height <= 0)
            return;
        int w = videoWidth, h = videoHeight;
        switch (mode) {
            case 1 : // fill the whole layout
                setSurfaceSize(width, height);
                break;
            case 2 : // original video size
                setSurfaceSize(w, h);
                break;
            default : // fit inside the layout keeping the aspect ratio
                // Compares the aspect ratios by cross-multiplying. For example, with a 1920x1080
                // layout and a 640x480 video, 1920*480 > 640*1080, so the surface becomes
                // 640*1080/480 = 1440 wide by 1080 high, centred with bars on both sides.
                if (width * h > w * height) {
                    setSurfaceSize(w * height / h, height);
                } else {
                    setSurfaceSize(width, width * h / w);
                }
                break;
        }
    }

    /**
     * Like showLoadingMessage but takes a string resource id; clearing loadingMessage leaves only
     * the resource path in showLoadingTask.
     */
    private void showLoadingResource(int messageRes) {
        loadingMessageRes = messageRes;
        loadingMessage = null;
        mainHandler.post(showLoadingTask);
    }

    @Override
    public boolean onStateChanged(int what) {
        return true;
    }

    /**
     * Only toggles the loading overlay; returning false leaves the event otherwise unhandled.
     */
    @Override
    public boolean onInfo(int what, int extra) {
        switch (what) {
            case 701: // buffering start
                showLoadingResource(R.string.bufferring);
                break;
            case 3: // rendering start
            case 702: // buffering end
                mainHandler.post(hideLoadingTask);
                break;
        }
        return false;
    }

    /**
     * Passes the error to the worker thread, which posts the error dialog; returning true marks
     * the error as handled.
     */
    @Override
    public boolean onError(int what, int extra) {
        if (workerHandler != null) {
            workerHandler.sendEmptyMessage(CallbackHandler.ERROR_PLAY);
        }
        return true;
    }

    @Override
    public void onPrepared() {
        mainHandler.post(hideLoadingTask);
    }

    /**
     * Passes completion to the worker thread, where reportAndFinish sends the finish report and
     * opens the end tip screen.
     */
    @Override
    public void onCompletion() {
        if (workerHandler != null) {
            workerHandler.sendEmptyMessage(CallbackHandler.PLAY_COMPLETED);
        }
    }

    @Override
    public void onPositionChanged(int position) {

    }

    @Override
    public void onSeekComplete() {

    }

    @Override
    public void onPageChanged(int currentPage, boolean hasNext) {

    }

    @Override
    public void onSegmentsLoaded(String[] urls, int[] times, int currentPage, int totalPage) {

    }

    /**
     * Only a real change in size stores the new values and reflows the surface on the main thread.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            mainHandler.post(applyScaleTask);
        }
    }

    /**
     * Request code 1 is AdFinishTipActivity, launched from reportAndFinish or by message 0x60;
     * RESULT_OK from it ends this player too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case 1:
                    finish();
                    break;
            }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Steps up to the next whole level. For example, 3.4 gives a step of 0.6,
                    // reaching 4.0, and 4.0 gives a step of 1, reaching 5.0.
                    adjustVolume((((int) currentVolume) + 1) - currentVolume);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // Steps down to the whole level below. For example, 3.4 gives -0.4, reaching
                    // 3.0; for an already whole 4.0, ww is 0, which is greater than -0.01, so it
                    // becomes -1 and the volume reaches 3.0.
                    float ww = ((int) currentVolume) - currentVolume;
                    if (ww > -0.01f) ww--;
                    adjustVolume(ww);
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    exitPlayer();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // While the banner info view is visible, Enter clicks its focused child
                    // instead of controlling playback.
                    if (bannerInfoView.isShown()) {
                        View view = bannerInfoView.getCurrentView();
                        if (view != null) {
                            view.performClick();
                        }
                        return true;
                    } else if (autoAdvance) {
                        pausePlayback();
                        requestShowBanner();
                        return true;
                    }
                    // In image mode, Enter opens the carousel entry on screen, the same as
                    // clicking it.
                    savedPosition = loopBanner.getCurrentPosition();
                    openBannerAd(savedPosition);
                    return false;
                case KeyEvent.KEYCODE_DPAD_UP:
                    bannerInfoView.KeyTop();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    bannerInfoView.KeyBottom();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    bannerInfoView.KeyLeft();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    bannerInfoView.KeyRight();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the worker thread that creates workerHandler; until its run method executes,
        // messages sent to the worker are skipped.
        LooperThread looper = new LooperThread();
        looper.start();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playerController = new PlayerController();
        playerController.setLooping(false);
        playerController.setListener(this);
        activityHelper = new ActivityHelper(this);
        setContentView(R.layout.activity_player);
        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        loadingPage = findViewById(R.id.loading_page);
        loadingBackground = findViewById(R.id.loading_bg);
        loadingText = (TextView) findViewById(R.id.loading);
        controlPanel = findViewById(R.id.control_panel);
        currentTimeView = (TextView) findViewById(R.id.current_time);
        currentTimeView.setText(TimeFormatter.format(0L));
        durationView = (TextView) findViewById(R.id.duration);
        durationView.setText(TimeFormatter.format(0L));
        playButton = (ImageView) findViewById(R.id.play_btn);
        prevButton = (ImageView) findViewById(R.id.pre_btn);
        nextButton = (ImageView) findViewById(R.id.next_btn);
        seekBar = (SeekBar) findViewById(R.id.seek);
        seekBar.setMax(0);
        seekBar.setProgress(0);
        volumePanel = findViewById(R.id.volume);
        volumeIndicator = (PlayerFanView) findViewById(R.id.volume_ind);
        brightnessPanel = findViewById(R.id.brightness);
        brightnessIndicator = (PlayerFanView) findViewById(R.id.brightness_ind);
        brightnessIndicator.setReverse(true);
        // Restores the saved volume and brightness; both need the indicators found just above.
        setVolume(PlayerSettings.getVolume(this));
        setBrightness(PlayerSettings.getBrightness(this));
        infosPanel = findViewById(R.id.infos);
        systemTimeView = (TextView) findViewById(R.id.system_time);
        videoNameView = (TextView) findViewById(R.id.video_name);
        surfaceContainer = (FrameLayout) findViewById(R.id.surface_container);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceContainer.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        playerController.setSurfaceView(surfaceView);
        // Applies the fit-inside mode; it has no visible effect until the video size arrives.
        setScaleMode(0);
        bannerInfoView = (PlayerBannerInfoView) findViewById(R.id.banner_info_view);
        bannerInfoView.setVisibility(View.GONE);
        mediaPlayButton = (ImageView) findViewById(R.id.media_play);
        mediaPlayButton.setOnClickListener(mediaPlayClickListener);
        mediaReplayButton = (ImageView) findViewById(R.id.media_replay);
        mediaReplayButton.setOnClickListener(mediaReplayClickListener);
        loopBanner = (LoopBanner) findViewById(R.id.loop_banner);
        // Keeps the keyguard off while the screen saver shows; onDestroy re-enables it.
        disableKeyguard();

        String loadingMessage = getString(R.string.loading_video_data);
        loadingText.setText(loadingMessage);
        loadingPage.setVisibility(View.VISIBLE);
        loadingBackground.setVisibility(View.VISIBLE);
        controlPanel.setVisibility(View.GONE);
        infosPanel.setVisibility(View.GONE);
        Intent intent = getIntent();
        // The model is read from the extras without a null check, so the launcher must always pass
        // "model"; "video_index" picks the starting ad and defaults to 0.
        adLoopModel = (AdLoopModel) intent.getExtras().get("model");
        currentAdIndex = intent.getIntExtra("video_index", 0);
        // Image mode hides the loading overlay, feeds every ad's image URL to the carousel and
        // turns off autoAdvance.
        if (adLoopModel.type == 1) {
            adInfos = adLoopModel.adInfos;
            loadingPage.setVisibility(View.GONE);
            loadingBackground.setVisibility(View.GONE);
            loopBanner.setVisibility(View.VISIBLE);
            loopBanner.setPointsIsVisible(false);
            bannerImageUrls = new ArrayList<>();
            for (int i = 0; i < adInfos.length; i++) {
                bannerImageUrls.add(adInfos[i].imageUrl);
            }
            loopBanner.setImagesUrl(bannerImageUrls);
            loopBanner.setOnItemClickListener(new LoopBanner.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    openBannerAd(position);
                }
            });
            autoAdvance = false;
        } else if (adLoopModel.type == 2) {
            loopBanner.setVisibility(View.GONE);
            // If "ad_live_link" names an ad id, that ad is swapped into slot 0. For example, ids
            // [5, 8, 9] with link 9 become [9, 8, 5]; an unknown id leaves the order as it is.
            int firstAdvertId = getIntent().getIntExtra("ad_live_link", -1);
            adInfos = adLoopModel.adInfos;
            if (firstAdvertId != -1) {
                int count = adInfos.length;
                for (int i = 0; i < count; i++) {
                    if (firstAdvertId == adInfos[i].id) {
                        AdLoopModel.AdInfo temp = adInfos[0];
                        adInfos[0] = adInfos[i];
                        adInfos[i] = temp;
                        break;
                    }
                }
            }
            // An empty list has nothing to play, so the activity closes.
            if (adInfos.length != 0) {
                loadCurrentAd();
            } else {
                finish();
            }
            autoAdvance = true;
        } else {
            // Any model type other than 1 or 2 leaves through exitPlayer, which also stops the
            // worker thread.
            exitPlayer();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("ad_replay");
        filter.addAction("ad_next");
        // Registered after the mode setup, so the receiver is live even if finish was already
        // called above; onDestroy unregisters it.
        registerReceiver(adActionReceiver, filter);
    }

    /**
     * Ticks once a second, decrementing the countdown and hiding the volume panel when it reaches
     * zero; otherwise it reposts itself.
     */
    private Runnable hideVolumeTask = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(hideVolumeTask);
            volumeHideCountdown--;
            if (volumeHideCountdown <= 0)
                volumePanel.setVisibility(View.GONE);
            else
                mainHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0: // exit confirmation
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.exit_play);
                builder.setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                exitPlayer();
                            }
                        });
                builder.setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                break;
            case 4: // playback error
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.video_url_error);
                builder.setCancelable(false);
                if (AppConfig.debug) {

                }
                // The only button on the non-cancellable error dialog, so the user's only way out
                // is to leave the player.
                builder.setPositiveButton(R.string.try_exit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                exitPlayer();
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

    @Override
    protected void onDestroy() {
        // A video that was closed before it finished is reported with status "interrupt" and how
        // long it played. This applies only in video mode, only if a report was started, and only
        // if no finish report was sent.
        if (!reported) {
            if (adLoopModel != null && adLoopModel.type == 2) {
                if (reportJson != null) {
                    reportJson.put("ad_id", adInfos[currentAdIndex].id);
                    // The elapsed milliseconds are divided as integers, so seconds are truncated;
                    // for example, 12500 ms is reported as 12.
                    reportJson.put("keep_time", (System.currentTimeMillis() - startTime) / 1000);
                    reportJson.put("status", "interrupt");
                    reportJson.put("type", "screen_protection");
                    AdReporter.send(getApplicationContext(), reportJson.toJSONString());
                }
            }
        }
        // Clears the player callback and sends ALL_DONE so that the worker thread stops the player
        // and quits its looper.
        exitPlayer();
        activityHelper.release();
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        super.onDestroy();
        // Unregisters the receiver that onCreate always registered.
        if (adActionReceiver != null) {
            unregisterReceiver(adActionReceiver);
        }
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
     * Each run posts progressTask and schedules itself again 100 ms later; removing it first keeps
     * at most one copy pending.
     */
    private Runnable progressCheckTask = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(progressCheckTask);
            mainHandler.post(progressTask);
            mainHandler.postDelayed(progressCheckTask, 100);
        }
    };

    /**
     * Converts the position and duration to whole seconds and caps the position at the duration.
     * When the position is exactly three seconds before the end, it pauses and asks uiHandler to
     * open the end tip screen. For example, with a 30-second video, this happens at second 27.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(progressTask);
            int currentPosition = Math.max(0, playerController.getCurrentPosition() / 1000);
            int duration = playerController.getDuration() / 1000;
            currentPosition = currentPosition > duration
                    ? duration
                    : currentPosition;
            if (currentPosition == duration - 3) {
                pausePlayback();
                uiHandler.sendEmptyMessage(0x60);
            }
        }
    };

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private Runnable showLoadingTask = new Runnable() {
        @Override
        public void run() {
            // A negative resource id selects the plain text stored by showLoadingMessage.
            if (loadingMessageRes < 0)
                loadingText.setText(loadingMessage);
            else {
                String message = "";
                // If the resource id is not found, the exception is caught and the overlay shows
                // empty text.
                try {
                    message = getString(loadingMessageRes);
                } catch (Resources.NotFoundException e) {
                }
                loadingText.setText(message);
            }
            loadingPage.setVisibility(View.VISIBLE);
            loadingBackground.setVisibility(View.VISIBLE);
        }
    };

    private Runnable hideLoadingTask = new Runnable() {
        @Override
        public void run() {
            loadingPage.setVisibility(View.GONE);
            loadingBackground.setVisibility(View.GONE);
        }
    };

    /**
     * Clears the overlay field once the overlay reports it has been dismissed.
     */
    private AdOverlay.OverlayListener overlayListener = new AdOverlay.OverlayListener() {
        @Override
        public void onShown() {
        }

        @Override
        public void onDismissed() {
            overlay = null;
        }
    };
    /**
     * Hides the banner through uiHandler and resumes the paused video from where it stopped.
     */
    private View.OnClickListener mediaPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(0x50);
            }
            playerController.start();
        }
    };
    /**
     * Hides the banner and restarts the current ad from the beginning by way of playCurrentAd.
     */
    private View.OnClickListener mediaReplayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(0x50);
            }
            playCurrentAd();
        }
    };

    /**
     * Finishes first and then asks the worker thread to release the player. It may run more than
     * once, for example from the back key and again from onDestroy.
     */
    private void exitPlayer() {
        BaseActivity3.setPlayerCallback((TVPlayerService.PlayerCallback) null);
        finish();
        if (workerHandler != null) {
            workerHandler.sendEmptyMessage(CallbackHandler.ALL_DONE);
        }
    }

    /**
     * Creates the keyguard lock lazily and caches it; if creation throws, the field stays null,
     * and disableKeyguard and onDestroy skip it.
     */
    private KeyguardManager.KeyguardLock getKeyguardLock() {
        if (keyguardLock == null) {
            try {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                keyguardLock = keyguardManager.newKeyguardLock("SCService");
            } catch (Exception e) {
                keyguardLock = null;
            }
        }
        return keyguardLock;
    }

    private void disableKeyguard() {
        KeyguardManager.KeyguardLock keyguardLock = getKeyguardLock();
        if (keyguardLock != null) {
            keyguardLock.disableKeyguard();
        }
    }

    /**
     * Replays the current ad, falling back to the raw video URL if it does not resolve. Unlike
     * loadCurrentAd, it neither starts a new report nor resets startTime.
     */
    public void playCurrentAd() {
        String data = String.format(getString(R.string.loading_connect), "", "");
        showLoadingMessage(data);
        resolvedUrl = UrlResolver.resolve(adInfos[currentAdIndex].videoUrl);
        if (resolvedUrl != null) {
            playUrls = new String[]{resolvedUrl};
        } else {
            playUrls = new String[]{adInfos[currentAdIndex].videoUrl};
        }
        playerController.play(playUrls, null, 0, 0, null, null);
    }

    /**
     * Starts the current ad and a fresh report for it when its URL resolves. Otherwise it counts
     * the failure and either skips to the next ad or, once every ad has failed in a row, shows the
     * error dialog.
     */
    private void loadCurrentAd() {
        String message = String.format(getString(R.string.loading_connect), "", "");
        showLoadingMessage(message);
        resolvedUrl = UrlResolver.resolve(adInfos[currentAdIndex].videoUrl);
        if (resolvedUrl != null) {
            failedAdCount = 0;
            playUrls = new String[]{resolvedUrl};
            playerController.play(playUrls, null, 0, 0, null, null);
            reportJson = AdReporter.createReport(this);
            startTime = System.currentTimeMillis();
            reportJson.put("ad_id", adInfos[currentAdIndex].id);
        } else if (++failedAdCount >= adInfos.length) {
            failedAdCount = 0;
            showErrorDialog();
        } else {
            playNextAd();
        }
    }

    /**
     * Runs on the worker thread through ALL_DONE, so Looper.myLooper() is the worker's looper;
     * quitting it ends LooperThread, and workerHandler is cleared.
     */
    private void releaseAll() {
        stopPlayer();
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
        workerHandler = null;
    }

    private void pausePlayback() {
        playerController.pause();
    }

    private void stopPlayer() {
        playerController.stop();
    }

    /**
     * Sends the finish report once, marks it as sent, stops playback and shows the end tip screen,
     * whose OK result closes this activity.
     */
    private void reportAndFinish() {
        if (!reported) {
            reportJson.put("status", "finish");
            reportJson.put("keep_time", (System.currentTimeMillis() - startTime) / 1000);
            reportJson.put("type", "screen_protection");
            AdReporter.send
                    (getApplicationContext(), reportJson.toJSONString());
            reported = true;
        }
        stopPlayer();
        Intent intent = new Intent(this, AdFinishTipActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Posts to the main thread because it is called from the worker thread's ERROR_PLAY and from
     * loadCurrentAd.
     */
    private void showErrorDialog() {
        mainHandler.post(showErrorDialogTask);
    }

    /**
     * Stops the current video and advances cyclically. For example, with three ads, index 2 moves
     * to 3, wraps to 0, and that ad is loaded.
     */
    protected void playNextAd() {
        stopPlayer();
        currentAdIndex++;
        // Leaves the player when there are no ads at all, before the wrap or load could index into
        // an empty array.
        if (adInfos.length == 0) {
            exitPlayer();
        } else {
            if (currentAdIndex >= adInfos.length) {
                currentAdIndex = 0;
            }
            loadCurrentAd();
        }
    }

    private void hideLoading() {
        loadingMessageRes = -1;
        loadingMessage = null;
        mainHandler.post(hideLoadingTask);
    }


    /**
     * Gives CallbackHandler a looper of its own; workerHandler is created inside run, after
     * Looper.prepare and before Looper.loop blocks.
     */
    private class LooperThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            workerHandler = new CallbackHandler();
            Looper.loop();
        }
    }

    /**
     * Handles the player's completion, error and shutdown messages on the worker thread, in the
     * order they were sent; message codes with no case here are ignored.
     */
    private class CallbackHandler extends Handler {
        public static final int HIDE_LOADING = 0x20;
        public static final int PLAY_NEXT = 0x14;
        public static final int PLAY_COMPLETED = 0x17;
        public static final int STOP_PLAYER = 0x24;
        public static final int ERROR_PLAY = 0x18;
        public static final int ALL_DONE = 0x30;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_COMPLETED:
                    reportAndFinish();
                    break;
                case PLAY_NEXT:
                    playNextAd();
                    break;
                case HIDE_LOADING:
                    hideLoading();
                    break;
                case STOP_PLAYER:
                    stopPlayer();
                    break;
                case ALL_DONE:
                    releaseAll();
                    break;
                case ERROR_PLAY:
                    showErrorDialog();
                    break;
            }
        }
    }

    /**
     * Shows the banner with the current ad's title, once only; while it is visible, the Enter and
     * arrow keys are sent to it.
     */
    private void showBanner() {
        if (!bannerInfoView.isShown()) {
            bannerInfoView.setVisibility(View.VISIBLE);
            bannerInfoView.titleView.setText(adInfos[currentAdIndex].title);
        }
    }

    private void hideBanner() {
        if (bannerInfoView.isShown()) {
            bannerInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Goes through uiHandler so that the banner view is changed on the main thread.
     */
    private void requestShowBanner() {
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(0x40);
        }
    }
}
