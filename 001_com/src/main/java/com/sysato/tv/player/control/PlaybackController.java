package com.sysato.tv.player.control;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.download.task.DownloadManager;
import com.sysato.tv.PlayerOptionPanel;
import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.listener.BundleCallback;
import com.sysato.tv.helper.UnlockStatusHelper;
import com.sysato.tv.helper.pay.PayInfoFetcher;
import com.sysato.tv.helper.stats.report.TrackReporter;
import com.sysato.tv.models.api.ad.ApiPlayRecResult;
import com.sysato.tv.models.api.unlock.ApiVideoResult;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.player.base.PlayerBase;
import com.sysato.tv.services.TVPlayerService;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.BatteryTimeMonitor;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.LogUtil;
import com.sysato.tv.util.NetworkUtils;
import com.sysato.tv.util.SourcePriorityStore;
import com.sysato.tv.util.VideoInfoCache;
import com.sysato.tv.util.VideoSiteCache;
import com.sysato.tvbox.R;
import com.bravovio.player.PlayerPreferences;
import com.bravovio.player.VideoPlayerController;
import com.bravovio.player.view.VideoRenderView;
import com.bravovio.player.view.VideoSurfaceView;
import com.bravovio.script.ResultCallback;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.web.RequestError;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * T is the activity used as the view for every UI call. The class receives the player's playlist
 * and playback callbacks itself, and most of them are forwarded as messages to the player thread.
 */
