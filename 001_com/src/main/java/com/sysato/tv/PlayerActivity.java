/*
 * Plays a video full screen from a remote source or from a downloaded copy. It resolves the
 * video's info, its source sites and the segment URLs, then drives a PlayerController through them
 * while touch, keys and a remote service control playback. Most logic runs on a PlaybackThread,
 * whose MainHandler turns MSG_* messages into calls such as loadSite, preparePlayback, seekTo and
 * skipToNextEpisode; the main-looper handler only runs UI Runnables. Loading is a chain of
 * re-entries: requestLoad leads to loadDownloadedVideo, loadVideoInfo, loadVideoSite and loadSite,
 * and the asynchronous answers (EventBus events, script callbacks, download broadcasts) post the
 * next step back to the playback thread. Both threads share playState, urls, durations, urlIndex,
 * position and accumulatedPosition. Pre-roll and VIP ads, watch history, play statistics and the
 * remote notification state are kept up to date alongside playback.
 */
package com.sysato.tv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.remote.sdk.help.NotificationHelper;
import com.sysato.download.task.DownloadManager;
import com.sysato.tv.activity.BaseLoadingActivity;
import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.helper.stats.report.TrackReporter;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoRelated;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.services.TVPlayerService;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.BatteryTimeMonitor;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.VideoInfoCache;
import com.sysato.tv.util.VideoSiteCache;
import com.sysato.tv.view.PlayerFanView;
import com.sysato.tvbox.R;
import com.bravovio.ad.AdListener;
import com.bravovio.ad.AdPreCinemaView;
import com.bravovio.ad.AdVideoView;
import com.bravovio.imagecache.ImageLoader;
import com.bravovio.player.PlayerController;
import com.bravovio.player.PlayerPreferences;
import com.bravovio.player.view.VideoSurfaceView;
import com.bravovio.script.ScriptCallback;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.web.RequestError;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The player reports back through the PlayerController.PlayerListener callbacks: prepared,
 * completion, error, segment start, size and buffering. Most of them are forwarded as messages to
 * the playback thread instead of being acted on where they arrive.
 */