public abstract class PlaybackController<T extends BasePlayerActivity> extends PlayerBase implements
        VideoPlayerController.PlaylistCallback, VideoPlayerController.ControllerCallback {
    /**
     * Shared by all instances and used only by resolveSegmentUrl. With zero core threads, no
     * thread limit, a SynchronousQueue and a 3-second keep-alive, each submitted lookup is handed
     * straight to an idle thread or a new one, and idle threads end after 3 seconds.
     */
    private static ExecutorService executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            3L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());
    protected EventBus eventBus;
    protected VideoPlayerController videoPlayer;
    protected T view;
    protected VideoInfo videoInfo;
    protected VideoSite videoSite;
    protected ScriptResult urlResult;
    protected DownloadInfo downloadInfo;
    protected BatteryTimeMonitor progressTracker;
    protected int videoId;
    protected int playerType = -1;
    /**
     * Lifecycle step. It is -1 while doInit is loading, 0 after stopPlayback, 1 once
     * startUrlPlayback or onSegmentChanged hands a URL to the player, 2 after startPlayback and 3
     * after pausePlayback. Values 2 and 3 gate seeking, history saving and control refreshes.
     */
    protected int state2 = 0;
    /**
     * Holds an episode id as used by findEpisodeIndex and findEpisodeId, not an array position,
     * except when the video has no episode list and the two coincide.
     */
    protected int episodeIndex;
    protected String siteType;
    protected String[] playUrls;
    protected HashMap<String, String> urlHeaders;
    /**
     * Per-URL extra data taken from ScriptResult.bytes. needsSoftDecodeForScript reads it, so it
     * must be set before that call.
     */
    protected int[] extraFlags;
    /**
     * Length in milliseconds of each URL in playUrls, parallel to it. A value of 0 or less means
     * unknown, which stops the segment skipping in startUrlPlayback.
     */
    protected int[] segmentDurations;
    protected VideoSurfaceView mediaPlayer;
    /**
     * Set under the instance lock when initPlayer runs before PlayerThread has created its
     * handler, so that the thread can replay initPlayer once the handler exists.
     */
    protected boolean pendingInit = false;
    protected boolean resolving;
    protected boolean softDecoder;
    protected boolean backgroundPaused;
    protected boolean firstPlay = true;
    protected boolean stopped;
    /**
     * Site index at which the current attempt to play began. onPlaybackError cycles through the
     * other sites until it comes back to this one, and -1 turns that cycling off.
     */
    protected int lastSiteIndex;
    protected int siteIndex;
    /**
     * Offset to start the next segment at when a resume position runs past the current segment
     * (see onSegmentStarted). It is reset to 0 on each segment start.
     */
    protected int segmentPosition;
    /**
     * Playback offset in milliseconds inside the current segment. The absolute time is offsetBase
     * + position.
     */
    protected int position;
    protected int seekPosition;
    /**
     * Summed duration of the segments before urlIndex, updated by startUrlPlayback and
     * onSegmentChanged. The site, definition and decoder changes fold it back into position before
     * re-resolving.
     */
    protected int offsetBase;
    protected int urlIndex;
    protected int retryCount;
    protected int segmentDuration;
    /**
     * Preview target of a key-held seek. It is -1 when no preview is running, and progressRunnable
     * shows it instead of position while it is 0 or more.
     */
    protected int seekTarget = -1;
    protected int seekStep;
    protected AudioManager audioManager;
    protected PlayerHandler handler;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    protected Bundle extras = new Bundle();
    protected boolean needsPayment;
    protected String payUrl;
    protected String serviceType;
    protected boolean localPlayback;
    protected boolean payCheckRunning = false;
    protected long startTimeMillis;
    /**
     * Free-preview limit in absolute milliseconds, from the trial seconds in restoreState. Zero
     * means no limit; a positive value caps seeking, stops playback in updatePlayTime and disables
     * history saving.
     */
    protected int tryWatchMillis;
    private int decoderType = -1;
    private boolean prevLocked;
    private boolean nextLocked;
    private boolean finished;
    private boolean seeking = false;
    private ApiPlayRecResult playRecord;
    private String[] localUrls;
    private int[] localDurations;
    private long playStartTime;
    private int playDuration;
    private boolean trySeeEnded;
    private boolean screenOff;

    public PlaybackController(T view) {
        this.view = view;
    }

    /**
     * Example: with episodes whose ids are {5, 7, 9}, id 7 gives 1 and id 8 gives 8.
     */
    protected static int findEpisodeIndex(VideoInfo info, int episodeId) {
        // Maps an episode id to its array index. If no episode has that id, or there is no episode
        // list, episodeId is returned unchanged.
        if (info != null && info.episodes != null) {
            int length = info.episodes.length;
            for (int i = 0; i < length; i++) {
                if (info.episodes[i].id == episodeId) {
                    return i;
                }
            }
        }
        return episodeId;
    }

    /** The id of the episode at index, the reverse of findEpisodeIndex. */
    protected static int findEpisodeId(VideoInfo info, int index) {
        // An index at or past the end of the list is returned as is. info itself must not be null.
        return info.episodes != null && index < info.episodes.length ? info.episodes[index].id : index;
    }

    /**
     * Returns -1 only for null input, and 0 when no site type matches. A missed pattern therefore
     * looks the same as a match at index 0: with sites of types {a, b}, pattern "c" gives 0.
     */
    protected static int findSiteIndex(VideoSite videoSite, String pattern) {
        if (videoSite == null || pattern == null) {
            return -1;
        }
        for (int i = 0; i < videoSite.sites.length; i++) {
            if (TextUtils.equals(pattern, videoSite.sites[i].type)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Result of the unlock-status check. A null bundle means the check failed: the busy flag is
     * cleared so startPayCheck can run again, and the error dialog is shown on the main thread.
     */
    private BundleCallback payResultCallback = new BundleCallback() {
        @Override
        public void onResult(Bundle bundle) {
            if (bundle == null) {
                payCheckRunning = false;
                mainHandler.post(showErrorRunnable);
                return;
            }
            ApiVideoResult data = (ApiVideoResult) bundle
                    .getSerializable("extra_type_video_data");
            onPayResult(data);
        }
    };

    private Runnable videoInfoLoader = new Runnable() {
        @Override
        public void run() {
            requestPayInfo(videoInfo);
        }
    };

    /**
     * Episodic videos (episodesCount > 0) are checked per episode through episodeIndex, others per
     * video id. Both report to payResultCallback.
     */
    private void requestPayInfo(VideoInfo videoInfo) {
        if (videoInfo != null) {
            view.showTitleRes(R.string.loading_pay_data);
            if (videoInfo.episodesCount > 0) {
                UnlockStatusHelper.checkVideoUnlockStatus(videoInfo, episodeIndex,
                        payResultCallback);
            } else {
                UnlockStatusHelper.checkTvUnlockStatus(videoInfo, videoId,
                        payResultCallback);
            }
        }
    }

    /**
     * Runs on the player thread (message 2). If the site list is not cached, getSiteAsync returns
     * null and the method stops. onGettingVideoSite sends message 2 again when a VideoSite event
     * arrives, which re-enters here. The method does nothing once videoSite is set, so callers
     * must clear it to force a reload.
     */
    protected void updateVideoSite() {
        LogUtil.logMessage("play_tag", "doUpdateVideoSite: mVideoInfo == null:"
                + (videoInfo == null) + "----mVideoSite != null:" + (videoSite != null));
        if (videoInfo != null && videoSite == null) {
            // With no episode chosen yet, the first episode's id is used, or 0 when the list
            // itself is missing.
            if (episodeIndex < 0 && videoInfo.episodesCount > 0) {
                episodeIndex = videoInfo.episodes != null ? videoInfo.episodes[0].id : 0;
            }
            videoSite = VideoSiteCache.getSiteAsync(
                    eventBus, videoInfo, episodeIndex, false);
            if (videoSite == null) {
                LogUtil.logMessage("play_tag", "doUpdateVideoSite: get videoSite");
                return;
            }

            int position = findSiteIndex(videoSite, siteType);
            // For downloaded playback doInit has already started playSite, so only the site index
            // and label are updated here and nothing is replayed.
            if (localPlayback) {
                if (position >= 0) {
                    lastSiteIndex = position;
                    siteIndex = position;
                    LogUtil.logMessage("play_tag", "doUpdateVideoSite: mUpdateSiteIcon");
                    mainHandler.post(siteRunnable);
                }
            } else {
                // For streamed playback the preferred site type falls back to the first site. Its
                // type is then stored in siteType so that saved history records the source
                // actually used.
                if (position < 0) {
                    position = 0;
                }
                siteType = videoSite.sites[position].type;
                lastSiteIndex = position;
                saveHistory();
                // For this one site type the decoder is forced to type 1 and soft decoding is
                // switched on before the site is played.
                if (videoSite != null && "qiyi".equals(videoSite.sites[position].type)) {
                    decoderType = 1;
                    softDecoder = true;
                }
                LogUtil.logMessage("play_tag", "doUpdateVideoSite: get videoSite TO play video");
                playSite(position, null);
            }
        }
    }

    /**
     * Message 5, and the first step of onPlaybackError. It reloads the same URL list at the
     * current segment and position and counts the attempt; onPlaybackError allows up to 3 before
     * it moves on.
     */
    protected void retryPlay() {
        startTimeMillis = System.currentTimeMillis();
        retryCount++;
        videoPlayer.setDataSource(playerType, playUrls, segmentDurations, urlIndex, urlHeaders,
                extraFlags, position);
    }

    /**
     * Message 10, sent by onPrepared. It returns at once if playback was stopped meanwhile (state2
     * of 0 or less). It records the segment length from the player, or polls for it on the main
     * thread when it is not yet known. If a resume position lies past this segment, it moves on
     * instead of starting.
     */
    protected void onSegmentStarted() {
        if (state2 <= 0) {
            return;
        }
        if (!TextUtils.isEmpty(siteType)) {
            // A source that actually started playing is promoted in the stored source order.
            // onGettingVideoSite uses the first entry of that order as the default siteType.
            SourcePriorityStore.promoteSource(context, siteType);
        }
        view.showVideoAd();
        int duration = videoPlayer != null ? videoPlayer.getDuration() : -1;
        if (duration > 0) {
            segmentDuration = duration;
            // Writes the measured length back into the shared duration array, so later offset sums
            // use the real value.
            segmentDurations[urlIndex] = duration;
            LogUtil.logMessage("play_tag",
                    "doSegmentStarted: mPlayDurations=" + segmentDurations);
        }else {
            mainHandler.post(durationPoller);
        }

        updateSeekButtons();
        segmentPosition = 0;
        // Example: position 70000 with a 60000 ms segment leaves 10000 in position and
        // segmentPosition, and playNextSegment then starts the next segment at 10000.
        if (segmentDurations != null && position > segmentDurations[urlIndex]) {
            position -= segmentDurations[urlIndex];
            segmentPosition = position;
            playNextSegment();
        } else {
            startPlayback();
            mainHandler.post(progressRunnable);
            // Marks the start of the time later reported by reportPlayTime. It is set only when no
            // earlier start is pending, so a resume does not restart the count.
            if (playStartTime <= 0) {
                playStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Message 11, sent by onCompletion. Without a network the player is closed instead of trying
     * the next segment or episode.
     */
    protected void onPlaybackCompleted() {
        LogUtil.logMessage("play_tag", "doCompleted: ...");
        if (!NetworkUtils.isNetworkAvailable(context)) {
            finishPlayer();
        }else {
            playNextSegment();
        }
    }

    /**
     * Two recovery paths. When the site has no usable type or the soft decoder (type 1) is already
     * in use, it retries the same URLs up to 3 times, then tries the following sites in turn, and
     * finally shows the site chooser unless an ad is playing. Otherwise it resets the URL state
     * and plays the same site again with decoder type 1, so a second failure takes the first path.
     */
    protected void onPlaybackError() {
        LogUtil.logMessage("play_tag", "doError: index");
        if (videoSite == null || videoSite.sites == null
                || TextUtils.isEmpty(videoSite.sites[siteIndex].type) || decoderType
                == 1) {
            if (playUrls != null && retryCount < 3) {
                retryPlay();
                return;
            }
            if (lastSiteIndex >= 0
                    && videoSite != null && videoSite.sites != null) {
                // Example: with 3 sites, lastSiteIndex 0 and siteIndex 2, the next index wraps to
                // 0, which equals lastSiteIndex, so the cycle ends after every site has been tried
                // once.
                int index = (siteIndex + 1) % videoSite.sites.length;
                if (index != lastSiteIndex) {
                    playSite(index, null);
                    return;
                }
            }
            if (!enabled) {
                mainHandler.post(resetRunnable);
                return;
            }
            return;
        }
        LogUtil.logMessage("play_tag", "doError: mVideoSite!=null");
        saveHistory();
        stopPlayback();
        lastSiteIndex = -1;
        // Turns the split offset into an absolute position, so startUrlPlayback can split it again
        // across the newly resolved segments.
        position += offsetBase;
        offsetBase = 0;
        segmentDuration = 0;
        urlIndex = 0;
        playUrls = null;
        segmentDurations = null;
        urlHeaders = null;
        extraFlags = null;
        mainHandler.post(progressRunnable);
        mainHandler.post(sectionRunnable);
        disableSeekButtons();
        // Retry the same site with the soft decoder.
        decoderType = 1;
        state2 = 1;
        playSite(siteIndex, null);
    }

    /**
     * Message 8. Moves to the next URL of the current list when the player has one. Otherwise it
     * moves to the next available episode, clearing all URL and position state and re-running
     * initialisation through initRunnable. With no next episode it saves history and closes the
     * player. Calls are ignored while the navigation buttons are locked.
     */
    protected void playNextSegment() {
        if (nextLocked) {
            return;
        }
        disableSeekButtons();
        position = 0;
        if (videoPlayer.hasNext()) {
            retryCount = 0;
            position = 0;
            // A leftover offset from onSegmentStarted's skip is carried into the next segment
            // instead of starting it at 0.
            if (segmentPosition > 0) {
                position = segmentPosition;
            }
            int index = urlIndex + 1;
            videoPlayer.setDataSource(playerType, playUrls, segmentDurations, index, urlHeaders,
                    extraFlags, position);
            // onSegmentChanged compares the new index with the old urlIndex to choose the
            // direction of the offset update, so it must run before anything else changes
            // urlIndex.
            onSegmentChanged(index);
            if (!videoPlayer.hasNext()) {
                finished = true;
            }
        } else {
            offsetBase = 0;
            int nextEpisode = findNextEpisode();
            if (nextEpisode >= 0) {
                finished = true;
                saveHistory();
                stopPlayback();
                ScriptUtils.release(urlResult);
                resolving = false;
                urlResult = null;
                playUrls = null;
                segmentDurations = null;
                urlHeaders = null;
                extraFlags = null;
                urlIndex = 0;
                // The next episode is found as an array index and stored back as an episode id.
                episodeIndex = findEpisodeId(videoInfo, nextEpisode);
                videoSite = null;
                position = 0;
                segmentPosition = 0;
                segmentDuration = 0;
                seekPosition = 0;
                mainHandler.post(progressRunnable);
                mainHandler.post(titleRunnable);
                mainHandler.post(sectionRunnable);
                localPlayback = false;
                needsPayment = false;
                // Re-initialisation goes through the main thread, then initPlayer, then message 0,
                // so doInit runs on the player thread with the fields cleared here.
                mainHandler.post(initRunnable);
                mainHandler.post(refreshAllRunnable);
                return;
            }
            offsetBase = -1;
            position = 0;
            segmentPosition = 0;
            urlIndex = 0;
            saveHistory();
            finishPlayer();
        }
    }

    /**
     * Message 7. This mirrors playNextSegment: it steps back one URL when possible, otherwise it
     * switches to the previous available episode. When there is none it does nothing further.
     */
    protected void playPrevSegment() {
        if (prevLocked) {
            return;
        }
        disableSeekButtons();
        position = 0;
        if (videoPlayer.hasPrevious()) {
            retryCount = 0;
            int index = urlIndex - 1;
            videoPlayer.setDataSource(playerType, playUrls, segmentDurations, index, urlHeaders,
                    extraFlags, position);
            onSegmentChanged(index);
            if (!videoPlayer.hasPrevious()) {
                finished = true;
            }
        } else {
            offsetBase = 0;
            int preEpisode = findPrevEpisode();
            if (preEpisode >= 0) {
                finished = true;
                stopPlayback();
                ScriptUtils.release(urlResult);
                resolving = false;
                urlResult = null;
                playUrls = null;
                segmentDurations = null;
                urlHeaders = null;
                extraFlags = null;
                urlIndex = 0;
                episodeIndex = findEpisodeId(videoInfo, preEpisode);
                videoSite = null;
                position = 0;
                segmentPosition = 0;
                segmentDuration = 0;
                seekPosition = 0;
                mainHandler.post(progressRunnable);
                mainHandler.post(titleRunnable);
                mainHandler.post(sectionRunnable);
                localPlayback = false;
                needsPayment = false;
                mainHandler.post(initRunnable);
                mainHandler.post(refreshAllRunnable);
            }
        }
    }

    /**
     * Message 13. Refused once the free preview has ended. It starts the once-a-second message 20
     * loop that drives updatePlayTime, removing any pending one first so that only one loop runs.
     */
    protected void startPlayback() {
        if (trySeeEnded) {
            return;
        }
        startTimeMillis = System.currentTimeMillis();
        videoPlayer.start();
        state2 = 2;
        if (handler != null) {
            LogUtil.logMessage("play_tag", "doPlay() send MESSAGE_GET_CUR_TIME");
            handler.removeMessages(20);
            handler.sendEmptyMessage(20);
        }
        view.triggerAd();
        view.showPlayingIcon();
    }

    /**
     * Message 14. Stores the player's current offset in position and removes message 20, which
     * stops updatePlayTime until the next startPlayback.
     */
    protected void pausePlayback() {
        if (!seeking || videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
        position = videoPlayer.getCurrentPosition();
        state2 = 3;
        LogUtil.logMessage("play_tag", "doPause() removeMessages MESSAGE_GET_CUR_TIME");
        handler.removeMessages(20);
        view.clearAd();
        view.showPausedIcon();
        mainHandler.post(progressRunnable);
    }

    /**
     * Messages 17 and 19, and the episode and error paths, call this. The state2 check makes
     * repeat calls no-ops.
     */
    protected void stopPlayback() {
        if (state2 <= 0) {
            return;
        }
        state2 = 0;
        videoPlayer.stop();
    }

    /**
     * Message 19, run on the player thread, so myLooper is that thread's looper. Clearing handler
     * afterwards turns every later send or request method into a no-op.
     */
    protected void quitPlayerThread() {
        stopPlayback();
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
        handler = null;
    }

    /**
     * Message 18. Reloads the current URL list at the stored segment and offset without counting a
     * retry.
     */
    protected void replayUrl() {
        LogUtil.logMessage("play_tag", "doRePlayUrl: mStartTime=" + startTimeMillis + "---mLastPlayerType="+playerType);
        startTimeMillis = System.currentTimeMillis();
        LogUtil.logMessage("play_tag", "doRePlayUrl: deCodeType = " + playerType
                +"---mPlayDurations="+segmentDurations
                +"---mCurPosition="+position
                +"---mPlayUrls="+playUrls[0]
                +"---mUrlIndex="+urlIndex);
        videoPlayer.setDataSource(playerType, playUrls, segmentDurations, urlIndex, urlHeaders,
                extraFlags, position);
    }

    boolean isFinished() {
        return finished;
    }

    /**
     * Unlocks both navigation directions and enables each button only if there is somewhere to go
     * in that direction.
     */
    protected void updateSeekButtons() {
        prevLocked = false;
        nextLocked = false;
        view.setNavEnabled(hasPrevSegment(), hasNextSegment());
    }

    protected void disableSeekButtons() {
        prevLocked = true;
        nextLocked = true;
        view.setNavEnabled(false, false);
    }

    protected void disableNextControl() {
        nextLocked = true;
        view.setNextEnabled(false);
    }

    /**
     * Inside a multi-URL list, the next segment counts only once its length is known. At the
     * list's end, the next episode counts only for video categories 1, 2 and 3 when the current
     * episode is not the last.
     */
    protected boolean hasNextSegment() {
        return videoPlayer.hasNext()
                ? segmentDuration > 0
                : videoInfo != null && (videoInfo.category == 3
                        || videoInfo.category == 1
                        || videoInfo.category == 2)
                        && findEpisodeIndex(videoInfo, episodeIndex) < videoInfo.episodesCount - 1;

    }

    protected boolean hasPrevSegment() {
        return videoPlayer.hasPrevious()
                ? segmentDuration > 0
                : videoInfo != null
                        && (videoInfo.category == 3
                                || videoInfo.category == 1
                                || videoInfo.category == 2)
                        && findEpisodeIndex(videoInfo, episodeIndex) > 0;
    }

    /**
     * Only categories 1 and 2 move between episodes. lostEpisodes is scanned as an ascending list
     * and each matching number is skipped. Example: current index 3, lost {4, 5, 8} and 10
     * episodes: 4 matches and becomes 5, 5 matches and becomes 6, then 6 < 8 returns 6.
     */
    protected int findNextEpisode() {
        if (videoInfo == null) {
            return -1;
        }
        if (videoInfo.category != 1
                && videoInfo.category != 2) {
            return -1;
        }
        int index = findEpisodeIndex(videoInfo, episodeIndex) + 1;
        if (index >= videoInfo.episodesCount) {
            return -1;
        }
        // Skip episodes listed as missing.
        int[] lostEpisodes = videoInfo.lostEpisodes;
        if (lostEpisodes != null) {
            for (int num : lostEpisodes) {
                if (index < num) {
                    return index;
                }
                if (index == num) {
                    index++;
                }
            }
        }
        return index < videoInfo.episodesCount ? index : -1;
    }

    /**
     * Scans lostEpisodes from the end and steps back past matches. Example: current index 6, lost
     * {4, 5, 8}: start at 5, skip 8, 5 matches and becomes 4, 4 matches and becomes 3, giving 3.
     * If the scan steps below 0, -1 is returned.
     */
    protected int findPrevEpisode() {
        if (videoInfo == null) {
            return -1;
        }
        if (videoInfo.category != 1
                && videoInfo.category != 2) {
            return -1;
        }
        int index = findEpisodeIndex(videoInfo, episodeIndex) - 1;
        if (index < 0) {
            return -1;
        }
        int[] lostEpisodes = videoInfo.lostEpisodes;
        if (lostEpisodes != null) {
            for (int i = lostEpisodes.length - 1; i >= 0; i--) {
                int num = lostEpisodes[i];
                if (index > num) {
                    break;
                }
                if (index == num) {
                    index--;
                }
            }
        }
        return index;
    }

    protected void checkPendingSegments() {
        if (!playerConfig.isConcatEnabled()) {
            return;
        }

        if (playUrls == null) {
            return;
        }

        if (playUrls.length == 1) {
            return;
        }

        for (String url : playUrls) {
            if ("{{PENDING}}".equals(url)) {
                break;
            }
        }
    }

    /**
     * Refreshes the controls (only when playing or paused) and resumes the view's auto-hide.
     */
    private Runnable refreshAllRunnable = new Runnable() {
        @Override
        public void run() {
            refreshControls();
            updateLoadingView();
        }
    };

    /**
     * Message 18 (replayUrl). Removing a pending copy first means bursts of requests collapse into
     * one.
     */
    protected void requestUrlRefresh() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(18);
        Message msg = handler.obtainMessage(18);
        handler.sendMessage(msg);
    }

    /**
     * Message 5 (retryPlay), collapsed the same way as requestUrlRefresh.
     */
    protected void requestRetry() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(5);
        handler.sendEmptyMessage(5);
    }

    /**
     * Both navigation messages are removed so that only the most recent direction runs.
     */
    protected void requestPrevSegment() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(7);
        handler.removeMessages(8);
        handler.sendEmptyMessage(7);
    }

    protected void requestNextSegment() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(7);
        handler.removeMessages(8);
        handler.sendEmptyMessage(8);
    }

    /**
     * Message 12, which runs onPlaybackError on the player thread.
     */
    protected void requestUrlError() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(12);
        LogUtil.logMessage("play_tag", "onError: setUrlError");
        handler.sendEmptyMessage(12);
    }

    /**
     * Any buffering progress means the source is delivering, so the retry counter restarts from 0.
     */
    @Override
    public void onBufferingUpdate(int percent) {
        retryCount = 0;
        seekPosition = percent;
    }

    /**
     * Main-thread update of the source label and icon. Downloaded playback shows a fixed download
     * label with the download's logo. An out-of-range siteIndex leaves the label unchanged.
     */
    private Runnable siteRunnable = new Runnable() {
        @Override
        public void run() {
            if (downloadInfo != null && localPlayback) {
                extras.putString("extra_player_web_site",
                        view.getString(R.string.play_download));
                extras.putString("extra_player_site_icon_url", downloadInfo.siteLogo);
                view.updateVideoSite(extras);
                return;
            }
            if (videoSite == null || siteIndex < 0 || siteIndex >= videoSite.sites.length) {
                return;
            }
            VideoSite.Site site = videoSite.sites[siteIndex];
            extras.putString("extra_player_web_site", site.site);
            extras.putString("extra_player_site_icon_url", site.logo);
            view.updateVideoSite(extras);
        }
    };

    /**
     * Message 3, and the common entry for starting a source. With urls it uses them at once;
     * without them, streamed playback starts script resolution and returns, and segmentCallback
     * later sends message 3 with the result. Downloaded playback always uses the prepared local
     * paths. In both immediate cases it ends in startUrlPlayback.
     */
    protected void playSite(int index, ScriptResult urls) {
        LogUtil.logMessage("play_tag", "doPlaySite: siteIndex=" + index);
        if (downloadInfo == null && (videoInfo == null || videoSite == null)) {
            return;
        }

        siteIndex = index;
        if (videoSite != null && videoSite.sites != null) {
            if (index >= 0) {
                siteType = videoSite.sites[index].type;
            }
        }
        mainHandler.post(siteRunnable);

        if (localPlayback) {
            playUrls = localUrls;
            segmentDurations = localDurations;
            urlHeaders = null;
            extraFlags = null;
            checkPendingSegments();
            softDecoder = needsSoftDecode(this.downloadInfo);
            LogUtil.logMessage("play_tag", "doPlaySite: mPlayLocal...mSoftDecoder："+softDecoder);
        } else if (videoSite != null) {
            VideoSite.Site site = null;
            if (videoSite.sites != null) {
                site = videoSite.sites[index];
            }
            if (urls != null && urls.urls != null) {
                playUrls = urls.urls;
                segmentDurations = urls.durations;
                LogUtil.logMessage("play_tag", "doPlaySite: mPlayDurations = " + segmentDurations);
                LogUtil.logMessage("play_tag", "doPlaySite: mPlayUrls==" + playUrls[0]
                        +"---mPlayUrls.length="+playUrls.length);
                String prompt = context.getString(R.string.loading_video_data);
                view.decodeUrl(prompt);
                if (urls.headers != null) {
                    urlHeaders = new HashMap<String, String>();
                    int count = urls.headers.length;
                    // Headers arrive as a flat name, value, name, value array, and an unpaired
                    // last entry is ignored. Each value is stored with a leading space, so
                    // {"Referer", "x"} becomes Referer mapped to " x".
                    for (int i = 0; i < count - 1; i += 2) {
                        urlHeaders.put(urls.headers[i], " " + urls.headers[i + 1]);
                    }
                } else {
                    urlHeaders = null;
                }
                if (urls.bytes != null) {
                    extraFlags = urls.bytes;
                } else {
                    extraFlags = null;
                }
                // extraFlags must already hold this result's bytes, because the decoder choice
                // reads it.
                softDecoder = needsSoftDecodeForScript(urls);
                checkPendingSegments();
            } else {
                // Urls are resolved asynchronously; segmentCallback replays this site.
                resolving = true;
                Bundle args = new Bundle();
                args.putInt("video_id", videoId);
                args.putInt("episode_id", episodeIndex);
                args.putInt("site_index", siteIndex);
                args.putInt("definition", definition);
                String prompt = context.getString(R.string.loading_video_data);
                String url = context.getString(R.string.loading_video_url_data);
                view.decodeUrl(prompt + "\n" + url);
                if (site != null) {
                    // Resolution runs asynchronously. The args bundle carries the request's
                    // identity so segmentCallback can discard a result that arrives after the
                    // video, episode, site or definition has changed. Without a site object
                    // nothing is requested.
                    ScriptUtils.resolveAsync(site.script, definition == 1,
                            segmentCallback, args);
                }
                playUrls = null;
                return;
            }
        }
        mainHandler.post(sectionRunnable);
        retryCount = 0;
        LogUtil.logMessage("play_tag", "doPlaySite: mSoftDecoder=" + softDecoder);
        startUrlPlayback(softDecoder);
    }

    /**
     * Receives resolved URLs. A mismatch with the current video, episode, site or definition
     * returns false and drops the result; an episode of -1 in the args matches any episode. A
     * match stores the result and, for streamed playback, sends message 3 so playSite runs again
     * with the URLs. A null result reports message 12.
     */
    protected ResultCallback segmentCallback = new ResultCallback() {
        @Override
        public boolean onResult(ScriptResult videoUrls, Bundle args) {
            if (args == null) {
                return false;
            }
            int videoId = args.getInt("video_id", -1);
            int episode = args.getInt("episode_id", -1);
            int position = args.getInt("site_index", -1);
            int definition = args.getInt("definition", 1);
            if (PlaybackController.this.videoId != videoId
                    || episode != -1 && episodeIndex != episode
                    || siteIndex != position
                    || PlaybackController.this.definition != definition) {
                return false;
            }

            LogUtil.logMessage("segment_logic", "onGetSegmentUrl: mUrlIndex=" + urlIndex);
            resolving = false;
            if (videoUrls != null) {
                urlResult = videoUrls;
                if (!localPlayback) {
                    LogUtil.logMessage("play_tag", "onGetVideoUrls: replaySite mCurVideoUrls=" + urlResult.urls[0]);
                    startSegmentPlayback(siteIndex, videoUrls);
                }
            } else if (!localPlayback) {
                LogUtil.logMessage("play_tag", "onGetVideoUrls: videoUrls == null");
                requestUrlError();
            }
            return true;
        }
    };

    protected AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    /**
     * Shows the loading title and fetches payment details for the stored payUrl and serviceType,
     * reporting to payCallback.
     */
    private Runnable payRequestRunnable = new Runnable() {
        @Override
        public void run() {
            view.showTitleRes(R.string.loading_pay_url_data);
            PayInfoFetcher.fetchPayInfo(payUrl, serviceType, payCallback);
        }
    };

    /**
     * Adds the pay URL, video, service type and episode to the returned bundle when present and
     * hands it, with needsPayment, to the view to resume from.
     */
    private PayInfoFetcher.PayInfoCallback payCallback = new PayInfoFetcher.PayInfoCallback() {
        @Override
        public void onPayInfoLoaded(Bundle info) {
            view.showVideoAd();
            if (info != null && !TextUtils.isEmpty(payUrl)) {
                info.putString("pay_length_url",
                        payUrl);
            }
            if (info != null && videoInfo != null) {
                info.putSerializable("video_info",
                        videoInfo);
                info.putString("service_type",
                        serviceType);
                info.putInt("episode",
                        episodeIndex);
            }
            view.setResumeBundle(needsPayment, info);
        }
    };

    /**
     * Applies the unlock status. When status is true, playback goes ahead: episodic videos re-run
     * updateVideoSite through message 2, and single videos reset the trial state and send a play
     * message. Otherwise the video is paused if playing or paused, payment details are fetched on
     * the main thread and navigation is locked.
     */
    protected void onPayResult(ApiVideoResult data) {
        if (data != null) {
            needsPayment = data.videoStatus.status;
            payUrl = data.videoStatus.url;
            serviceType = data.videoStatus.serviceType;
            String message = context.getString(R.string.loading_video_data);
            view.decodeUrl(message);
            if (needsPayment) {
                payCheckRunning = false;
                if (videoInfo.episodesCount > 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(2);
                    }
                } else {
                    trySeeEnded = false;
                    tryWatchMillis = 0;
                    view.showVideoAd();
                    view.showTips();
                    sendPlayMessage();
                }
            } else {
                if (videoInfo.episodesCount > 0
                        && (state2 == 2 || state2 == 3)) {
                    sendPauseMessage();
                }
                mainHandler.removeCallbacks(payRequestRunnable);
                mainHandler.post(payRequestRunnable);
                disableSeekButtons();
            }
        }
    }

    protected int definition;

    /**
     * A positive trial length restarts from 0 whatever the saved position, and is stored in
     * milliseconds: 360 seconds gives 360000.
     */
    protected void restoreState(Bundle extras) {
        if (extras != null) {
            videoId = extras.getInt("video_id");
            episodeIndex = extras.getInt("episode_id", -1);
            siteType = extras.getString("site_type");
            position = extras.getInt("cur_position", 0);
            int seconds = extras.getInt("extra_player_try_see_time", 0);
            if (seconds > 0) {
                position = 0;
            }
            tryWatchMillis = seconds * 1000;
        }
    }

    /**
     * Used after episode or video switches to repeat setState and initPlayer on the main thread
     * with the cleared fields.
     */
    protected Runnable initRunnable = new Runnable() {

        @Override
        public void run() {
            setState(videoId);
            initPlayer(mediaPlayer);
        }
    };

    /**
     * Clamps the shown position to the range from 0 to the player's duration. Example: a preview
     * target of 700000 on a 600000 ms segment shows 600000.
     */
    protected Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            int pos;
            if (seekTarget >= 0) {
                pos = seekTarget;
            } else {
                pos = position;
            }
            int max = videoPlayer.getDuration();
            if (pos < 0) {
                pos = 0;
            }
            if (pos > max) {
                pos = max;
            }
            view.updateProgress(max, pos);
        }
    };

    /**
     * PlayerThread is started before initPlayer runs, but its handler may not exist yet.
     * initPlayer and the thread then agree through pendingInit under the instance lock, so doInit
     * runs exactly once on the player thread whichever finishes first.
     */
    public void initialize(Bundle extras, VideoRenderView videoView) {
        mediaPlayer = (VideoSurfaceView) videoView;
        new PlayerThread().start();
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        eventBus.register(this);
        playerConfig = PlayerPreferences.getInstance();
        definition = playerConfig.getDefinition();
        progressTracker = new BatteryTimeMonitor(view);
        decoderType = Preferences.getMediaPlayerType(context);
        restoreState(extras);
        setState(videoId);
        initPlayer(mediaPlayer);
        mainHandler.post(titleRunnable);
        mainHandler.post(progressRunnable);
        mainHandler.post(progressRefresh);
    }

    /**
     * Creates the player controller on the first call only. It then queues message 0 (doInit),
     * first removing pending init and site-play messages so that a stale site play cannot run
     * ahead of the new initialisation.
     */
    protected void initPlayer(VideoRenderView renderView) {
        if (videoPlayer == null && renderView != null) {
            videoPlayer = new VideoPlayerController(context, renderView);
            videoPlayer.setCallback(this);
        }
        // The player thread initialises later once its handler exists.
        synchronized (this) {
            if (handler == null) {
                pendingInit = true;
                return;
            }
        }
        if (tryWatchMillis > 0) {
            view.showTips();
        }
        handler.removeMessages(0);
        handler.removeMessages(3);
        handler.sendEmptyMessage(0);
        LogUtil.logMessage("play_tag", "initPlayer: videoId=" + videoId);
    }

    /**
     * Message 0. A finished download (status 2) for this episode is played from local files at
     * once, using its stored source and definition. Video info is loaded in every case, which
     * leads on to the site list.
     */
    protected void doInit() {
        state2 = -1;
        String prompt = context.getString(R.string.loading_video_data);
        view.decodeUrl(prompt);
        downloadInfo = DownloadManager.findDownload(videoId, episodeIndex);
        if (downloadInfo != null
                && downloadInfo.status == 2) {
            siteType = downloadInfo.siteType;
            prepareLocalSegments();
            mainHandler.post(siteRunnable);
            definition = downloadInfo.definition ? 1 : 0;
            playerConfig.setDefinition(definition);
            localPlayback = true;
            saveHistory();
            LogUtil.logMessage("play_tag", "doInit: mDownloadInfo.source+" + downloadInfo.siteType);
            playSite(0, null);
        }
        loadVideoInfo();
    }

    /**
     * Builds local paths as savePath + index + "." + extension. Example: savePath "/d/v",
     * extension mp4 and 3 segments give "/d/v0.mp4", "/d/v1.mp4" and "/d/v2.mp4". A multi-part
     * m3u8 download whose first file is an HLS playlist is played from that file alone. urlResult
     * is filled too, so getSegmentUrl can serve these paths.
     */
    @SuppressLint("DefaultLocale")
    private void prepareLocalSegments() {
        if (this.downloadInfo != null && this.downloadInfo.segmentCount > 0) {
            final DownloadInfo info = this.downloadInfo;
            final int segmentCount = info.segmentCount;
            String postfix = DownloadManager.getFileExtension(info);
            int length = segmentCount;
            if (length > 1 && "m3u8".equals(postfix)) {
                String seg0 = String.format("%s%d.%s", info.savePath, 0, postfix);
                if (DownloadManager.isHlsFile(seg0)) {
                    length = 1;
                }
            }
            localUrls = new String[length];
            localDurations = new int[length];
            urlResult = new ScriptResult();
            urlResult.urls = new String[length];
            if (TextUtils.isEmpty(postfix)) {
                postfix = "mp4";
            }
            urlResult.suffix = postfix;
            for (int i = 0; i < length; i++) {
                // Local segment paths are savePath + index + "." + extension. Durations start at
                // 0, meaning unknown.
                localUrls[i] = String.format("%s%d.%s", info.savePath, i, postfix);
                urlResult.urls[i] = localUrls[i];
                localDurations[i] = 0;
            }
        }
    }

    /**
     * Message 1. Uses cached info when there is any. Otherwise it starts a fetch and returns;
     * onGettingVideoInfo sends message 1 again when the info arrives. Once info is present it
     * moves on to updateVideoSite.
     */
    protected void loadVideoInfo() {
        if (videoInfo == null) {
            videoInfo = VideoInfoCache.getVideoOrFetch(eventBus, videoId);
            if (videoInfo == null) {
                LogUtil.logMessage("play_tag", "doUpdateVideoInfo: get videoInfo");
                CacheTasks.videoInfoTask(eventBus, videoId);
                return;
            }
            VideoDao.clearUpdateMark(videoId);
            mainHandler.post(titleRunnable);
        }
        LogUtil.logMessage("play_tag", "doUpdateVideoInfo: get videoInfo TO get videoSite");
        updateVideoSite();
    }

    /**
     * Dialog 119 is the one shown when the unlock check returns nothing.
     */
    protected Runnable showErrorRunnable = new Runnable() {
        @Override
        public void run() {
            view.showDialogSafely(119, null);
        }
    };

    /**
     * Opens dialog 114 with the site list, video info and current site index, and clears the retry
     * counter for the next attempt.
     */
    protected Runnable resetRunnable = new Runnable() {

        @Override
        public void run() {
            retryCount = 0;
            extras.putSerializable("extra_player_video_site",
                    videoSite);
            extras.putSerializable("extra_player_video_info",
                    videoInfo);
            extras.putInt("extra_player_web_site_position", siteIndex);
            view.showDialogSafely(114, extras);
        }
    };

    public void setAutoPause(boolean autoPause) {
        this.autoPause = autoPause;
    }

    /**
     * Posts message 18 (replayUrl) to the player thread, collapsing duplicates.
     */
    protected Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (handler != null) {
                handler.removeMessages(18);
                handler.sendEmptyMessage(18);
            }
        }
    };

    /**
     * Shows a one-based part label only for lists of more than one URL: urlIndex 1 of 5 passes 2
     * and 5 to the string resource. A single URL clears the label.
     */
    protected Runnable sectionRunnable = new Runnable() {

        @Override
        public void run() {
            String section = null;
            if (playUrls != null && playUrls.length > 1) {
                section = view.getString(R.string.video_section, urlIndex + 1,
                        playUrls.length);
            }
            view.setSection(section);
        }
    };

    /**
     * The player reports a new URL list. The values are adopted as the current list and offsetBase
     * restarts at 0.
     */
    @Override
    public void onPlaylistChanged(String[] urls, int[] durations, int i, int position) {
        LogUtil.logMessage("play_tag", "onConcatOpen: urls=" + urls[0] +"--durations="+durations[0]+ "--mCurUrlIndex="+i+"--startPos="+position);
        urlIndex = i;
        segmentDurations = durations;
        offsetBase = 0;
        playUrls = urls;
        mainHandler.post(sectionRunnable);
    }

    /**
     * Errors are passed to the player thread as message 12. Returning false leaves the player to
     * take its own default action as well.
     */
    @Override
    public boolean onError(int what, int extra) {
        LogUtil.logMessage("play_tag", "onError: what=" + what + "---extra="+ extra);
        if (handler != null) {
            handler.sendEmptyMessage(12);
        }
        return false;
    }

    /**
     * 701 moves the view into its caching state (1). 702 and 3 move it into the playing state (2)
     * and pause at once when auto-pause is set.
     */
    @Override
    public boolean onInfo(int what, int extra) {
        switch (what) {
            case 701:
                onPlayerState(1);
                break;
            case 702:
            case 3:
                onPlayerState(2);
                if (autoPause) {
                    sendPauseMessage();
                }
                break;
        }
        return true;
    }

    public boolean isAdPlaying() {
        return enabled;
    }

    /**
     * State 1 shows the caching prompt. State 2 re-enables the play control and pauses again if
     * the free preview has already ended.
     */
    protected void onPlayerState(int state) {
        switch (state) {
            case 1:
                String message = view.getString(R.string.player_caching_video);
                view.decodeUrl(message);
                break;
            case 2:
                view.showVideoAd();
                view.setPlayEnabled(true);
                if (trySeeEnded) {
                    sendPauseMessage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hook for subclasses. It runs before the built-in dispatch, so returning true overrides any
     * message number.
     */
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    /**
     * Prepares a looper, creates the handler under the instance lock, runs any initPlayer that
     * came too early, then loops until quitPlayerThread quits the looper.
     */
    protected class PlayerThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            MessageCallback callback = new MessageCallback();
            synchronized (PlaybackController.this) {
                handler = new PlayerHandler(callback,
                        PlaybackController.this);
                if (pendingInit) {
                    pendingInit = false;
                    initPlayer(mediaPlayer);
                }
            }
            Looper.loop();
        }
    }

    /**
     * Runs every queued message on the player thread. It resolves the controller through the
     * handler's soft reference and does nothing once the handler has been cleared. Message 6 is
     * accepted and ignored; unknown numbers return false.
     */
    protected class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (handler == null) {
                return false;
            }
            PlaybackController player = handler.playerRef.get();
            if (player == null) {
                return false;
            }
            if (handleCustomMessage(msg)) {
                return true;
            }
            switch (msg.what) {
                case 0:
                    player.doInit();
                    break;
                case 1:
                    player.loadVideoInfo();
                    break;
                case 2:
                    player.updateVideoSite();
                    break;
                case 3:
                    player.playSite(msg.arg1, (ScriptResult) msg.obj);
                    break;
                case 4:
                    boolean soft = msg.arg1 == 1;
                    player.startUrlPlayback(soft);
                    break;
                case 5:
                    player.retryPlay();
                    break;
                case 6:
                    break;
                case 18:
                    player.replayUrl();
                    break;
                case 7:
                    player.playPrevSegment();
                    break;
                case 8:
                    player.playNextSegment();
                    break;
                case 12:
                    player.onPlaybackError();
                    break;
                case 10:
                    player.onSegmentStarted();
                    break;
                case 11:
                    player.onPlaybackCompleted();
                    break;
                case 13:
                    player.startPlayback();
                    break;
                case 14:
                    player.pausePlayback();
                    break;
                case 15:
                    player.seekWithinLimit(msg.arg1);
                    break;
                case 16:
                    // A relative seek is taken from the player's live offset, and only while
                    // playing or paused.
                    if (player.state2 == 2
                            || player.state2 == 3) {
                        int pos = player.videoPlayer.getCurrentPosition();
                        player.seekWithinLimit(pos + msg.arg1);
                    }
                    break;
                case 20:
                    player.updatePlayTime();
                    break;
                case 19:
                    player.quitPlayerThread();
                    break;
                case 17:
                    player.stopPlayback();
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Holds the controller through a SoftReference, so a queued message does not keep the
     * controller from being collected under memory pressure.
     */
    public class PlayerHandler extends Handler {
        protected SoftReference<PlaybackController> playerRef;

        public PlayerHandler(Handler.Callback callback, PlaybackController player) {
            super(callback);
            playerRef = new SoftReference<PlaybackController>(player);
        }
    }

    /**
     * Refused while an ad plays or seeking is locked, and when there are no sites. Downloaded
     * playback shows the download's definition, streamed playback the stored preference.
     */
    public void openVideoSettings() {
        if (enabled || locked) {
            return;
        }
        if (videoInfo == null || videoSite == null || videoSite.sites.length <= 0) {
            return;
        }
        PlayerOptionPanel panel = new PlayerOptionPanel(
                PlaybackController.this.context);
        panel.setData(context, videoInfo,
                findEpisodeIndex(videoInfo, episodeIndex),
                videoSite, siteIndex,
                downloadInfo != null
                        ? definition
                        : playerConfig.getDefinition(),
                downloadInfo, decoderType);
        view.setOptionPanel(panel);
    }

    /**
     * Called by the player for a segment's address. It waits at most 5 seconds and returns null on
     * timeout or failure.
     */
    @Override
    public String getSegmentPath(int urlIndex) {
        return resolveSegmentUrl(urlIndex, 5);
    }

    @Override
    public String getSegmentName(int segment) {
        LogUtil.logMessage("play_tag", "getSegmentSync  segment=" + segment);
        return ScriptUtils.getSegmentUrl(urlResult, segment);
    }

    /**
     * Runs the lookup on the shared executor so that the calling thread waits no longer than
     * timeout seconds. Interruption, an exception in the lookup and timeout all yield null.
     */
    private String resolveSegmentUrl(final int index, final int timeout) {
        String url = null;
        try {
            if (videoPlayer != null) {
                Callable<String> slave = new Callable<String>() {
                    @Override
                    public String call() {
                        return getSegmentUrl(index);
                    }
                };
                url = executor.submit(slave).get(timeout, TimeUnit.SECONDS);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException ignored) {
        }
        return url;
    }

    /**
     * Returns "" when nothing is resolved. A "{{PENDING}}" entry is resolved on demand through
     * ScriptUtils; other entries are returned as stored.
     */
    private String getSegmentUrl(int index) {
        String url = "";
        if (urlResult != null && urlResult.urls != null) {
            url = urlResult.urls[index];
            if ("{{PENDING}}".equals(url)) {
                url = ScriptUtils.getSegmentUrl(urlResult, index);
            }
        }
        return url;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        view.setVideoSize(width, height);
    }

    public void setNeedResume(boolean need) {
        this.needResume = need;
    }

    /**
     * Sent to the player thread as message 11 (onPlaybackCompleted).
     */
    @Override
    public void onCompletion() {
        LogUtil.logMessage("play_tag", "onCompletion....");
        if (handler != null) {
            handler.sendEmptyMessage(11);
        }
    }

    protected Runnable progressRefresh = new Runnable() {
        @Override
        public void run() {
            view.setSystemTime(progressTracker.getCurrentTime());
        }
    };

    private Runnable progressLogRunnable = new Runnable() {
        @Override
        public void run() {
            logPlayProgress();
            mainHandler.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onSeekComplete() {
        LogUtil.logMessage("play_tag", "onSeekComplete: ...");
        seeking = false;
        view.setPlayEnabled(true);
    }

    public boolean isSeekLocked() {
        return locked;
    }

    public void setAdPlaying(boolean playing) {
        enabled = playing;
    }

    public void setSeekLocked(boolean seekLocked) {
        locked = seekLocked;
    }

    /**
     * Sent to the player thread as message 10 (onSegmentStarted); the loading view is hidden
     * directly.
     */
    @Override
    public void onPrepared() {
        LogUtil.logMessage("play_tag", "onPrepared: ...");
        if (handler != null) {
            handler.sendEmptyMessage(10);
        }
        if (view != null) {
            view.hideLoading();
        }
    }

    /**
     * Episodes known to the download manager skip the base state update.
     */
    @Override
    protected void setState(int id) {
        if (DownloadManager.containsEpisode(id, episodeIndex)) {
            return;
        }
        super.setState(id);
    }

    /**
     * Acts only when the app moves to the background. A playing video is paused and marked as
     * paused by going to the background; a paused one is sent a play message.
     */
    public void onForegroundChanged(boolean background) {
        if (!background) {
            return;
        }
        if (state2 == 2) {
            backgroundPaused = true;
            sendPauseMessage();
            refreshControls();
            updateLoadingView();
        } else if (state2 == 3) {
            backgroundPaused = false;
            sendPlayMessage();
            refreshControls();
            hideLoadingView();
        }
    }

    /**
     * Takes an array position, converts it to an episode id when the list has that entry, and does
     * nothing if that episode is already current. Otherwise it stops playback, clears the URL and
     * position state, and re-runs initialisation on the main thread.
     */
    public void selectEpisode(int episode) {
        if (videoInfo.episodes != null && episode >= 0 && episode < videoInfo.episodes.length
                && videoInfo.episodes[episode] != null) {
            episode = videoInfo.episodes[episode].id;
        }
        if (episodeIndex != episode) {
            saveHistory();
            sendStopMessage();
            disableSeekButtons();
            ScriptUtils.release(urlResult);
            resolving = false;
            urlResult = null;
            playUrls = null;
            segmentDurations = null;
            urlHeaders = null;
            extraFlags = null;
            urlIndex = 0;
            episodeIndex = episode;
            videoSite = null;
            position = 0;
            segmentDuration = 0;
            seekPosition = 0;
            needsPayment = false;
            mainHandler.post(progressRunnable);
            mainHandler.post(titleRunnable);
            mainHandler.post(sectionRunnable);
            localPlayback = false;
            mainHandler.post(initRunnable);
            mainHandler.post(refreshAllRunnable);
        }
    }

    /**
     * payCheckRunning keeps a second check from starting. It is cleared when the check fails and
     * when the status allows playback.
     */
    public void startPayCheck() {
        if (payCheckRunning) {
            return;
        }
        payCheckRunning = true;
        mainHandler.removeCallbacks(videoInfoLoader);
        mainHandler.post(videoInfoLoader);
    }

    /**
     * Starts a seek preview in steps of 1% of the segment: a 600000 ms segment moves 6000 ms per
     * step. seekRunnable starts after 500 ms and repeats every 100 ms until commitSeek. Further
     * calls are ignored while a preview is running.
     */
    public void seekForward() {
        if (state2 != 2 && state2 != 3) {
            return;
        }
        if (seekTarget >= 0) {
            return;
        }
        seekStep = segmentDuration / 100;
        seekTarget = position + seekStep;
        mainHandler.removeCallbacks(seekRunnable);
        mainHandler.postDelayed(seekRunnable, 500);
        refreshControls();
        updateLoadingView();
    }

    public void seekBackward() {
        if (state2 != 2 && state2 != 3) {
            return;
        }
        if (seekTarget >= 0) {
            return;
        }
        seekStep = -segmentDuration / 100;
        seekTarget = position + seekStep;
        mainHandler.removeCallbacks(seekRunnable);
        mainHandler.postDelayed(seekRunnable, 500);
        refreshControls();
        updateLoadingView();
    }

    /**
     * Sends the previewed target as an absolute seek and ends the preview by resetting seekTarget
     * to -1.
     */
    public void commitSeek() {
        mainHandler.removeCallbacks(seekRunnable);
        if (locked) {
            return;
        }
        seekInternal(seekTarget);
        seekTarget = -1;
        hideLoadingView();
        refreshControls();
    }

    public void seekTo(int millis) {
        seekInternal(millis);
    }

    /**
     * Message 15, an absolute offset inside the current segment. Pending absolute and relative
     * seeks are removed, so only the last request is carried out.
     */
    protected void seekInternal(int millis) {
        if (handler == null) {
            return;
        }
        handler.removeMessages(15);
        handler.removeMessages(16);
        Message msg = handler.obtainMessage(15);
        msg.arg1 = millis;
        handler.sendMessage(msg);
    }

    public void seekByStep(boolean forward) {
        seekDelta(forward ? -15000 : 15000);
    }

    /**
     * Message 16, a signed change relative to the player's live offset. Pending seeks are replaced
     * in the same way as in seekInternal.
     */
    protected void seekDelta(int delta) {
        if (handler == null) {
            return;
        }
        handler.removeMessages(15);
        handler.removeMessages(16);
        Message msg = handler.obtainMessage(16);
        msg.arg1 = delta;
        handler.sendMessage(msg);
    }

    /**
     * Returns while a stream is still loading. Otherwise it sends a pause only when playing and
     * not already marked as paused by going to the background.
     */
    public void resumeIfAllowed() {
        if (state2 == -1 && !localPlayback) {
            return;
        }
        if (state2 != 2) {
            return;
        }
        if (backgroundPaused) {
            return;
        }
        sendPauseMessage();
        return;
    }

    /**
     * Message 3 with a site index and optional URLs. A null URL result makes playSite resolve the
     * site again. Pending init and site-play messages are removed first, so the latest choice
     * wins.
     */
    protected void startSegmentPlayback(int position, ScriptResult videoUrls) {
        if (handler == null) {
            return;
        }
        handler.removeMessages(0);
        handler.removeMessages(3);
        Message msg = handler.obtainMessage(3);
        msg.arg1 = position;
        msg.obj = videoUrls;
        handler.sendMessage(msg);
    }

    /**
     * Switches source at the same absolute time. The new site counts as local playback only when
     * its type equals a finished download's source type. URL state is cleared and playSite is
     * reached through message 3. lastSiteIndex of -1 stops onPlaybackError from cycling sites
     * after this manual choice.
     */
    public void changeSite(int index) {
        if (index == siteIndex) {
            return;
        }
        if (videoSite == null || videoSite.sites == null) {
            return;
        }
        sendStopMessage();
        saveHistory();
        String prompt = context.getString(R.string.loading_video_data);
        view.decodeUrl(prompt);
        disableSeekButtons();
        lastSiteIndex = -1;
        siteType = videoSite.sites[index].type;
        String source = "";
        if (downloadInfo != null && downloadInfo.status == 2) {
            source = downloadInfo.siteType;
            definition = downloadInfo.definition ? 1 : 0;
            playerConfig.setDefinition(definition);
        }
        localPlayback = TextUtils.equals(siteType, source);
        position += offsetBase;
        offsetBase = 0;
        segmentDuration = 0;
        urlIndex = 0;
        playUrls = null;
        segmentDurations = null;
        urlHeaders = null;
        extraFlags = null;
        siteIndex = index;
        mainHandler.post(progressRunnable);
        mainHandler.post(sectionRunnable);
        mainHandler.post(siteRunnable);
        startSegmentPlayback(siteIndex, null);
        mainHandler.post(refreshAllRunnable);
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Entered from playSite or message 4. It does nothing while an ad plays, seeking is locked or
     * the activity is paused. Missing sources or URLs are reported through onPlaybackError.
     * Otherwise it picks the segment that contains the resume position and hands the list to the
     * player with decoder type 1 for soft or 0 for hard.
     */
    protected void startUrlPlayback(boolean soft) {
        startTimeMillis = System.currentTimeMillis();
        if (enabled || locked || stopped) {
            return;
        }
        if (localPlayback) {
            if (downloadInfo == null) {
                LogUtil.logMessage("play_tag", "doPlayUrl: mDownloadInfo == null");
                onPlaybackError();
                return;
            }
        } else {
            if (videoSite == null || videoSite.sites == null || siteIndex < 0
                    || siteIndex >= videoSite.sites.length) {
                onPlaybackError();
                return;
            }
            VideoSite.Site site = videoSite.sites[siteIndex];
            String name = site.name == null ? site.type : site.name;
            String url = TextUtils.isEmpty(site.webAddress)
                    ? site.site
                    : site.webAddress;
            String prompt = String.format(view.getString(R.string.loading_connect), name, url);
            view.decodeUrl(prompt);
        }
        if (playUrls == null || playUrls.length <= 0) {
            onPlaybackError();
            return;
        }
        state2 = 1;
        if (urlIndex < 0 || urlIndex >= playUrls.length) {
            urlIndex = 0;
        }
        // Skip whole segments that lie before the resume position.
        while (urlIndex < playUrls.length - 1) {
            if (segmentDurations[urlIndex] <= 0 || position < segmentDurations[urlIndex]) {
                break;
            }
            offsetBase += segmentDurations[urlIndex];
            position -= segmentDurations[urlIndex];
            urlIndex++;
        }
        mainHandler.post(progressRunnable);
        view.pauseAutoHide();
        segmentDuration = segmentDurations[urlIndex];
        LogUtil.logMessage("play_tag", "doPlayUrl: type=" + (soft ? 1 : 0));
        LogUtil.logMessage("play_tag", "doPlayUrl: deCodeType = " + (soft ? 1 : 0)
                        +"---mPlayDurations="+segmentDurations
                        +"---mCurPosition="+position
                        +"---mPlayUrls="+playUrls[0]
                        +"---mUrlIndex="+urlIndex);
        playerType = soft ? 1 : 0;
        videoPlayer.setDataSource(playerType, playUrls, segmentDurations, urlIndex,
                urlHeaders, extraFlags, position);

    }

    private boolean autoPause;
    private boolean needResume;
    private PlayerPreferences playerConfig;

    /**
     * While a stream is still loading, it retries with the current result, or clears the prompt
     * when there is nothing to retry. Otherwise it resumes only a paused video that was not paused
     * by going to the background.
     */
    public void resumeOrRetry() {
        if (state2 == -1 && !localPlayback) {
            if (urlResult == null && downloadInfo == null) {
                view.decodeUrl(null);
            } else {
                startSegmentPlayback(siteIndex, urlResult);
            }
            return;
        }
        if (state2 != 3) {
            return;
        }
        if (backgroundPaused) {
            return;
        }
        sendPlayMessage();
    }

    /**
     * Switches definition at the same absolute time. Local playback is chosen only when a finished
     * download has the requested definition: a download flagged true counts as 1. Without such a
     * download -1 is compared, which matches no definition. The site is then resolved again
     * through message 3.
     */
    public void changeDefinition(int def) {
        if (def == definition) {
            return;
        }

        if (videoSite == null || videoSite.sites == null) {
            return;
        }

        localPlayback = (downloadInfo != null
                && downloadInfo.status == 2
                ? (downloadInfo.definition ? 1 : 0)
                : -1) == def;
        definition = def;
        playerConfig.setDefinition(definition);
        saveHistory();
        sendStopMessage();
        lastSiteIndex = -1;
        position += offsetBase;
        offsetBase = 0;
        segmentDuration = 0;
        urlIndex = 0;
        playUrls = null;
        segmentDurations = null;
        urlHeaders = null;
        extraFlags = null;
        mainHandler.post(progressRunnable);
        mainHandler.post(sectionRunnable);
        disableSeekButtons();
        startSegmentPlayback(siteIndex, null);
        mainHandler.post(refreshAllRunnable);
    }

    /**
     * Re-posts itself to the main thread with no delay until the player reports a positive
     * duration, then stores it as the segment length.
     */
    private Runnable durationPoller = new Runnable() {
        @Override
        public void run() {
            int duration = videoPlayer.getDuration();
            if (duration > 0) {
                segmentDuration = duration;
            }else {
                mainHandler.post(this);
            }
        }
    };

    /**
     * Plays the current site again with any resolved URLs. With nothing resolved and no download,
     * it clears the prompt.
     */
    public void retryCurrent() {
        if (urlResult == null && downloadInfo == null) {
            view.decodeUrl(null);
        } else {
            startSegmentPlayback(siteIndex, urlResult);
        }
    }

    /**
     * Stores the decoder choice and the matching player mode: type 0 uses mode 1, and types 1 and
     * 2 use mode 2 on SDK levels above 18 or mode 3 otherwise. decoderType is then re-read from
     * preferences. Local playback keeps its files and restarts them through message 4. Streamed
     * playback is stopped and resolved again from the same absolute time.
     */
    public void changeDecoder(int type) {
        if (decoderType == type) {
            return;
        }

        switch (type) {
            case 0:
                Preferences.setMediaPlayerType(context, 0);
                playerConfig.setPlayerMode(1);
                break;

            case 1:
                Preferences.setMediaPlayerType(context, 1);
                if (Build.VERSION.SDK_INT > 18) {
                    playerConfig.setPlayerMode(2);
                } else {
                    playerConfig.setPlayerMode(3);
                }
                break;
            case 2:
                Preferences.setMediaPlayerType(context, 2);
                if (Build.VERSION.SDK_INT > 18) {
                    playerConfig.setPlayerMode(2);
                } else {
                    playerConfig.setPlayerMode(3);
                }
                break;
            default:
                break;
        }

        decoderType = Preferences.getMediaPlayerType(context);
        if (localPlayback) {
            softDecoder = needsSoftDecode(this.downloadInfo);
            playUrls = localUrls;
            segmentDurations = localDurations;
            urlHeaders = null;
            extraFlags = null;
            disableSeekButtons();
            mainHandler.post(progressRunnable);
            mainHandler.post(sectionRunnable);
            mainHandler.post(refreshAllRunnable);
            requestDecoderSwitch(softDecoder);
            return;
        }
        if (videoSite == null || videoSite.sites == null) {
            return;
        }
        saveHistory();
        sendStopMessage();
        lastSiteIndex = -1;
        position += offsetBase;
        offsetBase = 0;
        segmentDuration = 0;
        urlIndex = 0;
        playUrls = null;
        segmentDurations = null;
        urlHeaders = null;
        extraFlags = null;
        mainHandler.post(progressRunnable);
        mainHandler.post(sectionRunnable);
        startSegmentPlayback(siteIndex, null);
        mainHandler.post(refreshAllRunnable);
    }

    /**
     * Message 4 restarts startUrlPlayback with the given decoding. Pending init and decoder
     * messages are removed first.
     */
    protected void requestDecoderSwitch(boolean soft) {
        if (handler == null) {
            return;
        }
        handler.removeMessages(0);
        handler.removeMessages(4);
        Message msg = handler.obtainMessage(4);
        msg.arg1 = soft ? 1 : 0;
        handler.sendMessage(msg);
    }

    public void skipPrev() {
        requestPrevSegment();
    }

    public void skipNext() {
        requestNextSegment();
    }

    /**
     * Without video info, the download's title or "" is used. For episodic videos the episode's
     * own title is appended when present; otherwise a numbered title with episodeIndex + 1 is
     * built. Non-episodic videos use the plain title.
     */
    protected String getTitle() {
        if (videoInfo == null) {
            return downloadInfo != null ? downloadInfo.title : "";
        }
        String title = videoInfo.title;
        if (videoInfo.episodesCount > 0) {
            VideoInfo.Episode[] episodes = videoInfo.episodes;
            if (episodes == null) {
                return view.getString(R.string.video_title_episode,
                        title, episodeIndex + 1);
            }
            int index = DeviceAppUtils.findEpisodeIndex(videoInfo, episodeIndex);
            if (index >= 0) {
                VideoInfo.Episode episode = episodes[index];
                if (episode.title != null) {
                    String subtitle = episode.title;
                    return String.format("%s %s", title, subtitle);
                }
                return view.getString(R.string.video_title_episode,
                        title, episodeIndex + 1);
            }
        }
        return title;
    }

    /**
     * Refreshes only while playing or paused, because the progress and clock values are meaningful
     * only then.
     */
    protected void refreshControls() {
        if (state2 == 2 || state2 == 3) {
            mainHandler.post(progressRunnable);
            mainHandler.post(progressRefresh);
            view.showControls();
        }
    }

    protected void updateLoadingView() {
        view.resumeAutoHide();
    }

    protected void hideLoadingView() {
        view.pauseAutoHide();
    }

    /**
     * Takes music audio focus and records a value under a system setting key. The write needs a
     * permission the app may not have, and a refusal is ignored.
     */
    protected void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) view.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            String key = "headsetowner";
            String value = "com.sysato.kankan.activity.PlayerActivity";
            try {
                Settings.System.putString(view.getContentResolver(), key, value);
            } catch (SecurityException e) {
                // WRITE_SETTINGS is granted only by the user.
            }
        }
    }

    /**
     * Releases focus and clears the same system setting. It does nothing when focus was never
     * requested.
     */
    protected void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
            audioManager = null;
            String key = "headsetowner";
            try {
                Settings.System.putString(view.getContentResolver(), key, "");
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Clears the stopped flag so startUrlPlayback may run. A stream paused during loading with
     * URLs and no free preview is restarted through message 4; without URLs the prompt is cleared.
     * A return after the screen went off, or a requested resume, restarts the play-time count.
     */
    public void onResume() {
        stopped = false;
        requestAudioFocus();
        if (!enabled && !locked) {
            if (state2 == -1) {
                if (playUrls != null) {
                    if (tryWatchMillis <= 0) {
                        requestDecoderSwitch(softDecoder);
                    }
                } else {
                    view.decodeUrl(null);
                }
            }
        }
        if (!firstPlay && !needsPayment) {
            finishPlayer();
        }
        firstPlay = false;
        if (screenOff || needResume) {
            if (playStartTime <= 0) {
                playStartTime = System.currentTimeMillis();
            }
            screenOff = false;
            needResume = false;
        }
    }

    /**
     * The stopped flag makes startUrlPlayback refuse until onResume. Position is saved, playback
     * paused and the time played so far reported.
     */
    public void onPause() {
        stopped = true;
        if (state2 == 2 || state2 == 3) {
            saveHistory();
        }
        if (state2 > 0 && stopped) {
            sendPauseMessage();
        }
        abandonAudioFocus();
        reportPlayTime();
    }

    /**
     * Reports whole seconds played since playStartTime, then resets the timer. Example: 95400 ms
     * gives 95. Nothing is sent without video info.
     */
    private void reportPlayTime() {
        if (playStartTime > 0) {
            playDuration = (int) (System.currentTimeMillis() - playStartTime)
                    / 1000;
            if (videoInfo != null) {
                TrackReporter.uploadPlayTrack(TrackReporter.buildPlayJson(context,
                        String.valueOf(videoId), siteType, needsPayment,
                        playDuration));
            }
            playStartTime = 0;
            playDuration = 0;
        }

    }

    /**
     * Called right after the player switches to another URL of the list. The direction comes from
     * the old urlIndex, so it must be read before urlIndex is replaced.
     */
    protected void onSegmentChanged(int segment) {
        if (state2 <= 0) {
            return;
        }
        LogUtil.logMessage("play_tag", "doSegmentChanged: segment=" + segment);

        state2 = 1;
        int direction = segment < urlIndex ? -1 : 1;
        urlIndex = segment;
        seekPosition = 0;
        // Moving forward adds the length of the segment being left; moving back subtracts the
        // length of the segment being entered. For example,
        // moving forward from a 60000 ms segment adds 60000 to offsetBase.
        offsetBase += direction > 0 ? segmentDuration : -segmentDurations[segment];
        segmentDuration = segmentDurations[urlIndex];
        mainHandler.post(progressRunnable);
        mainHandler.post(sectionRunnable);

        if (videoSite != null) {
            VideoSite.Site site = videoSite.sites[siteIndex];
            String siteName = site.name == null ? site.type : site.name;
            String url = TextUtils.isEmpty(site.webAddress) ? site.site : site.webAddress;
            String prompt = String.format(view.getString(R.string.loading_connect), siteName, url);
            view.decodeUrl(prompt);
        }
        refreshControls();
    }

    /**
     * Message 15 and 16 target. It applies only while playing or paused and caps the absolute time
     * at the free-preview limit. Example: limit 360000, offsetBase 300000 and target 80000 give
     * 380000, so position becomes 60000. A player in the wrong state throws IllegalStateException,
     * which is ignored.
     */
    protected void seekWithinLimit(int millis) {
        if (state2 != 2 && state2 != 3) {
            return;
        }
        try {
            seekPosition = 0;
            position = millis;
            seeking = true;
            if (tryWatchMillis > 0 && position + offsetBase > tryWatchMillis) {
                position = tryWatchMillis - offsetBase;
            }
            videoPlayer.seekTo(position);
            mainHandler.post(progressRunnable);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Advances the preview by seekStep every 100 ms, stopping at 0 or at the segment length, where
     * the target stays until commitSeek.
     */
    protected Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(seekRunnable);
            seekTarget += seekStep;
            if (seekTarget < 0) {
                seekTarget = 0;
                mainHandler.post(progressRunnable);
            } else if (seekTarget > segmentDuration) {
                seekTarget = segmentDuration;
                mainHandler.post(progressRunnable);
            } else {
                mainHandler.post(progressRunnable);
                mainHandler.postDelayed(seekRunnable, 100);
            }
        }
    };

    private void logPlayProgress() {
        if (videoInfo == null && downloadInfo == null) {
            return;
        }
        if (state2 != 2) {
            int state = state2;
        }
        if (playUrls != null) {
            int count = playUrls.length;
        }
        int duration = segmentDuration / 1000;
    }

    /**
     * Passes the service's error code to the view as a volume percentage.
     */
    protected void onPlayerProgressUpdate(int percent) {
        view.setVolumeByPercent(percent);
    }

    /**
     * Detaches the controller: it leaves the event bus, closes the player and its thread, releases
     * the resolved script data and unregisters both receivers. registerListeners must have run
     * first, or the screen receiver is not registered.
     */
    public void release() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        finishPlayer();
        ScriptUtils.release(urlResult);
        urlResult = null;
        progressTracker.unregisterReceiver();
        if (view != null) {
            view.unregisterReceiver(screenReceiver);
        }
        playRecord = null;
    }

    /**
     * Detaches the service listener, finishes the activity and, when the thread still runs, sends
     * message 19 to stop playback and quit its looper.
     */
    public void finishPlayer() {
        BaseVideoActivity.setPlayerListener((TVPlayerService.PlayerListener) null);
        view.finish();
        if (handler == null) {
            return;
        }
        handler.sendEmptyMessage(19);
    }

    /**
     * Skipped during a free preview and unless playing or paused. For a multi-URL list the
     * absolute time is saved: offsetBase 120000 and position 10000 store 130000, along with
     * urlIndex and the in-segment position.
     */
    public void saveHistory() {
        if (tryWatchMillis <= 0) {
            if (state2 != 2 && state2 != 3) {
                return;
            }
            if (videoInfo != null || downloadInfo != null) {
                String title = getTitle();
                String image = videoInfo != null
                        ? videoInfo.image
                        : downloadInfo.imageUrl;
                int pos = playUrls != null && playUrls.length > 1
                        ? offsetBase + position
                        : position;
                VideoDao.saveWatchHistory(videoId, episodeIndex, siteType, image, title, pos,
                        urlIndex, position);
            }
        }
    }

    /**
     * Toggles only between playing and paused; any other state is left unchanged.
     */
    public void togglePlayPause() {
        if (state2 == 2) {
            sendPauseMessage();
        } else {
            if (state2 != 3) {
                return;
            }
            sendPlayMessage();
        }
        refreshControls();
    }

    /**
     * While playing or paused, the video is paused and dialog 109 is shown. In any other state the
     * player closes. finishing is true during the call, so sendPauseMessage triggers no ad.
     */
    public void onPlayerClosed() {
        finishing = true;
        if (state2 == 2) {
            sendPauseMessage();
        }
        if (state2 != 2 && state2 != 3) {
            finishPlayer();
        } else {
            mainHandler.post(refreshAllRunnable);
            view.showDialogSafely(109, null);
        }
        finishing = false;
    }

    protected boolean finishing;

    /**
     * Message 13 (startPlayback), collapsing duplicates.
     */
    protected void sendPlayMessage() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(13);
        LogUtil.logMessage("play_tag", "play() play....");
        handler.sendEmptyMessage(13);
    }

    protected void sendPauseMessage() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(14);
        handler.sendEmptyMessage(14);
        if (playRecord != null && !locked && !finishing) {
            view.triggerAd();
        }
    }

    /**
     * Message 17 (stopPlayback), collapsing duplicates.
     */
    protected void sendStopMessage() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(17);
        handler.sendEmptyMessage(17);
    }

    /**
     * Decoder type 0 never soft-decodes, type 1 always does, and type 2 decides by player mode.
     * Modes 0 and 1 without concatenation soft-decode non-mp4 downloads; with concatenation they
     * soft-decode only multi-URL lists whose download supports playlists. Modes 2 and 3
     * soft-decode unless there is exactly one URL and the extension is mp4 or empty.
     */
    protected boolean needsSoftDecode(DownloadInfo downloadInfo) {
        switch (decoderType) {
        case 0:
            return false;
        case 1:
            break;
        case 2: {
            switch (playerConfig.getPlayerMode()) {
            case 0:
            case 1: {
                boolean concat = playerConfig.isConcatEnabled();
                String filename = null;
                boolean supportPlaylist;
                if (downloadInfo != null) {
                    filename = DownloadManager.getFileExtension(downloadInfo);
                    supportPlaylist = downloadInfo.supportsPlaylist();
                } else {
                    supportPlaylist = false;
                }
                if (!concat) {
                    return !TextUtils.isEmpty(filename) && !"mp4".equals(filename);
                }
                return playUrls != null && playUrls.length > 1 && supportPlaylist;
            }
            case 2:
            case 3: {
                String filename = null;
                if (downloadInfo != null) {
                    filename = DownloadManager.getFileExtension(downloadInfo);
                }
                return playUrls == null
                        || playUrls.length != 1
                        || !TextUtils.isEmpty(filename)
                        && !"mp4".equals(filename);
            }
            default:
                return true;
            }
        }
        default:
            return true;
        }
        return true;
    }

    /**
     * Same scheme as needsSoftDecode but for resolved streams. Decoder type 0 soft-decodes only
     * when per-URL extra data exists, and the result's suffix takes the place of the file
     * extension. Modes 0 and 1 with concatenation soft-decode multi-URL lists.
     */
    protected boolean needsSoftDecodeForScript(ScriptResult result) {
        switch (decoderType) {
        case 0:
            return extraFlags != null && extraFlags.length > 0;
        case 1:
            break;
        case 2: {
            switch (playerConfig.getPlayerMode()) {
            case 0:
            case 1: {
                boolean hasExtraFlags = extraFlags != null && extraFlags.length > 0;
                boolean concat = playerConfig.isConcatEnabled();
                String suffix = result != null ? result.suffix : null;
                if (!concat) {
                    return hasExtraFlags || !"mp4".equals(suffix)
                            && !TextUtils.isEmpty(suffix);
                }
                return playUrls != null && playUrls.length > 1;
            }
            case 2:
            case 3: {
                String suffix = result != null ? result.suffix : null;
                return playUrls == null
                        || playUrls.length != 1
                        || !"mp4".equals(suffix)
                        && !TextUtils.isEmpty(suffix);
            }
            default:
                return true;
            }
        }
        default:
            return true;
        }
        return true;
    }

    /**
     * Only records that the screen went off. onResume uses the flag to restart the play-time
     * count.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOff = true;
            }
        }
    };

    /**
     * Must be paired with release, which unregisters the screen receiver. The service listener is
     * cleared by unregisterServiceListener or finishPlayer.
     */
    public void registerListeners() {
        BaseVideoActivity.setPlayerListener(serviceListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        view.registerReceiver(screenReceiver, filter);
    }

    public void unregisterServiceListener() {
        BaseVideoActivity.setPlayerListener((TVPlayerService.PlayerListener) null);
    }

    /**
     * Delivered on the main thread. Info for another video is ignored. Matching info re-runs
     * loadVideoInfo on the player thread through message 1. A null event (see onRequestError)
     * opens the site dialog only for streamed playback that is still loading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoInfo(VideoInfo info) {
        if (info != null) {
            int id = info.id;
            if (videoId != id) {
                return;
            }
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        } else if (!localPlayback && -1 == state2) {
            mainHandler.post(resetRunnable);
        }
    }

    /**
     * A site list arriving with no preferred source picks the first stored source, then re-runs
     * updateVideoSite through message 2. A null event behaves as in onGettingVideoInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoSite(VideoSite site) {
        if (site != null && handler != null) {
            if (TextUtils.isEmpty(siteType)) {
                siteType = SourcePriorityStore.getFirstSource(context);
            }
            handler.sendEmptyMessage(2);
        } else if (!localPlayback && -1 == state2) {
            mainHandler.post(resetRunnable);
        }
    }

    /** The loading tasks post a failed info (1011) or site (1012) request as a RequestError. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        switch (error.code) {
            case 1011:
                onGettingVideoInfo(null);
                break;
            case 1012:
                onGettingVideoSite(null);
                break;
        }
    }

    /**
     * Commands from the player service, all reusing the reset sequences above. onStateChanged
     * treats its argument as a definition. Unlike changeDefinition it always streams, and it is
     * ignored during local playback.
     */
    private TVPlayerService.PlayerListener serviceListener = new TVPlayerService.PlayerListener() {
        @Override
        public void onStateChanged(int index) {
            if (localPlayback) {
                return;
            }
            if (index != playerConfig.getDefinition() && videoSite != null
                    && videoSite.sites != null) {
                playerConfig.setDefinition(index);
                saveHistory();
                sendStopMessage();
                String prompt = context
                        .getString(R.string.loading_video_data);
                view.decodeUrl(prompt);
                disableSeekButtons();
                lastSiteIndex = -1;
                position += offsetBase;
                offsetBase = 0;
                segmentDuration = 0;
                urlIndex = 0;
                playUrls = null;
                segmentDurations = null;
                urlHeaders = null;
                extraFlags = null;
                mainHandler.post(progressRunnable);
                localPlayback = false;
                startSegmentPlayback(siteIndex, null);
                mainHandler.post(refreshAllRunnable);
            }
        }

        // Forwards the value to the view together with the current segment index.
        @Override
        public void onProgress(int pos) {
            view.switchSourceByDelta(pos, urlIndex);
        }

        // Switches to another video at a given episode, source and position. videoInfo and
        // videoSite are cleared so that doInit fetches both again. A definition below 0 keeps the
        // stored one.
        @Override
        public void onPlayVideo(int videoId, int episode, String website, int pos, int definition) {
            view.dismissDialogSafely(114);
            view.dismissDialogSafely(109);
            saveHistory();
            sendStopMessage();
            ScriptUtils.release(urlResult);
            resolving = false;
            urlResult = null;
            videoSite = null;
            playUrls = null;
            segmentDurations = null;
            urlHeaders = null;
            PlaybackController.this.videoId = videoId;
            videoInfo = null;
            episodeIndex = episode;
            siteType = website;
            offsetBase = 0;
            position = pos;
            urlIndex = 0;
            mainHandler.post(progressRunnable);
            mainHandler.post(titleRunnable);
            mainHandler.post(sectionRunnable);
            mainHandler.post(siteRunnable);
            if (definition >= 0) {
                playerConfig.setDefinition(definition);
            }
            mainHandler.post(initRunnable);
            mainHandler.post(refreshAllRunnable);
        }

        // Switches episode by id in the current video, with the same reset as selectEpisode but
        // without converting an index.
        @Override
        public void onPageChanged(int episode) {
            view.dismissDialogSafely(114);
            view.dismissDialogSafely(109);
            if (episode != episodeIndex) {
                saveHistory();
                sendStopMessage();
                ScriptUtils.release(urlResult);
                resolving = false;
                urlResult = null;
                videoSite = null;
                playUrls = null;
                segmentDurations = null;
                urlHeaders = null;
                urlIndex = 0;
                episodeIndex = episode;
                position = 0;
                segmentDuration = 0;
                seekPosition = 0;
                needsPayment = false;
                mainHandler.post(progressRunnable);
                mainHandler.post(titleRunnable);
                mainHandler.post(sectionRunnable);
                mainHandler.post(initRunnable);
                mainHandler.post(refreshAllRunnable);
            }
        }

        // With the flag true a paused video is played; with it false a playing video is paused.
        // Other states are ignored.
        @Override
        public void onNetworkChanged(boolean labeled) {
            if (labeled) {
                if (state2 != 3) {
                    return;
                }
                sendPlayMessage();
            } else {
                if (state2 != 2) {
                    return;
                }
                sendPauseMessage();
            }
            refreshControls();
        }

        // The value is multiplied by 1000 and sent as an absolute seek: 30 seeks to 30000 ms in
        // the current segment.
        @Override
        public void onBuffering(int percent) {
            seekInternal(percent * 1000);
        }

        @Override
        public void onError(int code) {
            onPlayerProgressUpdate(code);
        }

    };

    /**
     * Message 20, active only while playing. It reads the live offset and, once the absolute time
     * passes the free-preview limit, locks "next", starts the payment check, marks the preview as
     * ended and pauses. Example: limit 360000, offsetBase 300000 and position 61000 give 361000,
     * which ends the preview. Otherwise it updates progress and schedules itself again in 1000 ms.
     */
    private void updatePlayTime() {
        if (state2 != 2) {
            return;
        }
        position = videoPlayer.getCurrentPosition();
        // The free preview has run out: stop here and ask for payment.
        if (tryWatchMillis > 0 && position + offsetBase > tryWatchMillis) {
            disableNextControl();
            startPayCheck();
            trySeeEnded = true;
            sendPauseMessage();
            return;
        }
        mainHandler.post(adProgressRunnable);
        mainHandler.post(progressRunnable);
        if (handler != null) {
            handler.sendEmptyMessageDelayed(20, 1000);
        }
        if (playRecord != null) {
            view.clearAd();
        }
    }

    /**
     * Passes the in-segment position to the view's ad progress.
     */
    private Runnable adProgressRunnable = new Runnable() {
        @Override
        public void run() {
            view.setAdProgress(position);
        }
    };

    /**
     * Puts the title from getTitle on the view. It is posted after every video or episode change.
     */
    protected Runnable titleRunnable = new Runnable() {

        @Override
        public void run() {
            view.setVideoName(getTitle());
        }
    };
}