public class PlayerActivity extends BaseLoadingActivity implements
        PlayerController.PlayerListener {
    private static final String TAG = PlayerActivity.class.getCanonicalName();
    /**
     * 广告页面
     */
    private AdPreCinemaView adView;// 广告控件
    /**
     * True from loadAd until afterAdClosed runs. While it is set, gestures and most keys are
     * ignored and preparePlayback returns without starting anything, so playback cannot begin
     * underneath a pre-roll ad.
     */
    private boolean adPlaying;// 是否正在播放广告
    private AdVideoView vipAdView;// vip广告控件

    /**
     * 音量控制
     */
    private AudioManager audioManager;// 系统音频管理器
    private int maxVolume;// 系统音量最大值
    /**
     * Kept as a float so that fractional gesture steps add up across calls. The stream itself only
     * ever receives the truncated integer, e.g. 5.4 plays at level 5.
     */
    private float currentVolume;// 当前系统音量值
    /**
     * Ticks left before hideVolumeRunnable hides the volume overlay. Each adjustment resets it to
     * 3, and the runnable ticks once a second.
     */
    private int volumeHideCountdown;// 隐藏音量计数器

    /**
     * 亮度控制
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * Window brightness fraction, clamped by adjustBrightness and setBrightness to the range 0.01
     * to 1.
     */
    private float brightness;// 系统亮度值
    private int brightnessHideCountdown;// 隐藏亮度计数器
    private PlayerOptionPanel optionMenu;

    /**
     * 播放器状态
     */
    private int bufferedPercent;// 当前缓冲百分比
    private PlayerController player;// 播放器实例
    /**
     * Step in ms for a held fast-forward or rewind key: one hundredth of the segment duration,
     * negative when rewinding.
     */
    private int seekStep;// 快进快退步长
    /**
     * -1 while no key-held seek is running. Otherwise it is the target in ms that seekRunnable
     * moves and endSeek sends, and updateProgressRunnable shows it in place of the real position.
     */
    private int pendingSeekPosition = -1;// 待定的快进快退播放时间
    private ScriptResult currentScript;
    private int screenWidth;// 屏幕宽度
    private Animation bottomInAnim;
    private Animation bottomOutAnim;
    private Animation topInAnim;
    private Animation topOutAnim;
    /**
     * Set in onPause and cleared in onResume. preparePlayback returns early while it is set, and
     * onResume starts the load again.
     */
    private boolean paused;// 页面是否已暂停
    /**
     * 0 while watch time is not being counted. resumePlayback and resumePlayer set it;
     * pausePlayer, stopPlaybackState and reportWatchTime fold the elapsed whole seconds into
     * watchedSeconds and reset it to 0.
     */
    private long playStartTime; //开始播放的时间
    private int watchedSeconds; //已观看时长（秒）
    private boolean childrenVideo;

    private EventBus eventBus;
    private int videoId;
    private int episodeId;
    private VideoInfo videoInfo;
    private VideoRelated.VideoRelatedItem[] alsoLikeVideos;
    /**
     * When true, saveHistory writes nothing for this session.
     */
    private boolean portrayPlay;
    private String portraitCompany;
    private VideoSite videoSite;
    /**
     * Site index where the current automatic load began, or -1 after a manual change of decoder,
     * definition or source. advanceOrShowError rotates through the sites until the rotation comes
     * back to this index.
     */
    private int currentSiteIndex;
    private String siteType;
    /**
     * True while a script or a single segment URL is being resolved. shouldPlaySegment refuses
     * every segment meanwhile, and the script callbacks clear it once the matching answer arrives.
     */
    private boolean waitingScript;
    /**
     * Last resolved script for the current site. onResume and afterAdClosed replay it through
     * sendSourceMessage, and it is released through ScriptUtils whenever the episode or video
     * changes.
     */
    private ScriptResult scriptResult;
    /**
     * Definition sent with each script request. scriptCallback compares it with the answer's value
     * and ignores answers that were made for a different definition.
     */
    private int definition;
    private DownloadInfo downloadInfo;
    /**
     * True while the local files of downloadInfo are played instead of a resolved stream. It
     * changes how loadSite fills urls and how shouldPlaySegment gates segments.
     */
    private boolean playingDownload;
    /**
     * 播放列表相关
     */
    private int playState;
    /**
     * Segment URLs of the current source, with durations as a parallel array. It is null while a
     * source is being resolved, and an entry may hold a marker that shouldPlaySegment resolves on
     * demand.
     */
    private String[] urls;
    /**
     * Segment lengths in ms. A value of 0 means the length is not yet known; resumePlayback fills
     * it from the player once that segment is prepared.
     */
    private int[] durations;
    private HashMap<String, String> headers;
    /**
     * Copied from the script's bytes field. Any non-empty value makes shouldUseSoftwareDecode
     * choose software decoding in its concatenation-off branch.
     */
    private int[] extraUrls;
    private int urlIndex;
    /**
     * Failed replays of the current segment. advanceOrShowError leaves the site once this reaches
     * 3; buffering progress and each new site load reset it to 0.
     */
    private int retryCount;
    /**
     * Sum in ms of the segments before urlIndex, so accumulatedPosition + position is the position
     * in the whole episode. saveHistory stores it in that form.
     */
    private int accumulatedPosition;
    /**
     * Position in ms within the current segment. While playing, the MSG_UPDATE_POSITION loop
     * refreshes it once a second.
     */
    private int position;
    private int duration;
    boolean useSoftDecode;
    private BatteryTimeMonitor screenshotHelper;
    /**
     * Decoder mode the current surface was set up for: -1 before the first playback, then 0 for
     * hardware or 1 for software. When the mode changes, preparePlayback replaces the surface
     * before starting.
     */
    private int displayMode = -1;
    /**
     * Local file names and zero durations built by buildDownloadUrls, one entry per downloaded
     * segment.
     */
    private String[] downloadUrls;
    private int[] downloadDurations;
    /**
     * Message codes handled by MainHandler on the playback thread. Most senders remove pending
     * messages of the same code first, so only the newest request of a kind runs.
     */
    private static final int MSG_DOWNLOADED_VIDEO = 0x00;
    private static final int MSG_VIDEO_INFO = 0x01;
    private static final int MSG_RECOMMEND_SITE = 0x02;
    private static final int MSG_SITE = 0x09;
    private static final int MSG_PREPARE_PLAYBACK = 0x10;
    private static final int MSG_RETRY_PLAYBACK = 0x11;
    private static final int MSG_RELOAD_PLAYER = 0x12;
    private static final int MSG_SKIP_TO_PRE = 0x13;
    private static final int MSG_SKIP_TO_NEXT = 0x14;
    private static final int MSG_SWITCH_URL = 0x15;
    private static final int MSG_PLAYER_PREPARED = 0x16;
    private static final int MSG_NEXT_EPISODE = 0x17;
    private static final int MSG_RETRY_INIT_PLAYER = 0x18;
    private static final int MSG_RESUME_PLAYER = 0x20;
    private static final int MSG_PAUSE_PLAYER = 0x21;
    private static final int MSG_SEEK_TO = 0x22;
    private static final int MSG_SEEK = 0x23;
    private static final int MSG_STOP_PLAYBACK = 0x24;
    private static final int MSG_START_PLAYBACK = 0x25;
    private static final int MSG_EXIT_PLAYER = 0x30;
    private static final int MSG_UPDATE_POSITION = 0x31;
    private FrameLayout mainLayout;
    private View controlPanel;
    private TextView currentTimeText;
    private TextView durationText;
    private ImageView preButton;
    private ImageView nextButton;
    private ImageView playButton;
    private SeekBar seekBar;
    private View volumeView;
    private PlayerFanView volumeIndicator;
    private View brightnessView;
    private PlayerFanView brightnessIndicator;
    private View infoView;
    private TextView videoNameText;
    private TextView systemTimeText;
    private ImageView siteIcon;
    private TextView sectionText;
    private TextView videoSiteText;
    private FrameLayout surfaceContainer;
    private View loadingPage;
    private View loadingBackground;
    private TextView loadingText;
    private int videoWidth;
    private int videoHeight;
    private GestureDetector gestureDetector;
    /**
     * Handler of the playback thread. It is null until PlaybackThread creates it and again after
     * quitPlayerLooper, which is why every sender checks it for null.
     */
    private Handler playerHandler;
    /**
     * Main-thread handler. Views are only touched through Runnables posted here, because most of
     * the logic runs on the playback thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Index into videoSite.sites of the source in use. It is -1 for a download that matches no
     * site, and findSiteIndex fills it for downloads once the site list is known.
     */
    private int siteIndex = -1;
    /**
     * Starts at -1 so that the first setScaleMode(0) call is not skipped as an unchanged mode.
     */
    private int scaleMode = -1;
    private boolean finishing = false;
    /**
     * Follows download progress for the episode being played from local files, so more segments
     * can be played as they finish downloading.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Acts only while a download is loaded. The extras must name the same video and
            // episode, and the same site type when the download has one.
            if ("com.sysato.tv.intent.action.download_update".equals(action) && downloadInfo != null) {
                Bundle data = intent.getExtras();
                if (data == null) {
                    return;
                }
                int videoId = data.getInt("video_id", -1);
                int episodeId = data.getInt("episode_id", -1);
                String siteType = data.getString("site_type");
                DownloadInfo downloadingInfo = downloadInfo;
                if (playingDownload && downloadingInfo.videoId == videoId && downloadingInfo.episode == episodeId) {
                    if (downloadingInfo.siteType == null || downloadingInfo.siteType.equals(siteType)) {
                        // First update with no file list yet: build the list and start the site
                        // load, which takes the download branch of loadSite.
                        if (downloadUrls == null) {
                            buildDownloadUrls();
                            urls = downloadUrls;
                            durations = downloadDurations;
                            sendSourceMessage(siteIndex, null);
                            return;
                        }
                        // Not yet preparing or playing: ask the playback thread to prepare, using
                        // the decoder chosen for the download's file type.
                        if (playState < 1) {
                            requestSurfaceMode(shouldUseSoftwareDecodeForDownload(downloadInfo));
                        } else if (downloadInfo != null && downloadInfo.finishedIndex == urlIndex) {
                            restorePosition(urlIndex, position);
                        }
                    }
                }
            }
        }
    };
    /**
     * Receives asynchronous answers for script and segment-URL requests. Each callback returns
     * true only when the Bundle it gets back matches the current selection.
     */
    private ScriptCallback scriptCallback = new ScriptCallback() {
        // An answer is matched to its request by video, site and definition; an episode of -1 in
        // the answer matches any episode. Answers for an earlier selection return false and change
        // nothing, so late results cannot override a newer choice.
        @Override
        public boolean onScriptResult(ScriptResult result, Bundle data) {
            if (data == null) {
                return false;
            }
            int videoId = data.getInt("video_id", -1);
            int episodeId = data.getInt("episode_id", -1);
            int siteIndex = data.getInt("site_index", -1);
            int definition = data.getInt("definition", 1);
            if (PlayerActivity.this.videoId == videoId
                    && (episodeId == -1 || PlayerActivity.this.episodeId == episodeId)
                    && siteIndex == PlayerActivity.this.siteIndex && definition == PlayerActivity.this.definition) {
                waitingScript = false;
                if (result != null) {
                    currentScript = result;
                    scriptResult = result;
                    // A download plays from local files, so a resolved script is stored for later
                    // but does not restart playback.
                    if (!playingDownload) {
                        sendSourceMessage(PlayerActivity.this.siteIndex, result);
                    }
                } else {
                    // No script came back: record the failure and let advanceOrShowError try
                    // another site or show the error dialog. With urls still null it goes straight
                    // to site rotation.
                    currentScript = null;
                    if (!playingDownload) {
                        reportErrorStat(-1);
                        requestCheckComplete();
                    }
                }
                return true;
            }
            return false;
        }

        // Answer to a single marked segment URL that shouldPlaySegment asked for. Matching works
        // as in onScriptResult, but without the definition check.
        @Override
        public boolean onUrlResolved(String url, Bundle data) {
            if (data == null) {
                return false;
            }
            int videoId = data.getInt("video_id", -1);
            int episodeId = data.getInt("episode_id", -1);
            int siteIndex = data.getInt("site_index", -1);
            if (PlayerActivity.this.videoId == videoId
                    && (episodeId == -1 || PlayerActivity.this.episodeId == episodeId)
                    && siteIndex == PlayerActivity.this.siteIndex) {
                waitingScript = false;
                int index = data.getInt("url_index");
                if (url != null) {
                    if (!playingDownload) {
                        // The resolved segment is the current one: replay it at the saved position
                        // through restorePosition. Otherwise the player is reloaded at its current
                        // segment through requestRetry.
                        if (index == urlIndex) {
                            restorePosition(urlIndex, position);
                        } else {
                            requestRetry();
                        }
                    }
                } else if (!playingDownload && index == urlIndex) {
                    reportErrorStat(-1);
                    requestCheckComplete();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Maps an episode id to its position in info.episodes. When there is no list or no entry has
     * that id, the id itself is returned, so ids and positions are treated alike in that case.
     */
    private static int findEpisodeIndex(VideoInfo info, int requestId) {
        if (info == null || info.episodes == null) {
            return requestId;
        }
        int count = info.episodes.length;
        for (int i = 0; i < count; i++) {
            if (info.episodes[i].id == requestId) {
                return i;
            }
        }
        return requestId;
    }

    /**
     * Returns the position of the first site whose type equals siteType ignoring case. It returns
     * 0 when no type matches and -1 when either argument is null. Example: types [a, B] with
     * siteType "b" give 1; with siteType "c" they give 0.
     */
    private static int findSiteIndex(VideoSite site, String siteType) {
        if (site != null && siteType != null) {
            for (int i = 0; i < site.sites.length; i++) {
                if (siteType.equalsIgnoreCase(site.sites[i].type)) {
                    return i;
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Returns a dimmed copy of a bitmap drawable, or null for anything that is not a
     * BitmapDrawable.
     */
    private static Drawable withAlpha(Resources res, Drawable source, int alpha) {
        if (source == null || !(source instanceof BitmapDrawable)) {
            return null;
        }
        if (alpha < 0) {
            alpha = 0;
        }
        // Alpha is clamped to 0–255 before use, so 300 becomes 255 and -5 becomes 0.
        int normalizedAlpha = alpha <= 255 ? alpha : 255;
        Paint alphaPaint = new Paint();
        alphaPaint.setAlpha(normalizedAlpha);
        Bitmap sourceBitmap = ((BitmapDrawable) source).getBitmap();
        // Drawing through the alpha paint into a fresh ARGB_8888 bitmap bakes the transparency
        // into the new pixels and leaves the source bitmap as it was. With alpha 127 the copy
        // shows at roughly half opacity.
        Bitmap dimmedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        new Canvas(dimmedBitmap).drawBitmap(sourceBitmap, 0.0F, 0.0F, alphaPaint);
        BitmapDrawable dimmedDrawable = new BitmapDrawable(res, dimmedBitmap);
        return dimmedDrawable;
    }

    /**
     * Builds a button image with three looks: the pressed image, a half-alpha copy of the normal
     * image, and the normal image itself.
     */
    private static StateListDrawable createButtonDrawable(Context context, int normalResId, int pressedResId) {
        Resources resources = context.getResources();
        StateListDrawable drawable = new StateListDrawable();
        Drawable normalDrawable = resources.getDrawable(normalResId);
        Drawable dimmedDrawable = withAlpha(resources, normalDrawable, 127);
        Drawable pressedDrawable = resources.getDrawable(pressedResId);
        // StateListDrawable uses the first entry whose state set matches, so the empty set, which
        // matches any state, has to come last. A negative attribute id in a set matches when that
        // state is absent.
        drawable.addState(new int[] { 16842919 }, pressedDrawable);
        drawable.addState(new int[] { -16842910 }, dimmedDrawable);
        drawable.addState(new int[0], normalDrawable);
        return drawable;
    }

    /**
     * Builds the loading text for a download: a failure message when the info is null or its
     * status is 3, a paused message for status 0, and otherwise a percentage with two decimals.
     */
    private String describeDownload(DownloadInfo info) {
        String message;
        if (info == null || info.status == 3) {
            message = getString(R.string.download_failed);
        } else if (info.status == 0) {
            message = getString(R.string.download_pause);
        } else {
            int progress = 0;
            if (info.totalSize > 0) {
                // Progress is kept in hundredths of a percent, so a scale of 10000 means complete.
                // Example: 50 of 200 bytes gives 2500.
                progress = (int) ((float) info.currentSize / info.totalSize * 10000.0F);
            }
            int overallProgress = progress;
            if (info.segmentCount > 1) {
                // With several segments, the finished segments count as whole units. Example: 2500
                // with finishedIndex 1 and 4 segments gives (2500 + 2 × 10000) / 4 = 5625, shown
                // as 56 and 25.
                overallProgress = (progress + (info.finishedIndex + 1) * 10000) / info.segmentCount;
            }
            progress = overallProgress / 100;
            overallProgress = overallProgress % 100;
            message = getString(R.string.download_percent, Integer.valueOf(progress), Integer.valueOf(overallProgress));
        }
        return message;
    }

    /**
     * Changes the music stream volume by a possibly fractional step, shows the volume overlay, and
     * stores the value as the last volume.
     */
    private void adjustVolume(float delta) {
        if (volumeView.getVisibility() != View.VISIBLE) {
            volumeView.setVisibility(View.VISIBLE);
        }
        // The audio manager is created lazily. After onCreate has run setVolume it is normally
        // already set, so this branch only reads the levels again when it is not.
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Example: at 5.4, a step of +0.7 gives 6.1 and sets stream level 6. Values are clamped to
        // the range 0 to maxVolume before use.
        currentVolume = currentVolume + delta;
        if (currentVolume > maxVolume) {
            currentVolume = maxVolume;
        } else if (currentVolume < 0.0F) {
            currentVolume = 0.0F;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, 0);
        Preferences.setLastVolume(this, currentVolume);
        volumeIndicator.setValue(currentVolume / maxVolume);
        // The overlay hides about 3 seconds after the last change: three one-second ticks of
        // hideVolumeRunnable, each repost cancelling the one before.
        volumeHideCountdown = 3;
        handler.removeCallbacks(hideVolumeRunnable);
        handler.postDelayed(hideVolumeRunnable, 1000L);
    }

    /**
     * Queues loadSite on the playback thread after dropping any pending load or site request, so
     * only the newest source request runs. A null script makes loadSite start a new resolution.
     */
    private void sendSourceMessage(int siteIndex, ScriptResult script) {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_DOWNLOADED_VIDEO);
            playerHandler.removeMessages(MSG_SITE);
            Message message = playerHandler.obtainMessage(MSG_SITE);
            message.arg1 = siteIndex;
            message.obj = script;
            playerHandler.sendMessage(message);
        }
    }

    /**
     * Decoder mode 0 always uses hardware decoding, and every mode other than 0 and 2 uses
     * software. Mode 2 depends on the player mode of PlayerPreferences. With decoder 0 or 1, software is
     * used for multi-URL lists when concatenation is on; otherwise it is used when there are extra
     * URLs or the format is neither mp4 nor empty. With decoder 2 or 3, hardware is used only for
     * a single URL whose format is mp4 or empty.
     */
    private boolean shouldUseSoftwareDecode(ScriptResult script) {
        boolean useSoftware = true;
        switch (Preferences.getMediaPlayerType(getApplicationContext())) {
            case 0:
                useSoftware = false;
                break;
            case 2:
                switch (PlayerPreferences.getInstance().getPlayerMode()) {
                    case 0:
                    case 1: {
                        boolean hasExtraAudio = extraUrls != null && extraUrls.length > 0;
                        boolean concatEnabled = PlayerPreferences.getInstance().isConcatEnabled();
                        String type = script != null ? script.suffix : null;
                        if (concatEnabled) {
                            useSoftware = urls != null && urls.length > 1;
                        } else {
                            // && binds tighter than ||. Extra URLs alone force software decoding;
                            // without them only a non-empty type other than mp4 does. Example:
                            // "flv" gives true, while "mp4", "" or null give false.
                            useSoftware = hasExtraAudio || !"mp4".equals(type) && !TextUtils.isEmpty(type);
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        String type = script != null ? script.suffix : null;
                        // Example: one URL with suffix mp4 or no suffix gives hardware; two URLs,
                        // or one URL with suffix "flv", give software.
                        useSoftware = urls == null || urls.length != 1 || !("mp4".equals(type) || TextUtils.isEmpty(type));
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return useSoftware;
    }

    /**
     * Builds one local name per segment by joining savePath, the segment number and the extension,
     * e.g. "dir/v" with segment 2 and "mp4" gives "dir/v2.mp4". Durations start at 0, so
     * preparePlayback skips no segments and resumePlayback fills each length from the player.
     * Nothing is built when there is no download or its segment count is 0.
     */
    @SuppressLint("DefaultLocale")
    private void buildDownloadUrls() {
        if (downloadInfo != null && downloadInfo.segmentCount > 0) {
            int segments = downloadInfo.segmentCount;
            downloadUrls = new String[segments];
            downloadDurations = new int[segments];
            // The extension is read off the download's files once, for all its segments.
            String ext = DownloadManager.getFileExtension(downloadInfo);
            // An empty extension falls back to mp4.
            ext = TextUtils.isEmpty(ext) ? "mp4" : ext;
            for (int i = 0; i < segments; i++) {
                downloadUrls[i] = String.format("%s%d.%s", new Object[] { downloadInfo.savePath, i, ext });
                downloadDurations[i] = 0;
            }
        }
    }

    /**
     * Sets up the playback thread, receivers, views and the default surface, reads the launch
     * extras, then starts the ad and the load. Because the PlaybackThread is started first and
     * requestLoad runs near the end, the load either reaches the new handler or is deferred
     * through pendingPlayerInit.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        definition = PlayerPreferences.getInstance().getDefinition();
        // The thread creates playerHandler on its own Looper. If requestLoad runs before that
        // happens, pendingPlayerInit carries the request over to the thread.
        new PlaybackThread().start();
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        eventBus.register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sysato.tv.intent.action.download_update");
        registerReceiver(downloadReceiver, filter);
        Window window = getWindow();
        // Keeps the screen on for as long as the window is shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        player = new PlayerController();
        player.setPlayerListener(this);
        screenshotHelper = new BatteryTimeMonitor(this);
        setContentView(R.layout.activity_player);
        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        loadingPage = findViewById(R.id.loading_page);
        loadingBackground = findViewById(R.id.loading_bg);
        loadingText = (TextView) findViewById(R.id.loading);
        View surfaceView = findViewById(R.id.player);
        gestureDetector = new GestureDetector(this, gestureListener);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true claims the whole touch sequence, so the gesture detector also
                // receives the move and up events it needs for scrolls, flings and double taps.
                return true;
            }
        });
        controlPanel = findViewById(R.id.control_panel);
        currentTimeText = (TextView) findViewById(R.id.current_time);
        currentTimeText.setText(DeviceAppUtils.formatDuration(0L));
        durationText = (TextView) findViewById(R.id.duration);
        durationText.setText(DeviceAppUtils.formatDuration(0L));
        siteIcon = (ImageView) findViewById(R.id.site_icon);
        siteIcon.setOnClickListener(siteIconClickListener);
        sectionText = (TextView) findViewById(R.id.section);
        videoSiteText = (TextView) findViewById(R.id.video_site);
        playButton = (ImageView) findViewById(R.id.play_btn);
        playButton.setOnClickListener(playClickListener);
        preButton = (ImageView) findViewById(R.id.pre_btn);
        preButton.setOnClickListener(preClickListener);
        preButton.setImageDrawable(createButtonDrawable(this, R.drawable.pre_btn_unselect, R.drawable.pre_btn_select));
        nextButton = (ImageView) findViewById(R.id.next_btn);
        nextButton.setOnClickListener(nextClickListener);
        nextButton
                .setImageDrawable(createButtonDrawable(this, R.drawable.next_btn_unselect, R.drawable.next_btn_select));
        seekBar = (SeekBar) findViewById(R.id.seek);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // The seek bar counts seconds and stays at 0 until updateProgressRunnable learns a
        // duration.
        seekBar.setMax(0);
        seekBar.setProgress(0);
        volumeView = findViewById(R.id.volume);
        volumeIndicator = (PlayerFanView) findViewById(R.id.volume_ind);
        brightnessView = findViewById(R.id.brightness);
        brightnessIndicator = (PlayerFanView) findViewById(R.id.brightness_ind);
        brightnessIndicator.setReverse(true);
        // Restores the last volume and brightness. setBrightness also initialises windowParams,
        // which adjustBrightness later reuses.
        setVolume(Preferences.getLastVolume(this));
        setBrightness(Preferences.getLastBrightness(this));
        infoView = findViewById(R.id.infos);
        systemTimeText = (TextView) findViewById(R.id.system_time);
        findViewById(R.id.return_btn).setOnClickListener(backClickListener);
        videoNameText = (TextView) findViewById(R.id.video_name);
        surfaceContainer = (FrameLayout) findViewById(R.id.surface_container);
        // Default surface for the first playback. preparePlayback replaces it through
        // addSurfaceRunnable only when the decoder mode changes.
        VideoSurfaceView defaultSurface = new VideoSurfaceView(this);
        surfaceContainer.addView(defaultSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        player.setSurfaceView(defaultSurface);
        setScaleMode(0);
        Intent launchIntent = getIntent();
        Bundle arguments = launchIntent.getExtras();
        if (arguments != null) {
            videoId = arguments.getInt("video_id");
            episodeId = arguments.getInt("episode_id", -1);
            siteType = arguments.getString("site_type");
            // cur_position is in ms across the whole episode. preparePlayback later splits it into
            // a segment index and an offset within that segment.
            position = arguments.getInt("cur_position", 0);
            portraitCompany = arguments.getString("portrait_company");
            childrenVideo = arguments.getBoolean("is_children_video");
            portrayPlay = arguments.getBoolean("extra_play_is_portray", false);
            int requestedDefinition = arguments.getInt("definition", -1);
            // A non-negative definition in the intent replaces the stored player preference as
            // well as this activity's copy.
            if (requestedDefinition >= 0) {
                PlayerPreferences.getInstance().setDefinition(requestedDefinition);
                definition = requestedDefinition;
            }
            accumulatedPosition = 0;
            urlIndex = 0;
            Object alsoLikeArray = arguments.getSerializable("extra_also_likes");
            if (alsoLikeArray == null) {
                alsoLikeVideos = null;
            } else if (((Object[]) alsoLikeArray).length == 0) {
                alsoLikeVideos = null;
            }
        }
        bottomInAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        bottomInAnim.setAnimationListener(animationListener);
        bottomOutAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        bottomOutAnim.setAnimationListener(animationListener);
        topInAnim = AnimationUtils.loadAnimation(this, R.anim.top_in);
        topInAnim.setAnimationListener(animationListener);
        topOutAnim = AnimationUtils.loadAnimation(this, R.anim.top_out);
        topOutAnim.setAnimationListener(animationListener);
        disableKeyguard();
        String loadingMessage = getString(R.string.loading_video_data);
        loadingText.setText(loadingMessage);
        loadingPage.setVisibility(View.VISIBLE);
        loadingBackground.setVisibility(View.VISIBLE);
        waitingScript = false;
        handler.post(updateTitleRunnable);
        handler.post(updateProgressRunnable);
        handler.post(updateClockRunnable);
        // For non-VIP users, loadAd sets adPlaying before requestLoad runs, so a source that
        // resolves quickly still waits for the ad to close.
        loadAd();
        requestLoad();
        // The controls start hidden. afterAdClosed, or the first showControls, brings them in.
        controlPanel.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);
    }

    /**
     * Dialog 0 asks the user to confirm leaving. Dialog 4 reports an unusable video URL and offers
     * a retry, another source, or exit. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                AlertDialog.Builder backDialogBuilder = new AlertDialog.Builder(this);
                backDialogBuilder.setTitle(R.string.app_name);
                backDialogBuilder.setMessage(R.string.exit_play);
                backDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // History is saved and the history-update broadcast is sent before
                        // exitPlayer finishes the activity.
                        saveHistory();
                        sendBroadcast(new Intent("com.sysato.tv.intent.action.update_history"));
                        exitPlayer();
                    }
                });
                backDialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling does not resume playback, which exitOrShowDialog had paused.
                        // It only brings the controls back when a video is playing or paused.
                        if (playState == 2 || playState == 3) {
                            showControls();
                        }
                    }
                });
                dialog = backDialogBuilder.create();
                break;
            case 4:
                AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
                errorDialogBuilder.setTitle(R.string.app_name);
                errorDialogBuilder.setMessage(R.string.video_url_error);
                // Not cancelable, so the user has to pick one of the buttons.
                errorDialogBuilder.setCancelable(false);
                // The retry and more-sources buttons are only offered when the feature flag is on
                // and both the video info and the site list are known.
                if (DeviceAppUtils.isFeatureEnabled() && videoInfo != null && videoSite != null) {
                    if (siteIndex >= 0) {
                        errorDialogBuilder.setNeutralButton(R.string.try_current, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Resets the retry budget, then replays the current segment
                                // through restorePosition, whose retryPlayback counts one retry.
                                retryCount = 0;
                                restorePosition(urlIndex, position);
                            }
                        });
                    }
                    if (videoSite.sites.length >= 1) {
                        errorDialogBuilder.setNegativeButton(R.string.try_more, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showOptionMenu();
                            }
                        });
                    }
                }
                errorDialogBuilder.setPositiveButton(R.string.try_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitPlayer();
                    }
                });
                dialog = errorDialogBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * First step of each load (MSG_DOWNLOADED_VIDEO). When a download of this video and episode
     * exists, it switches to local playback through loadSite(-1). In both cases it then fetches
     * the video info, so titles, episodes and sites also become available for a download.
     */
    private void loadDownloadedVideo() {
        playState = -1;
        String loadingMessage = getString(R.string.loading_video_data);
        showLoadingText(loadingMessage);
        downloadInfo = DownloadManager.findDownload(videoId, episodeId);
        if (downloadInfo != null) {
            siteType = downloadInfo.siteType;
            buildDownloadUrls();
            handler.post(updateSiteIconRunnable);
            // The download's boolean definition flag becomes definition 0 when set and 1 when
            // clear. This value goes into the player preferences.
            int decodeMode = downloadInfo.definition ? 0 : 1;
            PlayerPreferences.getInstance().setDefinition(decodeMode);
            playingDownload = true;
            saveHistory();
            loadSite(-1, null);
        }
        loadVideoInfo();
    }

    /**
     * Relative seek by deltaMs, applied on the playback thread to the player's current position.
     * Pending absolute and relative seeks are dropped first.
     */
    private void sendSeekDelta(int deltaMs) {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_SEEK_TO);
            playerHandler.removeMessages(MSG_SEEK);
            Message message = playerHandler.obtainMessage(MSG_SEEK);
            message.arg1 = deltaMs;
            playerHandler.sendMessage(message);
        }
    }

    /**
     * Reads the video info from the cache. On a miss it starts the fetch and returns;
     * onGettingVideoRecommends later re-enters through MSG_VIDEO_INFO. Once info is present the
     * chain continues to loadVideoSite.
     */
    private void loadVideoInfo() {
        if (videoInfo == null) {
            videoInfo = VideoInfoCache.getCachedVideo(videoId);
            if (videoInfo == null) {
                CacheTasks.videoInfoTask(eventBus, videoId);
                return;
            }
            // Clears the stored update mark for this video and refreshes the title, since the
            // title depends on the info.
            VideoDao.clearUpdateMark(videoId);
            handler.post(updateTitleRunnable);
        }
        loadVideoSite();
    }

    /**
     * Fetches the site list once the info is known. Without a download it picks a site and starts
     * loadSite; while a download plays it only records the matching site index.
     */
    private void loadVideoSite() {
        if (videoInfo != null && videoSite == null) {
            // No episode was given: use the id of the first listed episode, or 0 when the info has
            // a count but no list.
            if (episodeId < 0 && videoInfo.episodesCount > 0) {
                episodeId = videoInfo.episodes != null ? videoInfo.episodes[0].id : 0;
            }
            // A null result means the list is being fetched; onGettingVideoSiteRecommends
            // re-enters through MSG_RECOMMEND_SITE.
            videoSite = VideoSiteCache.getSiteAsync(eventBus, videoInfo, episodeId, false);
            if (videoSite != null) {
                int index = findSiteIndex(videoSite, siteType);
                // While a download plays, the site list only sets the site index and refreshes the
                // icon; playback is not restarted.
                if (playingDownload) {
                    if (index >= 0) {
                        currentSiteIndex = index;
                        siteIndex = index;
                        handler.post(updateSiteIconRunnable);
                    }
                } else {
                    // findSiteIndex gives -1 when siteType is null, so playback falls back to the
                    // first site in that case.
                    if (index < 0) {
                        index = 0;
                    }
                    siteType = videoSite.sites[index].type;
                    currentSiteIndex = index;
                    saveHistory();
                    loadSite(index, null);
                }
            }
        }
    }

    /**
     * Runs on the playback thread after addSurfaceRunnable has attached a new surface. It hands
     * the whole playlist to the player with the decoder mode chosen in preparePlayback.
     */
    private void startPlayback() {
        lastActionTime = System.currentTimeMillis();
        player.setDecodeMode(displayMode);
        player.setDataSource(urls, durations, urlIndex, position, headers, extraUrls);
        updateSeekButtons();
    }

    /**
     * Replays the current segment from the saved position and counts the attempt in retryCount,
     * which advanceOrShowError checks.
     */
    private void retryPlayback() {
        lastActionTime = System.currentTimeMillis();
        retryCount += 1;
        player.playSegment(urlIndex, position);
    }

    /**
     * Same replay as retryPlayback, but it counts no retry and does not update lastActionTime.
     */
    private void reloadPlayer() {
        player.playSegment(urlIndex, position);
    }

    /**
     * True when the player has a later segment and the current duration is known. On the last
     * segment it is true only for category 1 or 2 with a later episode by count. Example:
     * episodesCount 10 and episodeId 9 give false.
     */
    private boolean canSeekForward() {
        boolean canSeek = true;
        if (player.hasNextSegment()) {
            if (duration <= 0) {
                canSeek = false;
            }
        } else if (videoInfo == null || videoInfo.category != 1 && videoInfo.category != 2
                || episodeId >= videoInfo.episodesCount - 1) {
            canSeek = false;
        }
        return canSeek;
    }

    /**
     * Mirror of canSeekForward: an earlier segment with a known duration, or an episodic category
     * with episodeId above 0.
     */
    private boolean canSeekBackward() {
        boolean canSeek = true;
        if (player.hasPreviousSegment()) {
            if (duration <= 0) {
                canSeek = false;
            }
        } else if (videoInfo == null || videoInfo.category != 1 && videoInfo.category != 2 || episodeId <= 0) {
            canSeek = false;
        }
        return canSeek;
    }

    /**
     * Next episode number, skipping entries in lostEpisodes, or -1 when there is none. The list
     * must be ascending, because the loop stops at the first entry above the candidate. Example:
     * episodeId 3 with lost [4, 5, 9] steps 4, then 5, and returns 6.
     */
    private int nextEpisodeIndex() {
        int nextIndex = -1;
        if (videoInfo != null && (videoInfo.category == 1 || videoInfo.category == 2)
                && episodeId < videoInfo.episodesCount - 1) {
            nextIndex = episodeId + 1;
            int[] missingEpisodes = videoInfo.lostEpisodes;
            if (missingEpisodes != null) {
                for (int missing : missingEpisodes) {
                    if (nextIndex < missing) {
                        return nextIndex;
                    }
                    if (nextIndex == missing) {
                        nextIndex += 1;
                    }
                }
            }
            if (nextIndex >= videoInfo.episodesCount) {
                nextIndex = -1;
            }
        }
        return nextIndex;
    }

    /**
     * Previous episode number, skipping lost entries by walking the list from its end while the
     * candidate is not above the entry. Example: episodeId 6 with lost [4, 5, 9] gives 5, then 4,
     * then returns 3; episodeId 1 with lost [0] gives -1, which callers treat as none.
     */
    private int previousEpisodeIndex() {
        int previousIndex = -1;
        if (videoInfo != null && (videoInfo.category == 1 || videoInfo.category == 2) && episodeId > 0) {
            previousIndex = episodeId - 1;
            int[] missingEpisodes = videoInfo.lostEpisodes;
            if (missingEpisodes != null) {
                for (int i = missingEpisodes.length - 1; i >= 0 && previousIndex <= missingEpisodes[i]; i--) {
                    if (previousIndex == missingEpisodes[i]) {
                        previousIndex -= 1;
                    }
                }
            }
        }
        return previousIndex;
    }

    /**
     * Works out both flags on the calling thread and applies them to the buttons through a
     * main-thread post.
     */
    private void updateSeekButtons() {
        prevEnabled = canSeekBackward();
        nextEnabled = canSeekForward();
        handler.post(updateButtonsRunnable);
    }

    private void disableSeekButtons() {
        prevEnabled = false;
        nextEnabled = false;
        handler.post(updateButtonsRunnable);
    }

    /**
     * Completion handler. Through skipToNextEpisode it moves to the next segment or the next
     * episode, and exits when there is neither.
     */
    private void playNextEpisode() {
        skipToNextEpisode();
    }

    /**
     * Decides what to do after a failure. Under 3 retries with a URL list, it replays the segment.
     * Otherwise it tries the next site in turn, and shows the error dialog once the rotation comes
     * back to currentSiteIndex or no rotation applies. Example: 3 sites starting at 1 try 2, then
     * 0, then show the dialog.
     */
    private void advanceOrShowError() {
        if (urls == null || retryCount >= 3) {
            if (currentSiteIndex >= 0 && videoSite != null) {
                int nextSiteIndex = (siteIndex + 1) % videoSite.sites.length;
                if (nextSiteIndex != currentSiteIndex) {
                    stopPlaybackState();
                    loadSite(nextSiteIndex, null);
                } else {
                    handler.post(showRetryDialogRunnable);
                }
            } else {
                handler.post(showRetryDialogRunnable);
            }
        } else {
            retryPlayback();
        }
    }

    /**
     * Runs on the playback thread when the player reports prepared. It hides the loading page,
     * records the real duration, marks the state as playing, and starts the position loop and the
     * UI updates.
     */
    private void resumePlayback() {
        if (playState > 0) {
            clearLoadingMessage();
            int playerDuration = player.getDuration();
            if (playerDuration > 0) {
                duration = playerDuration;
                // The player's length replaces the 0 placeholder, e.g. for download segments, so
                // later seeks and the segment skip in preparePlayback can use it.
                durations[urlIndex] = playerDuration;
            }
            // Unknown duration on the first segment starts a 4-second check. onBufferingUpdate
            // cancels it; without buffering progress, autoHideRunnable stops the playback and
            // reports a failure.
            if (duration <= 0 && urlIndex == 0) {
                handler.postDelayed(autoHideRunnable, 4000L);
            }
            updateSeekButtons();
            playState = 2;
            playerHandler.removeMessages(MSG_UPDATE_POSITION);
            playerHandler.sendEmptyMessage(MSG_UPDATE_POSITION);
            handler.post(showPauseRunnable);
            // If the controls were pinned by cancelHideControls, this unpins them and starts the
            // 3-second hide timer.
            if (controlsLocked) {
                scheduleHideControls();
            }
            handler.post(updateProgressRunnable);
            if (playStartTime <= 0L) {
                playStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Restarts the paused player and the position loop, and starts counting watch time again.
     */
    private void resumePlayer() {
        lastActionTime = System.currentTimeMillis();
        player.start();
        playState = 2;
        playerHandler.removeMessages(MSG_UPDATE_POSITION);
        playerHandler.sendEmptyMessage(MSG_UPDATE_POSITION);
        handler.post(showPauseRunnable);
        if (playStartTime <= 0L) {
            playStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Saves the player position and stops the position loop. Elapsed play time goes into
     * watchedSeconds in whole seconds, e.g. 95.7 s adds 95.
     */
    private void pausePlayer() {
        player.pause();
        position = player.getCurrentPosition();
        playState = 3;
        playerHandler.removeMessages(MSG_UPDATE_POSITION);
        handler.post(showPlayRunnable);
        handler.post(updateProgressRunnable);
        if (playStartTime > 0L) {
            watchedSeconds += (int) ((System.currentTimeMillis() - playStartTime) / 1000L);
            playStartTime = 0L;
        }
    }

    /**
     * Stops the player and counts watch time only when the state is above 0, so a repeated call is
     * harmless and playState ends at 0.
     */
    private void stopPlaybackState() {
        if (playState > 0) {
            playState = 0;
            if (playStartTime > 0L) {
                watchedSeconds += (int) ((System.currentTimeMillis() - playStartTime) / 1000L);
                playStartTime = 0L;
            }
            player.stop();
        }
    }

    /**
     * Runs as MSG_EXIT_PLAYER on the playback thread, so myLooper is that thread's Looper and
     * quitting it ends the thread. Clearing playerHandler makes every later request method a
     * no-op.
     */
    private void quitPlayerLooper() {
        stopPlaybackState();
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
        playerHandler = null;
    }

    /**
     * Detaches the service listener and finishes the activity, then asks the playback thread to
     * stop the player and quit its Looper.
     */
    private void exitPlayer() {
        PlayerBaseActivity.setPlayerListener((TVPlayerService.PlayerListener) null);
        finish();
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(MSG_EXIT_PLAYER);
        }
    }

    /**
     * Writes the episode and site, a cover, a title, the total position (accumulatedPosition +
     * position), the segment index and the in-segment offset. Nothing is written for portray play,
     * before any info or download is known, or while finishing is set.
     */
    private void saveHistory() {
        if (!portrayPlay && (videoInfo != null || downloadInfo != null) && !finishing) {
            String name = currentTitle();
            String cover =
                    videoInfo != null ? videoInfo.image : downloadInfo.imageUrl;
            // Children's videos are saved under the video title alone.
            if (childrenVideo && videoInfo != null) {
                VideoDao.saveWatchHistory(videoId, episodeId, siteType, cover, videoInfo.title, accumulatedPosition
                        + position, urlIndex, position);
            } else {
                VideoDao.saveWatchHistory(videoId, episodeId, siteType, cover, name,
                        accumulatedPosition + position, urlIndex, position);
            }
        }
    }

    /**
     * Folds any running play time into watchedSeconds and uploads it with the site type when the
     * video info is known. The counter is reset after any positive total, even one that was not
     * uploaded.
     */
    private void reportWatchTime() {
        if (playStartTime > 0L) {
            watchedSeconds += (int) ((System.currentTimeMillis() - playStartTime) / 1000L);
            playStartTime = 0L;
        }
        if (watchedSeconds > 0) {
            // 上报统计
            if (videoInfo != null) {
                TrackReporter.uploadPlayTrack(TrackReporter.buildPlayJson(this, String.valueOf(videoId), siteType, false,
                        watchedSeconds));
            }
            watchedSeconds = 0;
        }
    }

    /**
     * For users who are neither VIP nor SVIP, replaces any earlier pre-roll with a new one and
     * marks the ad as playing.
     */
    private void loadAd() {
        if (!DeviceAppUtils.isVipUser(getApplication()) && !DeviceAppUtils.isSvipUser(getApplication())) {
            adPlaying = true;
            if (adView != null) {
                adView.destroy();
                mainLayout.removeView(adView);
                adView = null;
            }
            showAd(null);
            // Runs showVipAd on the main thread; showVipAd returns early while the pre-roll still
            // holds adPlaying.
            handler.post(hideAdRunnable);
        }
    }

    /**
     * Creates and requests the pre-roll view. When it has no ad to show, the ad counts as closed
     * at once and the VIP ad is shown in its place.
     */
    private void showAd(String adData) {
        if (adView == null) {
            adView = new AdPreCinemaView(this);
            adView.setVideoId(videoId);
            adView.setPosition("player");
            adView.requestAd(true);
            if (!adView.hasAdView()) {
                afterAdClosed();
                showVipAd();
            } else {
                mainLayout.addView(adView);
                adView.setListener(new AdListener() {
                    @Override
                    public void onReceiveAd(int adId) {
                    }

                    @Override
                    public void onReceiveAdFailed(int adId, int errorId) {
                        // A failed ad and a closed ad take the same path: afterAdClosed, then
                        // showVipAd, posted to the main thread in that order.
                        if (adView != null) {
                            handler.post(showAdRunnable);
                            handler.post(hideAdRunnable);
                        }
                    }

                    @Override
                    public void onAdMessage(String url) {
                        loadWithTimeout(url);
                    }

                    @Override
                    public void onAdShow(int adId) {
                    }

                    @Override
                    public void onAdClosed(int adId) {
                        if (adView != null) {
                            handler.post(showAdRunnable);
                            handler.post(hideAdRunnable);
                        }
                    }
                });
            }
        }
    }

    /**
     * Ends the pre-roll: removes its view, shows the controls pinned open, and resumes loading. It
     * shows the loading page when nothing is resolved yet, and otherwise replays the stored script
     * or download through sendSourceMessage.
     */
    private void afterAdClosed() {
        adPlaying = false;
        if (adView != null) {
            scheduleHideControls();
            AdPreCinemaView old = adView;
            adView = null;
            old.setVisibility(View.GONE);
            mainLayout.removeView(old);
        }
        controlPanel.setVisibility(View.VISIBLE);
        infoView.setVisibility(View.VISIBLE);
        cancelHideControls();
        if (scriptResult == null && downloadInfo == null) {
            handler.post(showLoadingRunnable);
        } else {
            sendSourceMessage(siteIndex, scriptResult);
        }
    }

    /**
     * Uploads a play track with errorCode in the argument that reportWatchTime fills with watched
     * seconds: -1 for a failed source or script, 0 for the buffering check.
     */
    private void reportErrorStat(int errorCode) {
        TrackReporter.uploadPlayTrack(TrackReporter.buildPlayJson(this, String.valueOf(videoId), siteType, false, errorCode));
    }

    /**
     * Adds a fresh VIP ad view for the current video and episode when the feature flag is on and
     * no pre-roll is playing, removing the previous view first.
     */
    private void showVipAd() {
        if (DeviceAppUtils.isFeatureEnabled() && !adPlaying) {
            if (vipAdView != null) {
                mainLayout.removeView(vipAdView);
            }
            vipAdView = new AdVideoView(this);
            vipAdView.setCloseButton(getString(R.string.watching_buy_back));
            vipAdView.setVideoId(videoId);
            vipAdView.setEpisodeId(episodeId);
            vipAdView.setDetailEnable(true);
            vipAdView.setListener(new AdListener() {
                @Override
                public void onReceiveAd(int adId) {
                }

                @Override
                public void onReceiveAdFailed(int adId, int errorId) {
                }

                @Override
                public void onAdMessage(String url) {
                    vipAdView.handleBack();
                    loadWithTimeout(url);
                }

                @Override
                public void onAdShow(int adId) {
                }

                @Override
                public void onAdClosed(int adId) {
                }
            });
            mainLayout.addView(vipAdView);
        }
    }

    /**
     * Creates the keyguard lock lazily. A failure leaves it null, and enableKeyguard and
     * disableKeyguard then do nothing.
     */
    private KeyguardManager.KeyguardLock getKeyguardLock() {
        if (keyguardLock == null) {
            try {
                KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                keyguardLock = manager.newKeyguardLock("SCService");
            } catch (Exception e) {
                keyguardLock = null;
            }
        }
        return keyguardLock;
    }

    /**
     * Absolute counterpart of adjustVolume. It clamps the value to the range 0 to maxVolume and
     * stores it, without showing the overlay.
     */
    private void setVolume(float volume) {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        currentVolume = volume;
        if (currentVolume > maxVolume) {
            currentVolume = maxVolume;
        } else if (currentVolume < 0.0F) {
            currentVolume = 0.0F;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, 0);
        Preferences.setLastVolume(this, currentVolume);
        volumeIndicator.setValue(currentVolume / maxVolume);
    }

    private void enableKeyguard() {
        KeyguardManager.KeyguardLock lock = getKeyguardLock();
        if (lock != null) {
            lock.reenableKeyguard();
        }
    }

    private void disableKeyguard() {
        KeyguardManager.KeyguardLock lock = getKeyguardLock();
        if (lock != null) {
            lock.disableKeyguard();
        }
    }

    /**
     * Non-null only between requestAudioFocus and abandonAudioFocus, which makes a repeated
     * abandon harmless.
     */
    private AudioManager focusAudioManager;
    /**
     * Focus changes are ignored, so losing focus does not pause playback.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private void requestAudioFocus() {
        if (focusAudioManager == null) {
            focusAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (focusAudioManager != null) {
            focusAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            // While focus is held, the system setting "headsetowner" holds a class name;
            // abandonAudioFocus resets it to an empty string.
            Settings.System.putString(getContentResolver(), "headsetowner", "com.sysato.kankan.activity.PlayerActivity");
        }
    }

    private void abandonAudioFocus() {
        if (focusAudioManager != null) {
            focusAudioManager.abandonAudioFocus(audioFocusListener);
            focusAudioManager = null;
            Settings.System.putString(getContentResolver(), "headsetowner", "");
        }
    }

    /**
     * Runs 4 seconds after the first segment was prepared with an unknown duration and no
     * buffering update since. It marks playback stopped, reports error code 0, and hands over to
     * advanceOrShowError.
     */
    Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            playState = 0;
            reportErrorStat(0);
            requestCheckComplete();
        }
    };
    private Runnable hideAdRunnable = new Runnable() {
        @Override
        public void run() {
            showVipAd();
        }
    };
    private long lastActionTime = 0L;
    private Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            afterAdClosed();
        }
    };
    /**
     * Restarts the whole chain for a new episode or video: a fresh pre-roll first, then
     * requestLoad.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadAd();
            requestLoad();
        }
    };
    /**
     * Resets the retry budget so that a retry from the dialog starts counting from zero.
     */
    private Runnable showRetryDialogRunnable = new Runnable() {
        @Override
        public void run() {
            retryCount = 0;
            showDialog(4);
        }
    };
    /**
     * Reports the play state to the notification once a second. onStart starts it and onStop
     * removes it through removeSeekCallbacks.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            reportPlayback();
            handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Counts volumeHideCountdown down once a second and hides the overlay at 0. It removes itself
     * before reposting so only one tick is ever queued.
     */
    private Runnable hideVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(hideVolumeRunnable);
            volumeHideCountdown -= 1;
            if (volumeHideCountdown <= 0) {
                volumeView.setVisibility(View.GONE);
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };
    private Runnable hideBrightnessRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(hideBrightnessRunnable);
            brightnessHideCountdown -= 1;
            if (brightnessHideCountdown <= 0) {
                brightnessView.setVisibility(View.GONE);
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Re-applies the scale mode after the video size changes.
     */
    private Runnable updateSizeRunnable = new Runnable() {
        @Override
        public void run() {
            applyVideoScale(scaleMode);
        }
    };
    private Runnable updateClockRunnable = new Runnable() {
        @Override
        public void run() {
            systemTimeText.setText(screenshotHelper.getCurrentTime());
        }
    };
    /**
     * Repeats every second while a download plays, showing how far the download has got. It stops
     * by itself once playingDownload is cleared; switchUrl and removeSeekCallbacks also cancel it.
     */
    private Runnable downloadProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (downloadInfo != null && playingDownload) {
                String progressText = describeDownload(downloadInfo);
                loadingText.setText(progressText);
                handler.postDelayed(this, 1000L);
            }
        }
    };
    private Runnable updateTitleRunnable = new Runnable() {
        @Override
        public void run() {
            videoNameText.setText(currentTitle());
        }
    };
    private Runnable showPlayRunnable = new Runnable() {
        @Override
        public void run() {
            playButton.setImageResource(R.drawable.play_btn);
        }
    };
    /**
     * Shows "segment x of n" for multi-segment sources and hides the label for a single URL.
     * urlIndex 0 of 3 shows 1 and 3.
     */
    private Runnable updateSectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (urls != null && urls.length > 1) {
                sectionText.setText(getString(R.string.video_section, new Object[] { urlIndex + 1, urls.length }));
                sectionText.setVisibility(View.VISIBLE);
            } else {
                sectionText.setVisibility(View.GONE);
            }
        }
    };
    /**
     * When true, showControls and hideControls do nothing, leaving the controls as they are.
     * cancelHideControls sets it and scheduleHideControls clears it.
     */
    private boolean controlsLocked = false;
    private Runnable showPauseRunnable = new Runnable() {
        @Override
        public void run() {
            playButton.setImageResource(R.drawable.pause_btn);
        }
    };
    /**
     * Visibility is set again when each animation ends, so an out animation leaves its view GONE
     * and an in animation leaves it VISIBLE.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == bottomInAnim) {
                controlPanel.setVisibility(View.VISIBLE);
            } else if (animation == bottomOutAnim) {
                controlPanel.setVisibility(View.GONE);
            } else if (animation == topInAnim) {
                infoView.setVisibility(View.VISIBLE);
            } else if (animation == topOutAnim) {
                infoView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };
    private Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            showControls();
        }
    };
    /**
     * Used after a source or episode change: show the controls, then pin them so they stay up
     * while loading.
     */
    private Runnable resetControlsRunnable = new Runnable() {
        @Override
        public void run() {
            showControls();
            cancelHideControls();
        }
    };
    /**
     * Shows the loading page with titleText when titleResId is negative, and otherwise with that
     * string resource. A missing resource gives an empty text.
     */
    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (titleResId < 0) {
                loadingText.setText(titleText);
            } else {
                String loadingMessage = "";
                try {
                    loadingMessage = getString(titleResId);
                } catch (Resources.NotFoundException e) {
                }
                loadingText.setText(loadingMessage);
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
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    /**
     * The play button toggles only between playing (2) and paused (3); it does nothing during
     * loading or preparing.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (playState == 2) {
                requestPause();
                showControls();
            } else if (playState == 3) {
                requestResume();
                showControls();
            }
        }
    };
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exitOrShowDialog();
        }
    };
    /**
     * The bar works in seconds. Only user drags update the time label, and the seek in ms is sent
     * when the drag ends.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        private int progress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int seconds, boolean fromUser) {
            if (fromUser) {
                progress = seconds;
                String timeText = DeviceAppUtils.formatDuration(progress * 1000);
                currentTimeText.setText(timeText);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            cancelHideControls();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the dragged position, in ms, to the playback thread and restarts the 3-second
            // hide timer, which onStartTrackingTouch had cancelled.
            sendSeek(progress * 1000);
            scheduleHideControls();
            showControls();
        }
    };
    /**
     * Touch controls, all ignored while the pre-roll plays: double tap toggles pause, horizontal
     * fling seeks 15 s, vertical drags at the edges set brightness or volume, and single tap
     * toggles the controls.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (!adPlaying) {
                if (playState == 2) {
                    requestPause();
                    showControls();
                } else if (playState == 3) {
                    requestResume();
                    showControls();
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return super.onDoubleTapEvent(event);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return super.onDown(event);
        }

        // A mostly horizontal fling faster than 200 px/s, while playing or paused, seeks 15 s
        // forward when it goes right and 15 s back when it goes left, relative to the player's
        // current position.
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            boolean updated = true;
            if (!adPlaying) {
                if ((playState == 2 || playState == 3) && Math.abs(velocityX) > Math.abs(velocityY)
                        && Math.abs(velocityX) > 200.0F) {
                    if (velocityX > 0.0F) {
                        sendSeekDelta(15000);
                    } else {
                        sendSeekDelta(-15000);
                    }
                } else {
                    updated = super.onScroll(event1, event2, velocityX, velocityY);
                }
            }
            return updated;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            super.onLongPress(event);
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            boolean updated = true;
            if (adPlaying) {
                return updated;
            } else {
                float currentX = event2.getX();
                float startX = event1.getX();
                float currentY = event2.getY();
                float startY = event1.getY();
                // The angle compares total vertical and horizontal travel, and above 1 the drag
                // counts as vertical. Example: from (100, 500) to (110, 300) gives 20. With no
                // horizontal travel the float division gives Infinity, which also counts as
                // vertical.
                float angle = Math.abs((startY - currentY) / (startX - currentX));
                if (angle > 1.0F) {
                    // Only the outer quarters of the screen react: with a width of 1920, x below
                    // 480 sets brightness and x above 1440 sets volume.
                    int leftLimit = screenWidth / 4;
                    int rightLimit = screenWidth * 3 / 4;
                    if (currentX < leftLimit) {
                        // distanceY is the travel since the last scroll event and is positive when
                        // the finger moves up, so dragging up raises the value. 100 px gives +0.02
                        // brightness or +0.5 volume levels.
                        adjustBrightness(distanceY / 5000.0F);
                    } else if (currentX > rightLimit) {
                        adjustVolume(distanceY / 200.0F);
                    }
                }
                updated = super.onFling(event1, event2, distanceX, distanceY);
            }
            return updated;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            super.onShowPress(event);
        }

        // A single tap is confirmed only once no double tap follows, so pausing with a double tap
        // does not also toggle the controls.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (!adPlaying) {
                toggleControls();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return super.onSingleTapUp(event);
        }
    };

    // 显示/屏幕
    private boolean prevEnabled;// 上一集是否有效
    /**
     * Worked out on the playback thread by updateSeekButtons or disableSeekButtons, and applied on
     * the main thread by updateButtonsRunnable.
     */
    private boolean nextEnabled;// 下一集是否有效
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Queues a skip back on the playback thread; skipToPreviousEpisode chooses between the
     * previous segment and the previous episode.
     */
    private View.OnClickListener preClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            requestPreviousEpisode();
            showControls();
        }
    };
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            requestNextEpisode();
            showControls();
        }
    };
    /**
     * Moves the held-key seek target by seekStep every 100 ms and refreshes the progress display.
     * At 0 or at the duration it clamps and stops repeating until endSeek sends the target.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(seekRunnable);
            pendingSeekPosition = pendingSeekPosition + seekStep;
            if (pendingSeekPosition < 0) {
                pendingSeekPosition = 0;
                handler.post(updateProgressRunnable);
            } else if (pendingSeekPosition > duration) {
                pendingSeekPosition = duration;
                handler.post(updateProgressRunnable);
            } else {
                handler.post(updateProgressRunnable);
                handler.postDelayed(seekRunnable, 100L);
            }
        }
    };
    /**
     * Commands from the background service. onStart registers this listener, and onStop and
     * exitPlayer clear it.
     */
    private TVPlayerService.PlayerListener serviceListener = new TVPlayerService.PlayerListener() {
        // Switches to another episode id of the same video: dismisses any open dialog, saves
        // history and watch time, stops the player, clears the source, and restarts the load chain
        // from position 0.
        @Override
        public void onPageChanged(int newEpisodeId) {
            dismissDialogSafely(4);
            dismissDialogSafely(0);
            if (newEpisodeId != episodeId) {
                saveHistory();
                reportWatchTime();
                requestPauseState();
                ScriptUtils.release(scriptResult);
                waitingScript = false;
                scriptResult = null;
                videoSite = null;
                urls = null;
                durations = null;
                headers = null;
                urlIndex = 0;
                accumulatedPosition = 0;
                episodeId = newEpisodeId;
                position = 0;
                duration = 0;
                bufferedPercent = 0;
                handler.post(updateProgressRunnable);
                handler.post(updateTitleRunnable);
                handler.post(updateSectionRunnable);
                handler.post(loadRunnable);
                handler.post(resetControlsRunnable);
            }
        }

        // true resumes paused playback and false pauses running playback; other states are left
        // alone.
        @Override
        public void onNetworkChanged(boolean isPlaying) {
            if (isPlaying) {
                if (playState == 3) {
                    requestResume();
                    showControls();
                }
            } else {
                if (playState == 2) {
                    requestPause();
                    showControls();
                }
            }
        }

        // Changes the definition of a stream with a known site list: stops the player and reloads
        // the same site with a new script request.
        @Override
        public void onStateChanged(int definition) {
            if (!playingDownload && definition != PlayerPreferences.getInstance().getDefinition()
                    && videoSite != null && videoSite.sites != null) {
                PlayerPreferences.getInstance().setDefinition(definition);
                PlayerActivity.this.definition = definition;
                saveHistory();
                reportWatchTime();
                requestPauseState();
                String message = getString(R.string.loading_video_data);
                showLoadingText(message);
                disableSeekButtons();
                currentSiteIndex = -1;
                // The total position is folded into position with urlIndex set to 0, so
                // preparePlayback walks forward to the right segment. Example: durations [600000,
                // 600000] at segment 1 offset 100000 give position 700000, which lands back on
                // segment 1 at offset 100000.
                position = position + accumulatedPosition;
                accumulatedPosition = 0;
                duration = 0;
                urlIndex = 0;
                urls = null;
                durations = null;
                headers = null;
                extraUrls = null;
                handler.post(updateProgressRunnable);
                playingDownload = false;
                sendSourceMessage(siteIndex, null);
                handler.post(resetControlsRunnable);
            }
        }

        // Switches to a new video: clears the info, site and source, applies the start position
        // and an optional definition, and restarts the load chain with a fresh ad.
        @Override
        public void onPlayVideo(int videoId, int episodeId, String type, int startPos, int definition) {
            dismissDialogSafely(4);
            dismissDialogSafely(0);
            saveHistory();
            reportWatchTime();
            requestPauseState();
            ScriptUtils.release(scriptResult);
            waitingScript = false;
            scriptResult = null;
            videoSite = null;
            urls = null;
            durations = null;
            headers = null;
            PlayerActivity.this.videoId = videoId;
            videoInfo = null;
            playingDownload = false;
            PlayerActivity.this.episodeId = episodeId;
            siteType = type;
            accumulatedPosition = 0;
            position = startPos;
            urlIndex = 0;
            handler.post(updateProgressRunnable);
            handler.post(updateTitleRunnable);
            handler.post(updateSectionRunnable);
            handler.post(updateSiteIconRunnable);
            if (definition >= 0) {
                PlayerPreferences.getInstance().setDefinition(definition);
                PlayerActivity.this.definition = definition;
            }
            handler.post(loadRunnable);
            handler.post(resetControlsRunnable);
        }

        // Seeks to the given number of seconds within the current segment.
        @Override
        public void onBuffering(int seconds) {
            sendSeek(seconds * 1000);
        }

        // Sets the volume from a 0–255 value, the same scale reportPlayback uses. Example: 128
        // with maxVolume 15 gives 7.53, which sets stream level 7.
        @Override
        public void onError(int volume) {
            setVolume((float) volume * maxVolume / 255.0F);
        }

        // Moves one segment towards step by pressing the previous or next button only when that
        // button is enabled, so a jump of several segments moves one at a time. A negative step
        // presses previous whatever its state.
        @Override
        public void onProgress(int step) {
            if (step >= 0) {
                if (step == urlIndex) {
                    return;
                }
                if (step < urlIndex) {
                    if (preButton.isEnabled()) {
                        preButton.performClick();
                    }
                } else {
                    if (step > urlIndex && nextButton.isEnabled()) {
                        nextButton.performClick();
                    }
                }
            } else {
                preButton.performClick();
            }
        }
    };
    private Runnable updateButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            preButton.setEnabled(prevEnabled);
            nextButton.setEnabled(nextEnabled);
        }
    };
    /**
     * Answers from the option panel. Decoder, definition, source and episode changes each stop the
     * player and reload what is needed.
     */
    private PlayerOptionPanel.PlayerOptionListener optionListener = new PlayerOptionPanel.PlayerOptionListener() {
        // Stores the decoder type and the matching player mode: type 0 selects mode 1, and types 1
        // and 2 select mode 2 on SDK versions above 18 and mode 3 otherwise.
        @Override
        public void onDecodingClicked(int mode) {
            if (Preferences.getMediaPlayerType(getApplicationContext()) != mode) {
                switch (mode) {
                    case 0:
                        Preferences.setMediaPlayerType(getApplicationContext(), 0);
                        PlayerPreferences.getInstance().setPlayerMode(1);
                        break;
                    case 1:
                        Preferences.setMediaPlayerType(getApplicationContext(), 1);
                        if (Build.VERSION.SDK_INT > 18) {
                            PlayerPreferences.getInstance().setPlayerMode(2);
                        } else {
                            PlayerPreferences.getInstance().setPlayerMode(3);
                        }
                        break;
                    case 2:
                        Preferences.setMediaPlayerType(getApplicationContext(), 2);
                        if (Build.VERSION.SDK_INT > 18) {
                            PlayerPreferences.getInstance().setPlayerMode(2);
                        } else {
                            PlayerPreferences.getInstance().setPlayerMode(3);
                        }
                        break;
                    default:
                        break;
                }
                // A download only needs a new decoder choice; a stream with sites is reloaded from
                // the current total position, like a definition change.
                if (playingDownload) {
                    useSoftDecode = shouldUseSoftwareDecodeForDownload(downloadInfo);
                } else if (videoSite != null && videoSite.sites != null) {
                    saveHistory();
                    requestPauseState();
                    currentSiteIndex = -1;
                    position = position + accumulatedPosition;
                    accumulatedPosition = 0;
                    duration = 0;
                    urlIndex = 0;
                    urls = null;
                    durations = null;
                    headers = null;
                    extraUrls = null;
                    handler.post(updateProgressRunnable);
                    handler.post(updateSectionRunnable);
                    disableSeekButtons();
                    sendSourceMessage(siteIndex, null);
                    handler.post(resetControlsRunnable);
                    return;
                }
                // Reached for downloads, and for a stream without a site list; it prepares again
                // with the current source.
                preparePlayback(useSoftDecode);
            }
        }

        // Stores the new definition in every case. Only a stream with a site list that is not a
        // download is reloaded; in any other case the value takes effect on the next load.
        @Override
        public void onDefinitionClicked(int definition) {
            // The panel passes the stored value of the definition picked.
            int newDefinition = definition;
            if (newDefinition != PlayerActivity.this.definition) {
                PlayerActivity.this.definition = newDefinition;
                PlayerPreferences.getInstance().setDefinition(PlayerActivity.this.definition);
                if (videoSite != null && videoSite.sites != null && !playingDownload) {
                    saveHistory();
                    reportWatchTime();
                    requestPauseState();
                    currentSiteIndex = -1;
                    position = position + accumulatedPosition;
                    accumulatedPosition = 0;
                    duration = 0;
                    urlIndex = 0;
                    urls = null;
                    durations = null;
                    headers = null;
                    extraUrls = null;
                    handler.post(updateProgressRunnable);
                    handler.post(updateSectionRunnable);
                    disableSeekButtons();
                    sendSourceMessage(siteIndex, null);
                    handler.post(resetControlsRunnable);
                }
            }
        }

        // Switches to another source site of the same episode and keeps the total position, in the
        // same way as a definition change.
        @Override
        public void onSourceClicked(int index) {
            if (index != siteIndex && videoSite != null && videoSite.sites != null) {
                requestPauseState();
                reportWatchTime();
                saveHistory();
                String message = getString(R.string.loading_video_data);
                showLoadingText(message);
                disableSeekButtons();
                currentSiteIndex = -1;
                siteType = videoSite.sites[index].type;
                position = position + accumulatedPosition;
                accumulatedPosition = 0;
                duration = 0;
                urlIndex = 0;
                urls = null;
                durations = null;
                headers = null;
                extraUrls = null;
                siteIndex = index;
                handler.post(updateProgressRunnable);
                handler.post(updateSectionRunnable);
                handler.post(updateSiteIconRunnable);
                playingDownload = false;
                sendSourceMessage(siteIndex, null);
                handler.post(resetControlsRunnable);
            }
        }

        @Override
        public void onSourceFocused(int index) {
        }

        // The argument is taken as a position in the episode list when it is in range and turned
        // into that episode's id; otherwise it is used as an id. A different episode restarts the
        // load from 0 and refreshes the VIP ad for it.
        @Override
        public void onEpisodeClicked(int episodeIndex) {
            if (videoInfo.episodes != null && episodeIndex >= 0 && episodeIndex < videoInfo.episodes.length
                    && videoInfo.episodes[episodeIndex] != null) {
                episodeIndex = videoInfo.episodes[episodeIndex].id;
            }
            if (episodeId != episodeIndex) {
                saveHistory();
                reportWatchTime();
                requestPauseState();
                disableSeekButtons();
                ScriptUtils.release(scriptResult);
                waitingScript = false;
                scriptResult = null;
                urls = null;
                durations = null;
                headers = null;
                extraUrls = null;
                urlIndex = 0;
                episodeId = episodeIndex;
                videoSite = null;
                position = 0;
                duration = 0;
                bufferedPercent = 0;
                handler.post(updateProgressRunnable);
                handler.post(updateTitleRunnable);
                handler.post(updateSectionRunnable);
                playingDownload = false;
                handler.post(loadRunnable);
                handler.post(resetControlsRunnable);
                if (vipAdView != null) {
                    vipAdView.setEpisodeId(episodeId);
                    vipAdView.refresh();
                }
            }
        }

        @Override
        public void onEpisodeFocused(int index) {
        }

        @Override
        public void onDefinitionFocused(int index) {
        }

        @Override
        public void onDecodingFocused(int index) {
        }

        // Clearing optionMenu sends keys back to dispatchKeyEvent's own handling and lets the
        // controls hide again.
        @Override
        public void onPanelClosed() {
            optionMenu = null;
            scheduleHideControls();
        }
    };

    /**
     * Opens the option panel when no pre-roll plays, info and a non-empty site list are known, and
     * no panel is open yet. The controls stay pinned until the panel closes.
     */
    private void showOptionMenu() {
        if (!adPlaying && videoInfo != null && videoSite != null && videoSite.sites.length > 0 && optionMenu == null) {
            optionMenu = new PlayerOptionPanel(this);
            optionMenu.setData(this, videoInfo, findEpisodeIndex(videoInfo, episodeId),
                    videoSite, siteIndex, PlayerPreferences.getInstance().getDefinition(),
                    downloadInfo, Preferences.getMediaPlayerType(this));
            optionMenu.setOptionListener(optionListener);
            optionMenu.attachTo(mainLayout);
            cancelHideControls();
        }
    }

    private View.OnClickListener siteIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOptionMenu();
        }
    };
    /**
     * Shows the held-seek target when one is active, and otherwise the saved position, clamped to
     * the range 0 to duration. The bar works in seconds: 65400 of 600000 ms sets progress 65 of
     * 600.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            int position = pendingSeekPosition >= 0 ? pendingSeekPosition : PlayerActivity.this.position;
            int duration = PlayerActivity.this.duration;

            if (position < 0) {
                position = 0;
            }

            if (position > duration) {
                position = duration;
            }

            currentTimeText.setText(DeviceAppUtils.formatDuration(position));
            durationText.setText(DeviceAppUtils.formatDuration(duration));
            seekBar.setMax(duration / 1000);
            seekBar.setProgress(position / 1000);
        }
    };
    /**
     * Shows the logo and name of the current site. Without a valid site it falls back to the
     * download's logo or the default icon and hides the name.
     */
    private Runnable updateSiteIconRunnable = new Runnable() {
        @Override
        public void run() {
            int realSiteIndex = siteIndex;
            if (videoSite != null && realSiteIndex >= 0 && realSiteIndex < videoSite.sites.length) {
                VideoSite.Site site = videoSite.sites[realSiteIndex];
                ImageLoader.load(site.logo, siteIcon, R.drawable.video_sources_default);
                videoSiteText.setVisibility(View.VISIBLE);
                videoSiteText.setText("");
                videoSiteText.setText(getString(R.string.video_source, site.name));
            } else {
                if (downloadInfo != null) {
                    ImageLoader.load(downloadInfo.siteLogo, siteIcon, R.drawable.video_sources_default);
                } else {
                    siteIcon.setImageResource(R.drawable.video_sources_default);
                }
                videoSiteText.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * On the main thread, replaces the video surface with a new one and only then asks the
     * playback thread to start, so the player receives its data on the new surface.
     */
    private Runnable addSurfaceRunnable = new Runnable() {
        @Override
        public void run() {
            surfaceContainer.removeAllViews();
            VideoSurfaceView surfaceView = new VideoSurfaceView(PlayerActivity.this);
            surfaceContainer.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            player.setSurfaceView(surfaceView);
            playerHandler.removeMessages(MSG_START_PLAYBACK);
            playerHandler.sendEmptyMessage(MSG_START_PLAYBACK);
        }
    };

    /**
     * Changes window brightness by delta, clamped to 0.01–1, shows the brightness overlay, and
     * stores the value. The overlay hides after 3 one-second ticks, as for volume.
     */
    private void adjustBrightness(float delta) {
        if (brightnessView.getVisibility() != View.VISIBLE) {
            brightnessView.setVisibility(View.VISIBLE);
        }

        if (windowParams == null) {
            windowParams = getWindow().getAttributes();
            brightness = windowParams.screenBrightness;
        }

        brightness += delta;
        if (brightness >= 1.f) {
            brightness = 1.f;
        } else if (brightness <= 0.01f) {
            brightness = 0.01f;
        }

        windowParams.screenBrightness = brightness;
        getWindow().setAttributes(windowParams);
        Preferences.setLastBrightness(this, brightness);
        brightnessIndicator.setValue(brightness);
        brightnessHideCountdown = 3;
        handler.removeCallbacks(hideBrightnessRunnable);
        handler.postDelayed(hideBrightnessRunnable, 1000L);
    }

    /**
     * Accepts modes 0 to 3 and ignores a repeat of the current mode.
     */
    private void setScaleMode(int mode) {
        if (mode != scaleMode && mode >= 0 && mode <= 3) {
            scaleMode = mode;
            applyVideoScale(mode);
        }
    }

    /**
     * A titleResId of -1 makes showLoadingRunnable use this text. While the pre-roll plays, the
     * text is stored but not shown.
     */
    private void showLoadingText(String message) {
        titleResId = -1;
        titleText = message;
        if (!adPlaying) {
            handler.post(showLoadingRunnable);
        }
    }

    /**
     * Points playback at a site (or at the download when siteIndex is -1) and fills urls,
     * durations, headers and extraUrls. Without a ready script it starts resolution and returns;
     * the answer comes back through scriptCallback and sendSourceMessage with the script.
     * Otherwise it goes on to preparePlayback.
     */
    private void loadSite(int siteIndex, ScriptResult script) {
        lastActionTime = System.currentTimeMillis();
        // Runs only while loading, stopped or preparing, and only once either a download or both
        // the info and the site list are known; any other call is dropped.
        if ((playState == -1 || playState == 0 || playState == 1)
                && (downloadInfo != null || videoInfo != null && videoSite != null)) {
            this.siteIndex = siteIndex;
            // Choosing the site the download came from switches to the local files.
            if (siteIndex >= 0 && videoSite != null && downloadInfo != null && downloadInfo.siteType != null
                    && downloadInfo.siteType.equals(videoSite.sites[siteIndex].type)) {
                playingDownload = true;
            }
            if (videoSite != null && videoSite.sites != null && siteIndex >= 0) {
                siteType = videoSite.sites[siteIndex].type;
            }
            handler.post(updateSiteIconRunnable);
            if (playingDownload) {
                urls = downloadUrls;
                durations = downloadDurations;
                headers = null;
                extraUrls = null;
                // urls, headers and extraUrls must be assigned before the decoder choice, because
                // both choosers read these fields.
                useSoftDecode = shouldUseSoftwareDecodeForDownload(downloadInfo);
            } else {
                VideoSite.Site site = videoSite.sites[siteIndex];
                if (script == null || script.urls == null) {
                    waitingScript = true;
                    Bundle callbackData = new Bundle();
                    callbackData.putInt("video_id", videoId);
                    callbackData.putInt("episode_id", episodeId);
                    callbackData.putInt("site_index", this.siteIndex);
                    callbackData.putInt("definition", definition);
                    showLoadingText(getString(R.string.loading_video_data));
                    // The definition travels in callbackData so that stale answers can be told
                    // apart; the boolean passed to the resolver is true only for definition 1.
                    ScriptUtils.resolveAsync(site.script, definition == 1, scriptCallback, callbackData);
                    urls = null;
                    return;
                }
                urls = script.urls;
                durations = script.durations;
                if (script.headers != null) {
                    headers = new HashMap<>();
                    // Headers come as alternating keys and values, and each value is stored with a
                    // leading space. Example: ["A", "1", "B"] gives A → " 1"; the unpaired "B" is
                    // dropped.
                    int length = script.headers.length;
                    // 请求头以键、值交替的方式给出
                    for (int i = 0; i < length - 1; i += 2) {
                        headers.put(script.headers[i], " " + script.headers[i + 1]);
                    }
                } else {
                    headers = null;
                }
                if (script.bytes != null) {
                    extraUrls = script.bytes;
                } else {
                    extraUrls = null;
                }
                useSoftDecode = shouldUseSoftwareDecode(script);
            }
            handler.post(updateSectionRunnable);
            // A freshly loaded site starts with a full retry budget.
            retryCount = 0;
            preparePlayback(useSoftDecode);
        }
    }

    /**
     * Starts playing urls from urlIndex and position with the chosen decoder. Problems lead to
     * advanceOrShowError: a missing download, an invalid site, or an empty list. Nothing happens
     * while the pre-roll plays or the activity is paused; afterAdClosed and onResume trigger it
     * again.
     */
    private void preparePlayback(boolean software) {
        int usedDecode = 0;
        lastActionTime = System.currentTimeMillis();
        if (!adPlaying && !paused) {
            if (playingDownload) {
                if (downloadInfo == null) {
                    advanceOrShowError();
                    return;
                }

                // A segment that is not downloaded yet shows the download progress instead of the
                // connect message.
                if (urlIndex > downloadInfo.finishedIndex) {
                    handler.post(downloadProgressRunnable);
                }
            } else {
                if (videoSite == null || videoSite.sites == null
                        || siteIndex < 0 || siteIndex >= videoSite.sites.length) {
                    advanceOrShowError();
                    return;
                }

                String siteDescription;
                VideoSite.Site site = videoSite.sites[siteIndex];
                // The loading text names the site (or its type when it has no name), then its site
                // field, or its name when that field is empty.
                String siteName = site.name != null ? site.name : site.type;
                if (TextUtils.isEmpty(site.site)) {
                    siteDescription = site.name;
                } else {
                    siteDescription = site.site;
                }
                showLoadingText(String.format(getString(R.string.loading_connect), siteName, siteDescription));
            }

            if (urls != null && urls.length > 0) {
                playState = 1;
                if (urlIndex < 0 || urlIndex >= urls.length) {
                    urlIndex = 0;
                }

                // 跳过起始位置之前已经播完的分段
                while (urlIndex < urls.length - 1 && durations[urlIndex] > 0
                        && position >= durations[urlIndex]) {
                    // Example: durations [600000, 600000, 600000] and position 1300000 skip two
                    // segments, leaving urlIndex 2, position 100000 and accumulatedPosition
                    // 1200000. A duration of 0 stops the walk, and the last segment is never
                    // skipped.
                    accumulatedPosition += durations[urlIndex];
                    position -= durations[urlIndex];
                    urlIndex++;
                }

                handler.post(updateProgressRunnable);
                // The controls appear only when starting from the first segment.
                if (urlIndex == 0) {
                    handler.post(showControlsRunnable);
                }

                duration = durations[urlIndex];
                if (software) {
                    usedDecode = 1;
                }

                // After the first playback, a change of decoder mode needs a new surface:
                // addSurfaceRunnable swaps it and then startPlayback sets the data. When the mode
                // is unchanged, or on the first playback, the data goes to the player directly.
                if (displayMode != -1 && displayMode != usedDecode) {
                    displayMode = usedDecode;
                    handler.post(addSurfaceRunnable);
                } else {
                    displayMode = usedDecode;
                    player.setDecodeMode(usedDecode);
                    player.setDataSource(urls, durations, urlIndex, position, headers, extraUrls);
                }
            } else {
                advanceOrShowError();
            }
        }
    }

    /**
     * Absolute counterpart of adjustBrightness without the overlay. Called from onCreate, it is
     * also what first sets windowParams.
     */
    private void setBrightness(float brightness2) {
        if (windowParams == null) {
            windowParams = getWindow().getAttributes();
        }

        brightness = brightness2;
        if (brightness >= 1.f) {
            brightness = 1.f;
        } else if (brightness <= 0.01f) {
            brightness = 0.01f;
        }

        windowParams.screenBrightness = brightness;
        getWindow().setAttributes(windowParams);
        Preferences.setLastBrightness(this, brightness);
        brightnessIndicator.setValue(brightness);
    }

    /**
     * Sizes the surface once both the video size and the layout size are known. Mode 1 stretches
     * to the layout, mode 2 uses the video's own size, and other modes fit the video inside the
     * layout with its aspect kept.
     */
    private void applyVideoScale(int mode) {
        if (videoWidth != 0 && videoHeight != 0) {
            int targetWidth = mainLayout.getWidth();
            int targetHeight = mainLayout.getHeight();
            if (targetWidth > 0 && targetHeight > 0) {
                int px = videoWidth;
                int py = videoHeight;
                switch (mode) {
                    case 1:
                        setSurfaceSize(targetWidth, targetHeight);
                        break;
                    case 2:
                        setSurfaceSize(px, py);
                        break;
                    default:
                        // Comparing cross products avoids integer division. Example: layout
                        // 1920×1080 with video 640×480 gives 921600 > 691200, so the size is
                        // 1440×1080; video 1920×800 gives 1920×800.
                        if (targetWidth * py > px * targetHeight) {
                            setSurfaceSize(px * targetHeight / py, targetHeight);
                        } else {
                            setSurfaceSize(targetWidth, targetWidth * py / px);
                        }
                }
            }
        }
    }

    /**
     * Sets the container size, not the surface's, and centres the container in the main layout.
     */
    private void setSurfaceSize(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        surfaceContainer.setLayoutParams(params);
    }

    /**
     * Absolute seek in ms within the current segment; pending absolute and relative seeks are
     * dropped first.
     */
    private void sendSeek(int position) {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_SEEK_TO);
            playerHandler.removeMessages(MSG_SEEK);
            Message message = playerHandler.obtainMessage(MSG_SEEK_TO);
            message.arg1 = position;
            playerHandler.sendMessage(message);
        }
    }

    /**
     * Sets the segment and position on the calling thread, then replays them on the playback
     * thread through retryPlayback, which counts a retry.
     */
    private void restorePosition(int urlIndex, int position) {
        if (playerHandler != null) {
            this.urlIndex = urlIndex;
            this.position = position;
            playerHandler.removeMessages(MSG_RETRY_PLAYBACK);
            playerHandler.sendEmptyMessage(MSG_RETRY_PLAYBACK);
        }
    }

    /**
     * Synchronized on the activity, the same lock PlaybackThread holds while it creates the
     * handler. So a request is either sent to the new handler or flagged in pendingPlayerInit,
     * never lost.
     */
    private synchronized void requestLoad() {
        if (playerHandler == null) {
            pendingPlayerInit = true;
        } else {
            playerHandler.removeMessages(MSG_DOWNLOADED_VIDEO);
            playerHandler.removeMessages(MSG_SITE);
            playerHandler.sendEmptyMessage(MSG_DOWNLOADED_VIDEO);
        }
    }

    /**
     * Reloads the player at its current segment without counting a retry.
     */
    private void requestRetry() {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_RELOAD_PLAYER);
            playerHandler.sendEmptyMessage(MSG_RELOAD_PLAYER);
        }
    }

    /**
     * Cancels pending skips in both directions so that only the latest press is acted on.
     */
    private void requestPreviousEpisode() {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_SKIP_TO_PRE);
            playerHandler.removeMessages(MSG_SKIP_TO_NEXT);
            playerHandler.sendEmptyMessage(MSG_SKIP_TO_PRE);
        }
    }

    private void requestNextEpisode() {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_SKIP_TO_PRE);
            playerHandler.removeMessages(MSG_SKIP_TO_NEXT);
            playerHandler.sendEmptyMessage(MSG_SKIP_TO_NEXT);
        }
    }

    /**
     * Runs advanceOrShowError on the playback thread, the shared path for player errors, stalls
     * and failed scripts.
     */
    private void requestCheckComplete() {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_RETRY_INIT_PLAYER);
            playerHandler.sendEmptyMessage(MSG_RETRY_INIT_PLAYER);
        }
    }

    /**
     * Stops the player (stopPlaybackState) on the playback thread; used before any reload and in
     * onPause.
     */
    private void requestPauseState() {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_STOP_PLAYBACK);
            playerHandler.sendEmptyMessage(MSG_STOP_PLAYBACK);
        }
    }

    private void requestResume() {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_RESUME_PLAYER);
            playerHandler.sendEmptyMessage(MSG_RESUME_PLAYER);
        }
    }

    private void requestPause() {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_PAUSE_PLAYER);
            playerHandler.sendEmptyMessage(MSG_PAUSE_PLAYER);
        }
    }

    /**
     * Sends the state to the notification: state 1 while playing, 2 while paused, 4 otherwise.
     * Positions are in seconds and volume on a 0–255 scale.
     */
    private void reportPlayback() {
        if (videoInfo != null || downloadInfo != null) {
            int state = 2;
            if (playState == 2) {
                state = 1;
            } else if (playState != 3) {
                state = 4;
            }

            // Example: volume 7.5 of 15 gives 127. The result is clamped to the range 0 to 255.
            int curVolume = (int) (255.f * currentVolume / maxVolume);
            if (curVolume < 0) {
                curVolume = 0;
            }

            if (curVolume > 255) {
                curVolume = 255;
            }

            // The buffered time is a percentage of the duration in seconds: 40% of 600 s gives
            // 240.
            int urlLimit = urls != null ? urls.length : 0;
            int durationSecond = duration / 1000;
            if (videoInfo != null) {
                NotificationHelper.updatePlayState(this, videoId, videoInfo.type, urlIndex, urlLimit,
                        position / 1000, durationSecond, curVolume, state, definition == 0, currentTitle(),
                        episodeId, videoInfo.image, bufferedPercent * durationSecond / 100);
            } else {
                NotificationHelper.updatePlayState(this, videoId, downloadInfo.videoType, urlIndex, urlLimit,
                        position / 1000, durationSecond, curVolume, state, definition == 0, currentTitle(),
                        episodeId, downloadInfo.imageUrl, bufferedPercent * durationSecond / 100);
            }
        }
    }

    /**
     * Prepares playback with a given decoder. Pending load and site requests are removed first, so
     * an older request cannot start a different source after this one.
     */
    private void requestSurfaceMode(boolean software) {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_DOWNLOADED_VIDEO);
            playerHandler.removeMessages(MSG_SITE);
            playerHandler.removeMessages(MSG_PREPARE_PLAYBACK);
            Message message = playerHandler.obtainMessage(MSG_PREPARE_PLAYBACK);
            int softwareMode = software ? 1 : 0;
            message.arg1 = softwareMode;
            playerHandler.sendMessage(message);
        }
    }

    /**
     * Resets the loading text to none and hides the loading page.
     */
    private void clearLoadingMessage() {
        int mode = -1;
        titleResId = mode;
        titleText = null;
        handler.post(hideLoadingRunnable);
    }

    /**
     * Title for the header, history and notification. It uses the download title or "" without
     * info, "title + episode title" when the episode is listed, and the video title otherwise.
     */
    private String currentTitle() {
        String videoName;
        if (videoInfo == null) {
            if (downloadInfo != null) {
                videoName = downloadInfo.title;
            } else {
                videoName = "";
            }
        } else {
            if (videoInfo.episodesCount > 0) {
                VideoInfo.Episode[] episodes = videoInfo.episodes;
                // With a count but no list, the episode resource string is formatted with the
                // title and episodeId + 1, e.g. 4 for id 3.
                if (episodes == null) {
                    return getString(R.string.video_title_episode,
                            videoInfo.title, Integer.toString(episodeId + 1));
                }
                int index = findEpisodeIndex(videoInfo, episodeId);
                if (index >= 0 && index < episodes.length) {
                    return String.format("%s %s", videoInfo.title, episodes[index].title);
                }
            }
            videoName = videoInfo.title;
        }
        return videoName;
    }

    /**
     * Pins the controls: no timed hide, and showControls and hideControls do nothing until
     * scheduleHideControls runs.
     */
    private void cancelHideControls() {
        controlsLocked = true;
        handler.removeCallbacks(hideControlsRunnable);
    }

    /**
     * Unpins the controls and hides them in 3 seconds.
     */
    private void scheduleHideControls() {
        controlsLocked = false;
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 3000L);
    }

    /**
     * Slides in whichever of the two panels is hidden, refreshes time and clock, and restarts the
     * 3-second hide timer.
     */
    private void showControls() {
        if (!controlsLocked) {
            if (controlPanel.getVisibility() == View.GONE) {
                controlPanel.setVisibility(View.VISIBLE);
                controlPanel.startAnimation(bottomInAnim);
            }

            if (infoView.getVisibility() == View.GONE) {
                infoView.setVisibility(View.VISIBLE);
                infoView.startAnimation(topInAnim);
            }

            handler.post(updateProgressRunnable);
            handler.post(updateClockRunnable);
            handler.removeCallbacks(hideControlsRunnable);
            handler.postDelayed(hideControlsRunnable, 3000L);
        }
    }

    /**
     * Slides the panels out and hides the volume and brightness overlays at once, cancelling their
     * timers.
     */
    private void hideControls() {
        if (!controlsLocked) {
            if (infoView.getVisibility() == View.VISIBLE) {
                controlPanel.startAnimation(bottomOutAnim);
            }

            if (infoView.getVisibility() == View.VISIBLE) {
                infoView.startAnimation(topOutAnim);
            }

            volumeView.setVisibility(View.GONE);
            brightnessView.setVisibility(View.GONE);
            handler.removeCallbacks(hideVolumeRunnable);
            handler.removeCallbacks(hideBrightnessRunnable);
            handler.removeCallbacks(hideControlsRunnable);
        }
    }

    private void toggleControls() {
        if (controlPanel.getVisibility() == View.GONE) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * Stops every repeating task: the position loop, the notification updates, the hide timers and
     * the download progress. Called from onStop.
     */
    private void removeSeekCallbacks() {
        if (playerHandler != null) {
            playerHandler.removeMessages(MSG_UPDATE_POSITION);
        }

        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(hideControlsRunnable);
        handler.removeCallbacks(hideVolumeRunnable);
        handler.removeCallbacks(hideBrightnessRunnable);
        handler.removeCallbacks(downloadProgressRunnable);
    }

    /**
     * Set when requestLoad runs before playerHandler exists; PlaybackThread then replays the load.
     */
    private boolean pendingPlayerInit = false;
    private String titleText;
    /**
     * -1 means showLoadingRunnable shows titleText; any other value is taken as a string resource
     * id.
     */
    private int titleResId;

    /**
     * With an ad on screen or playback not running, the player exits at once. During playback it
     * pauses and asks first.
     */
    private void exitOrShowDialog() {
        if (adView != null) {
            AdPreCinemaView closingAd = adView;
            adView = null;
            closingAd.setListener(null);
            closingAd.destroy();
            exitPlayer();
        } else if (playState != 2 && playState != 3) {
            exitPlayer();
        } else {
            showControls();
            requestPause();
            showDialog(0);
        }
    }

    /**
     * 1 shows the caching message and 2 hides the loading page; onInfo maps player events onto
     * these.
     */
    private void handleInfoEvent(int event) {
        switch (event) {
            case 1:
                showLoadingText(getString(R.string.player_caching_video));
                break;
            case 2:
                clearLoadingMessage();
                break;
            default:
                break;
        }
    }

    /**
     * dismissDialog throws for a dialog that was never shown; here that is expected and ignored.
     */
    private void dismissDialogSafely(int id) {
        try {
            dismissDialog(id);
        } catch (Exception e) {
        }
    }

    /**
     * Unregistering a receiver twice throws IllegalArgumentException, so a repeat call is
     * harmless.
     */
    protected void unregisterSafely(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Runs on the playback thread. When the player accepts the previous segment, only the segment
     * bookkeeping changes. Otherwise a previous episode, if any, restarts the load chain from 0
     * and refreshes the VIP ad.
     */
    protected void skipToPreviousEpisode() {
        disableSeekButtons();
        if (player.playSegment(urlIndex - 1, 0)) {
            retryCount = 0;
            switchUrl(urlIndex - 1, false);
        } else {
            accumulatedPosition = 0;
            int previousIndex = previousEpisodeIndex();
            if (previousIndex >= 0) {
                reportWatchTime();
                stopPlaybackState();
                ScriptUtils.release(scriptResult);
                waitingScript = false;
                scriptResult = null;
                urls = null;
                durations = null;
                headers = null;
                extraUrls = null;
                urlIndex = 0;
                episodeId = previousIndex;
                videoSite = null;
                position = 0;
                duration = 0;
                bufferedPercent = 0;
                handler.post(updateProgressRunnable);
                handler.post(updateTitleRunnable);
                handler.post(updateSectionRunnable);
                playingDownload = false;
                handler.post(loadRunnable);
                handler.post(resetControlsRunnable);
                if (vipAdView != null) {
                    vipAdView.setEpisodeId(episodeId);
                    vipAdView.refresh();
                }
            }
        }
    }

    /**
     * Runs on the playback thread for the next button and on completion. It goes to the next
     * segment when the player accepts it, else the next episode. With neither, it saves history
     * and exits.
     */
    protected void skipToNextEpisode() {
        disableSeekButtons();
        if (player.playSegment(urlIndex + 1, 0)) {
            retryCount = 0;
            switchUrl(urlIndex + 1, true);
        } else {
            accumulatedPosition = 0;
            int nextIndex = nextEpisodeIndex();
            if (nextIndex >= 0) {
                reportWatchTime();
                stopPlaybackState();
                ScriptUtils.release(scriptResult);
                waitingScript = false;
                scriptResult = null;
                urls = null;
                durations = null;
                headers = null;
                extraUrls = null;
                urlIndex = 0;
                episodeId = nextIndex;
                videoSite = null;
                position = 0;
                duration = 0;
                bufferedPercent = 0;
                handler.post(updateProgressRunnable);
                handler.post(updateTitleRunnable);
                handler.post(updateSectionRunnable);
                playingDownload = false;
                handler.post(loadRunnable);
                handler.post(resetControlsRunnable);
                if (vipAdView != null) {
                    vipAdView.setEpisodeId(episodeId);
                    vipAdView.refresh();
                }
            } else {
                // At the very end, history is saved with a total position of -1
                // (accumulatedPosition -1 plus position 0) and segment 0.
                accumulatedPosition = -1;
                position = 0;
                urlIndex = 0;
                saveHistory();
                reportWatchTime();
                sendBroadcast(new Intent("com.sysato.tv.intent.action.update_history"));
                exitPlayer();
            }
        }
    }

    /**
     * Bookkeeping for a segment change the player is already carrying out: prepare state, a new
     * accumulated offset, the new duration, and the loading text. Nothing happens unless the state
     * is above 0.
     */
    private void switchUrl(final int urlIndex, final boolean transition) {
        if (playState > 0) {
            playState = 1;
            int direction = urlIndex < PlayerActivity.this.urlIndex ? -1 : 1;
            PlayerActivity.this.urlIndex = urlIndex;
            bufferedPercent = 0;
            position = 0;
            // Going forward adds the length of the segment just left; going back subtracts the
            // length of the segment entered. Example: durations [600000, 500000] forward from 0
            // give 600000, and back again give 0. This needs duration to still hold the old
            // segment's length.
            PlayerActivity.this.accumulatedPosition = (direction < 0 ? -durations[urlIndex] : duration)
                    + PlayerActivity.this.accumulatedPosition;
            duration = durations[PlayerActivity.this.urlIndex];
            // A segment that is not downloaded yet shows the download progress; otherwise that
            // loop is cancelled.
            if (playingDownload && (downloadInfo == null || PlayerActivity.this.urlIndex > downloadInfo.finishedIndex)) {
                handler.post(downloadProgressRunnable);
            } else {
                handler.removeCallbacks(downloadProgressRunnable);
            }

            updateSeekButtons();
            handler.post(updateProgressRunnable);
            handler.post(updateSectionRunnable);
            if (videoSite != null && siteIndex >= 0) {
                VideoSite.Site site = videoSite.sites[siteIndex];
                String siteName = site.name == null ? site.type : site.name;
                String siteDescription = TextUtils.isEmpty(site.site) ? site.name : site.site;
                showLoadingText(String.format(getString(R.string.loading_connect), siteName, siteDescription));
            }
        }
    }

    /**
     * Decoder choice for a download, with the same structure as shouldUseSoftwareDecode. The type
     * comes from the download's file extension, and concatenation only chooses software for
     * several segments when the download status is 2.
     */
    private boolean shouldUseSoftwareDecodeForDownload(DownloadInfo downloadInfo) {
        boolean useSoftware = true;
        switch (Preferences.getMediaPlayerType(getApplicationContext())) {
            case 0:
                useSoftware = false;
                break;
            case 2:
                switch (PlayerPreferences.getInstance().getPlayerMode()) {
                    case 0:
                    case 1: {
                        String type = null;
                        boolean complete = false;
                        boolean concatEnabled = PlayerPreferences.getInstance().isConcatEnabled();
                        if (downloadInfo != null) {
                            type = DownloadManager.getFileExtension(downloadInfo);
                            complete = downloadInfo.status == 2;
                        }

                        if (concatEnabled) {
                            // Example: three segments with status 2 give software; the same
                            // segments at any other status give hardware.
                            useSoftware = urls != null && urls.length > 1 && complete;
                        } else {
                            useSoftware = !"mp4".equals(type) && !TextUtils.isEmpty(type);
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        String type2 = downloadInfo != null ? DownloadManager.getFileExtension(downloadInfo) : null;
                        useSoftware = urls == null || urls.length != 1
                                || !("mp4".equals(type2) || TextUtils.isEmpty(type2));
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return useSoftware;
    }

    /**
     * Takes audio focus and, unless the pre-roll plays, restarts the source that onPause stopped.
     * A download goes through loadSite(-1), a resolved stream replays its script, and otherwise
     * the loading page is shown. position and urlIndex still hold the last values the position
     * loop saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestAudioFocus();
        paused = false;
        if (!adPlaying) {
            if (playingDownload) {
                loadSite(-1, null);
            } else if (scriptResult != null) {
                sendSourceMessage(siteIndex, scriptResult);
            } else {
                handler.post(showLoadingRunnable);
            }
        }

        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Unregisters the bus, releases the script, and makes sure the playback thread stops and quits
     * before the receivers are removed.
     */
    @Override
    protected void onDestroy() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        ScriptUtils.release(scriptResult);
        scriptResult = null;
        exitPlayer();
        unregisterSafely(downloadReceiver);
        screenshotHelper.unregisterReceiver();
        super.onDestroy();
    }

    /**
     * Requests orientation 0 again after every configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(0);
    }

    /**
     * Registers with the service, keeps the keyguard off, and starts the once-a-second
     * notification updates.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PlayerBaseActivity.setPlayerListener(serviceListener);
        disableKeyguard();
        handler.postDelayed(progressRunnable, 1000L);
    }

    /**
     * Saves history only when playback had started, then stops the player and uploads watch time.
     * preparePlayback stays blocked until onResume clears paused.
     */
    @Override
    protected void onPause() {
        paused = true;
        if (playState == 2 || playState == 3) {
            saveHistory();
        }
        requestPauseState();
        reportWatchTime();
        if (adView != null) {
            adView.pause();
        }
        abandonAudioFocus();
        super.onPause();
    }

    /**
     * Remote and keyboard control. Down events map to back, previous/next, seek, play/pause,
     * volume, menu and stop; up events of the seek keys send the seek. Unhandled keys go to the
     * superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the option panel is open, every key event is handed to the panel and nothing below
        // runs.
        if (optionMenu != null) {
            return event.dispatch(optionMenu);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Back first closes a showing VIP ad and resumes playback; otherwise it exits
                    // or asks for confirmation.
                    if (vipAdView != null && vipAdView.isAdShowing()) {
                        vipAdView.handleBack();
                        requestResume();
                        return true;
                    }
                    exitOrShowDialog();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    if (adPlaying) {
                        return true;
                    }
                    // Previous and next keys only queue a skip when canSeekBackward or
                    // canSeekForward allow it.
                    if (canSeekBackward()) {
                        requestPreviousEpisode();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (adPlaying) {
                        return true;
                    }
                    if (canSeekForward()) {
                        requestNextEpisode();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (adPlaying) {
                        return true;
                    }
                    // Repeated key-down events do not restart the seek, because rewind and
                    // fastForward ignore calls while a target is pending.
                    rewind();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (adPlaying) {
                        return true;
                    }
                    fastForward();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // While the VIP ad shows, center pauses a running video and passes the press
                    // to the ad. During the pre-roll it clicks the ad instead.
                    if (vipAdView != null && vipAdView.isAdShowing()) {
                        if (playState == 2) {
                            requestPause();
                        }
                        vipAdView.handleEnter();
                        return true;
                    }
                    if (adPlaying) {
                        if (adView != null) {
                            adView.performClick();
                        }
                        return true;
                    }
                    if (playState == 2) {
                        requestPause();
                        showControls();
                    } else if (playState == 3) {
                        requestResume();
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Rounds up to the next whole level. Example: 5.4 gives a step of +0.6 to 6.0,
                    // and 5.0 gives +1 to 6.0.
                    adjustVolume((int) currentVolume + 1 - currentVolume);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    // Rounds down, and drops a full level when already whole. Example: 5.4 gives
                    // -0.4 to 5.0; 5.0 gives 0, which becomes -1, to 4.0.
                    float delta = (int) currentVolume - currentVolume;
                    adjustVolume(delta > -0.01F ? delta - 1.0F : delta);
                    return true;
                }
                case KeyEvent.KEYCODE_MENU:
                    showOptionMenu();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_CLOSE:
                case KeyEvent.KEYCODE_MEDIA_EJECT:
                    exitOrShowDialog();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (adPlaying) {
                        return true;
                    }
                    requestResume();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (adPlaying) {
                        return true;
                    }
                    requestPause();
                    showControls();
                    return true;
                default:
                    break;
            }
        }

        // Releasing a seek key sends the accumulated target and ends the held seek.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    endSeek();
                    return true;
                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Called by the player; forwarded to the playback thread, where resumePlayback handles it.
     */
    @Override
    public void onPrepared() {
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(MSG_PLAYER_PREPARED);
        }
    }

    /**
     * Forwarded to the playback thread, where playNextEpisode moves on.
     */
    @Override
    public void onCompletion() {
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(MSG_NEXT_EPISODE);
        }
    }

    /**
     * Detaches from the service, stops the repeating tasks, and re-enables the keyguard.
     */
    @Override
    protected void onStop() {
        PlayerBaseActivity.setPlayerListener((TVPlayerService.PlayerListener) null);
        removeSeekCallbacks();
        enableKeyguard();
        super.onStop();
    }

    /**
     * Starts a held fast-forward while playing or paused. Example: duration 1200000 gives a step
     * of 12000. From 300000 the target is 312000 at once, then grows by 12000 every 100 ms after a
     * 500 ms pause.
     */
    private void fastForward() {
        if ((playState == 2 || playState == 3) && pendingSeekPosition < 0) {
            seekStep = duration / 100;
            pendingSeekPosition = position + seekStep;
            handler.removeCallbacks(seekRunnable);
            handler.postDelayed(seekRunnable, 500L);
            showControls();
            cancelHideControls();
        }
    }

    private void rewind() {
        if ((playState == 2 || playState == 3) && pendingSeekPosition < 0) {
            seekStep = -duration / 100;
            pendingSeekPosition = position + seekStep;
            handler.removeCallbacks(seekRunnable);
            handler.postDelayed(seekRunnable, 500L);
            showControls();
            cancelHideControls();
        }
    }

    /**
     * Sends the held target as an absolute seek, clears it, and lets the controls hide again after
     * 3 seconds.
     */
    private void endSeek() {
        handler.removeCallbacks(seekRunnable);
        sendSeek(pendingSeekPosition);
        pendingSeekPosition = -1;
        scheduleHideControls();
        showControls();
    }

    /**
     * Seeks within the current segment while playing or paused. Buffering is reset to 0, and an
     * IllegalStateException from the player is ignored.
     */
    private void seekTo(int newPosition) {
        if (playState == 2 || playState == 3) {
            try {
                bufferedPercent = 0;
                position = newPosition;
                player.seekTo(position);
                handler.post(updateProgressRunnable);
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Stores the related videos delivered on the main thread; an empty answer clears them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAlsoLikeVideos(VideoRelated videoRelated) {
        if (videoRelated != null && videoRelated.relatedItems != null) {
            alsoLikeVideos = videoRelated.relatedItems;
        } else {
            alsoLikeVideos = null;
        }
    }

    /**
     * A null info (request failed) shows the error dialog only while a stream is still loading.
     * Info for this video triggers MSG_VIDEO_INFO, which re-enters loadVideoInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoRecommends(VideoInfo info) {
        if (info == null) {
            if (!playingDownload && -1 == playState) {
                showDialog(4);
            }
        } else {
            int infoId = info.id;
            if (PlayerActivity.this.videoId == infoId && playerHandler != null) {
                playerHandler.sendEmptyMessage(MSG_VIDEO_INFO);
            }
        }
    }

    /**
     * A site list re-enters loadVideoSite through MSG_RECOMMEND_SITE. A failure while a stream is
     * still loading reports error -1 and shows the error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoSiteRecommends(VideoSite videoSite) {
        if (videoSite != null && playerHandler != null) {
            playerHandler.sendEmptyMessage(MSG_RECOMMEND_SITE);
        } else if (!playingDownload && -1 == playState) {
            reportErrorStat(-1);
            showDialog(4);
        }
    }

    /** The loading tasks post a failed info (1011) or site (1012) request as a RequestError. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        switch (error.code) {
            case 1011:
                onGettingVideoRecommends(null);
                break;
            case 1012:
                onGettingVideoSiteRecommends(null);
                break;
        }
    }

    /**
     * Runs on the PlaybackThread Looper: the implicit Handler() constructor binds to the Looper of
     * the thread that creates it. Every message is therefore handled off the main thread.
     */
    private static class MainHandler extends Handler {
        /**
         * The activity is reached through a SoftReference, and messages arriving after it has been
         * collected are dropped.
         */
        private SoftReference<PlayerActivity> activityRef;

        public MainHandler(PlayerActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case PlayerActivity.MSG_DOWNLOADED_VIDEO:
                        activity.loadDownloadedVideo();
                        break;
                    case PlayerActivity.MSG_VIDEO_INFO:
                        activity.loadVideoInfo();
                        break;
                    case PlayerActivity.MSG_RECOMMEND_SITE:
                        activity.loadVideoSite();
                        break;
                    case PlayerActivity.MSG_SITE:
                        activity.loadSite(msg.arg1, (ScriptResult) msg.obj);
                        break;
                    case PlayerActivity.MSG_PREPARE_PLAYBACK:
                        activity.preparePlayback(msg.arg1 == 1);
                        break;
                    case PlayerActivity.MSG_RETRY_PLAYBACK:
                        activity.retryPlayback();
                        break;
                    case PlayerActivity.MSG_RELOAD_PLAYER:
                        activity.reloadPlayer();
                        break;
                    case PlayerActivity.MSG_SKIP_TO_PRE:
                        activity.skipToPreviousEpisode();
                        break;
                    case PlayerActivity.MSG_SKIP_TO_NEXT:
                        activity.skipToNextEpisode();
                        break;
                    case PlayerActivity.MSG_SWITCH_URL:
                        activity.switchUrl(msg.arg1, msg.arg2 == 1);
                        break;
                    case PlayerActivity.MSG_PLAYER_PREPARED:
                        activity.resumePlayback();
                        break;
                    case PlayerActivity.MSG_NEXT_EPISODE:
                        activity.playNextEpisode();
                        break;
                    case PlayerActivity.MSG_RETRY_INIT_PLAYER:
                        activity.advanceOrShowError();
                        break;
                    case PlayerActivity.MSG_RESUME_PLAYER:
                        activity.resumePlayer();
                        break;
                    case PlayerActivity.MSG_PAUSE_PLAYER:
                        activity.pausePlayer();
                        break;
                    case PlayerActivity.MSG_SEEK_TO:
                        activity.seekTo(msg.arg1);
                        break;
                    case PlayerActivity.MSG_SEEK:
                        // A relative seek is turned into an absolute one from the player's current
                        // position, and only while playing or paused.
                        if (activity.playState == 2 || activity.playState == 3) {
                            activity.seekTo(activity.player.getCurrentPosition() + msg.arg1);
                        }
                        break;
                    case PlayerActivity.MSG_STOP_PLAYBACK:
                        activity.stopPlaybackState();
                        break;
                    case PlayerActivity.MSG_START_PLAYBACK:
                        activity.startPlayback();
                        break;
                    case PlayerActivity.MSG_EXIT_PLAYER:
                        activity.quitPlayerLooper();
                        break;
                    // Position loop: once a second it saves the player position and refreshes the
                    // bar when the controls show, and passes the position to the VIP ad. It stops
                    // rescheduling itself once the state leaves playing/paused.
                    case PlayerActivity.MSG_UPDATE_POSITION:
                        if (activity.vipAdView != null) {
                            activity.vipAdView.updatePosition((long) activity.position);
                        }
                        if (activity.playState == 2 || activity.playState == 3) {
                            activity.position = activity.player.getCurrentPosition();
                            if (activity.controlPanel.getVisibility() == View.VISIBLE) {
                                activity.handler.post(activity.updateProgressRunnable);
                            }
                            activity.playerHandler.sendEmptyMessageDelayed(PlayerActivity.MSG_UPDATE_POSITION, 1000L);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the playback Looper and its handler, replays any load requested before the handler
     * existed, then loops until quitPlayerLooper quits it.
     */
    private class PlaybackThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            // Shares its lock with requestLoad, so pendingPlayerInit is read and cleared under the
            // same lock that set it.
            synchronized (PlayerActivity.this) {
                PlayerActivity.this.playerHandler = new MainHandler(PlayerActivity.this);
                if (pendingPlayerInit) {
                    pendingPlayerInit = false;
                    requestLoad();
                }
            }

            Looper.loop();
        }
    }

    @Override
    public void onSegmentStart(int index, boolean forceStart) {
        // Only a segment the player moved on to by itself is news here; the others were asked for.
        if (playerHandler != null && !forceStart) {
            // arg2 1 reaches switchUrl as the transition flag; switchUrl works out the direction
            // from the index itself.
            Message msg = playerHandler.obtainMessage(MSG_SWITCH_URL);
            msg.arg1 = index;
            msg.arg2 = 1;
            playerHandler.sendMessage(msg);
        }
    }

    /**
     * Lets the player start a segment only when it can be played now: downloads up to
     * finishedIndex, and streams that are not awaiting a resolution, within range, and not still
     * marked unresolved.
     */
    @Override
    public boolean shouldPlaySegment(int index) {
        if (playingDownload) {
            return downloadInfo != null && index <= downloadInfo.finishedIndex;
        } else {
            if (!waitingScript && urls != null && index >= 0 && index < urls.length) {
                // A segment whose URL is still the "{{PENDING}}" marker is resolved through
                // scriptCallback first and refused for now; onUrlResolved replays it once the URL
                // is known.
                if ("{{PENDING}}".equals(urls[index])) {
                    waitingScript = true;
                    Bundle callbackData = new Bundle();
                    callbackData.putInt("video_id", videoId);
                    callbackData.putInt("episode_id", episodeId);
                    callbackData.putInt("site_index", siteIndex);
                    callbackData.putInt("url_index", index);
                    scriptCallback.resolveUrl(scriptResult, index, callbackData);
                    return false;
                }
            } else {
                return false;
            }

            return true;
        }
    }

    /**
     * Stores the new video size and rescales on the main thread, but only when the size actually
     * changed.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            handler.post(updateSizeRunnable);
        }
    }

    /**
     * The player gave a new playlist: adopt its URLs, durations, segment and position. The
     * accumulated offset restarts at 0.
     */
    @Override
    public void onPlaylistSet(String[] urls, int[] durations, int urlIndex, int position) {
        PlayerActivity.this.urls = urls;
        PlayerActivity.this.urlIndex = urlIndex;
        PlayerActivity.this.durations = durations;
        PlayerActivity.this.position = position;
        accumulatedPosition = 0;
        updateSeekButtons();
    }

    /**
     * Any buffering progress cancels the 4-second unknown-duration check and resets the retry
     * budget.
     */
    @Override
    public void onBufferingUpdate(int bufferedPercent) {
        handler.removeCallbacks(autoHideRunnable);
        retryCount = 0;
        this.bufferedPercent = bufferedPercent;
    }

    /**
     * Player info events: code 701 shows the caching message, codes 3 and 702 hide the loading
     * page, and others are ignored. Returning true marks each event handled.
     */
    @Override
    public boolean onInfo(int what, int extra) {
        switch (what) {
            case 3:
            case 702:
                handleInfoEvent(2);
                break;
            case 701:
                handleInfoEvent(1);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Any player error goes to advanceOrShowError on the playback thread, and returning true marks
     * it handled.
     */
    @Override
    public boolean onError(int what, int extra) {
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(MSG_RETRY_INIT_PLAYER);
        }
        return true;
    }

    /**
     * A stall is handled like an error: retry, switch site, or show the error dialog.
     */
    @Override
    public void onPlaybackStalled() {
        onError(0, 0);
    }

    public void onSeekComplete() {
    }

}
