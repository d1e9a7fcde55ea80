/*
 * Plays a video through the CIBN P2P service on top of PlaybackController. Without an address,
 * updateVideoSite picks the episode link or playUrl, takes a video id and user id from it and
 * schedules startP2pPlayTask. That task calls CibnP2pManager.startP2pPlay every 6 seconds until
 * p2pCallback stores the real URL in cibnP2pUrl. Once cibnP2pUrl is set, updateVideoSite wraps it
 * as playUrls and sends message 1, which handleCustomMessage routes to playCibnUrl to feed the
 * player. Segment changes, episode changes and release clear cibnP2pUrl, so the next pass requests
 * a new address.
 */
package com.sysato.tv.player.cibn;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import cn.cibntv.truecolor.CibnP2pManager;
import com.sysato.tv.PlayerOptionPanel;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.player.control.PlaybackController;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.LogUtil;
import com.sysato.tvbox.R;
import com.bravovio.player.PlayerPreferences;

/**
 * Message 1 plays the current address here; message 2 and all other messages are handled by the
 * superclass.
 */
class CibnPlayerPresenter extends PlaybackController<CibnPlayerActivity> {

    private static final String TAG = CibnPlayerPresenter.class.getCanonicalName();

    private Context appContext;

    /**
     * Real playback address returned by the P2P service. It stays empty until p2pCallback runs,
     * and whether it is empty decides the branch taken by updateVideoSite, onPlaybackError,
     * resumeOrRetry and changeDecoder.
     */
    private String cibnP2pUrl = null;

    /**
     * Second path part of the episode URL, passed to startP2pPlay; it stays null if the URL has
     * too few parts.
     */
    private String mVideoId = null;

    /**
     * User id from preferences, or "guest" when none is stored.
     */
    private String mUserId = null;

    /**
     * Counts replays after playback errors once an address exists; at 6, onPlaybackError stops
     * replaying, and notifyPlayerTask resets the count.
     */
    private int errorCount;

    CibnPlayerPresenter(CibnPlayerActivity view) {
        super(view);

        appContext = view.getApplicationContext();  // It's ok to keep a ref to app context

        // The P2P manager is set up once per presenter; release stops and destroys it.
        CibnP2pManager.init(appContext, false);
    }

    /**
     * Does nothing while enabled, locked or stopped, or before updateVideoSite has filled
     * playUrls.
     */
    private void playCibnUrl(boolean softDecoder) {

        LogUtil.logMessage(TAG, "doCibnPlayUrl: "+cibnP2pUrl+"---"+segmentDurations+"---"+urlIndex+"---"+
                position+"---"+urlHeaders+"---softDecoder = "+softDecoder+"---"+extraFlags);

        if (!enabled && !locked && !stopped && playUrls != null) {
            mainHandler.post(progressRunnable);

            refreshControls();

            // Placeholder duration of 1; onBufferingUpdate replaces it with the player's real
            // duration.
            segmentDurations = new int[] {1};

            // 多次失败后切换软/硬解
            if (++retryCount > 3) {
                retryCount = 0;
                this.softDecoder = !softDecoder;
                softDecoder = this.softDecoder;
                Preferences.setMediaPlayerType(appContext, this.softDecoder ? 1 : 0);
            }

            // A playerType of -1 means no type has been chosen yet. When the wanted type differs
            // from the current one, retryRunnable is posted instead of setting the data source.
            if (playerType != -1 && playerType != (softDecoder ? 1 : 0)) {
                playerType = softDecoder ? 1 : 0;
                handler.post(retryRunnable);
            } else {
                playerType = softDecoder ? 1 : 0;

                String loadingData = appContext.getString(R.string.loading_video_data);
                String loadingUrlSuccess = appContext.getString(R.string.loading_video_url_success_data);
                view.decodeUrl(loadingData+"\n"+loadingUrlSuccess);

                // Drops every pending callback and message on handler, including queued messages 1
                // and 2 and a scheduled startP2pPlayTask, before the new source is set.
                handler.removeCallbacksAndMessages(null);

                LogUtil.logMessage("play_segment","doCibnPlayUrl: mPlayDurations="+segmentDurations[0]+"---mPlayUrls="+playUrls[0]);
                videoPlayer.setDataSource(playerType, playUrls, segmentDurations, urlIndex, urlHeaders, extraFlags, position);
                sendPlayMessage();

                refreshControls();
            }
        }

    }

    @Override
    public void updateVideoSite() {

        LogUtil.logMessage("cibn_segment","doUpdateVideoSite: mPlayDurations="+segmentDurations);

        // VIP titles go to startPayCheck unless needsPayment is already set.
        if (!needsPayment && videoInfo != null && videoInfo.vipMovie) {
            startPayCheck();
            return;
        }

        if (TextUtils.isEmpty(cibnP2pUrl)) {

            String url = null;
            mVideoId = null;

            String loadingData = appContext.getString(R.string.loading_video_data);
            String loadingUrlData = appContext.getString(R.string.loading_video_url_data);
            view.decodeUrl(loadingData+"\n"+loadingUrlData);

            if (videoInfo != null && videoInfo.episodes != null) {
                // episodeIndex is matched against each episode's id field and the last match
                // wins. With no match, an episodeIndex inside the array is used as an index.
                boolean matched = false;
                for (int i = 0; i < videoInfo.episodes.length; i++) {
                    if (videoInfo.episodes[i] != null && episodeIndex == videoInfo.episodes[i].id) {
                        url = videoInfo.episodes[i].link;
                        matched = true;
                    }
                }
                if (!matched && episodeIndex < videoInfo.episodes.length) {
                    url = videoInfo.episodes[episodeIndex].link;
                }

            }
            // A non-empty playUrl overrides any episode link.
            if (videoInfo != null && !TextUtils.isEmpty(videoInfo.playUrl)) {
                url = videoInfo.playUrl;
            }

            mainHandler.post(openPlayerTask);

            if (TextUtils.isEmpty(url)) {
                onPlaybackError();
            } else {
                // 从播放地址中解析视频id
                String[] urlSplit = url.split("//");
                if (urlSplit.length >= 2) {
                    String[] idSplit = urlSplit[1].split("/");
                    if (idSplit.length >= 2)
                        mVideoId = idSplit[1];
                }

                // 未获取到用户id时使用 guest
                ApiUserProfile.UserInfo userInfo = Preferences.getUserInfo(appContext);
                if (userInfo != null && !TextUtils.isEmpty(userInfo.userId)) {
                    mUserId = userInfo.userId;
                } else {
                    mUserId = "guest";
                }

                // The first request waits 2 seconds; removing the old callback first leaves only
                // one task pending.
                if (handler != null) {
                    handler.removeCallbacks(startP2pPlayTask);
                    handler.postDelayed(startP2pPlayTask,2000);
                }
            }
        } else {  // cibn播放地址已存在

            String loadingData = appContext.getString(R.string.loading_video_data);
            String loadingUrlSuccess = appContext.getString(R.string.loading_video_url_success_data);
            view.decodeUrl(loadingData+"\n"+loadingUrlSuccess);

            // State 2 is the state in which resumeIfAllowed pauses playback.
            state2 = 2;
            playUrls = new String[] {cibnP2pUrl};

            // The decoder is read again from the stored preference each time an address is used.
            softDecoder = updatePlayTime();
            checkPendingSegments();

            // Starts playCibnUrl's count afresh, so three attempts pass before the decoder flips.
            retryCount = 0;
            if (handler != null) {
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Runs after six replays have failed: resets errorCount and opens dialog 118 with the current
     * site, video info and site index.
     */
    protected Runnable notifyPlayerTask = new Runnable() {
        public void run() {

            errorCount = 0;

            extras.putSerializable("extra_player_video_site", videoSite);
            extras.putSerializable("extra_player_video_info", videoInfo);
            extras.putInt("extra_player_web_site_position", siteIndex);
            view.showDialogSafely(118,extras);
        }
    };

    @Override
    protected void onPlaybackError() {

        // Without an address, resetRunnable is posted. With one, message 1 replays it up to 6
        // times (errorCount 0 to 5), after which notifyPlayerTask is posted.
        if (TextUtils.isEmpty(cibnP2pUrl)) {
            mainHandler.post(resetRunnable);
        } else {
            LogUtil.logMessage("qx_cibn","doError");

            if (!TextUtils.isEmpty(cibnP2pUrl) && errorCount < 6) {
                ++errorCount;
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
            } else {
                mainHandler.post(notifyPlayerTask);
            }
        }
    }

    @Override
    protected void playNextSegment() {
        super.playNextSegment();

        // Clearing the address makes the next segment request a new one from the P2P service.
        cibnP2pUrl = null;
        retryCount = 0;
    }

    @Override
    protected void playPrevSegment() {
        super.playPrevSegment();

        // Same as for the next segment: the previous segment needs its own P2P address.
        cibnP2pUrl = null;
        retryCount = 0;
    }

    @Override
    public void onBufferingUpdate(int percent) {
        super.onBufferingUpdate(percent);

        // Keeps the single duration in step with the player, overwriting the placeholder set in
        // playCibnUrl.
        if (segmentDurations != null) {
            segmentDurations[0] = videoPlayer.getDuration();
            segmentDuration = segmentDurations[0];
        }
    }

    @Override
    protected boolean handleCustomMessage(Message msg) {

        switch (msg.what) {
            case 1:
                playCibnUrl(softDecoder);
                return true;
            default:
                return super.handleCustomMessage(msg);
        }
    }

    /**
     * 根据设置的解码方式返回是否使用软解
     */
    public boolean updatePlayTime() {
        // Stored type 0 is hard and 1 is soft. Type 2 follows the player mode (0 or 1 hard,
        // anything else soft), and any other stored value means soft.
        switch ((Preferences.getMediaPlayerType(view.getApplicationContext()))) {

            case 0:
                return false;
            case 1:
                return true;
            case 2:
                switch (PlayerPreferences.getInstance().getPlayerMode()) {
                    case 0:
                    case 1:
                        return false;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    @Override
    public void onSeekComplete() {
        super.onSeekComplete();

        LogUtil.logMessage("qx_cibn","onSeekComplete: ......mPlayerState="+state2);

        // State 3 is the state resumeOrRetry resumes from; pausing again here keeps a paused video
        // paused after a seek.
        if (state2 == 3) {
            sendPauseMessage();
        }
    }

    @Override
    public void selectEpisode(int position) {

        if (videoInfo != null
                && videoInfo.episodes != null
                && position >= 0
                && position < videoInfo.episodes.length
                && videoInfo.episodes[position] != null) {

            // A valid position becomes that episode's id field, which is why updateVideoSite
            // may search by id.
            position = videoInfo.episodes[position].id;
        }

        // Only a real change of id resets state. Clearing cibnP2pUrl and playUrls makes the next
        // updateVideoSite request a new P2P address.
        if (episodeIndex != position) {
            cibnP2pUrl = null;
            needsPayment = false;

            retryCount = 0;
            episodeIndex = position;

            sendStopMessage();
            resolving = false;
            urlResult = null;
            playUrls = null;
            segmentDurations = null;
            urlHeaders = null;
            extraFlags = null;
            urlIndex = 0;
            videoSite = null;
            this.position = 0;
            segmentDuration = 0;
            seekPosition = 0;
            mainHandler.post(progressRunnable);
            mainHandler.post(titleRunnable);
            mainHandler.post(sectionRunnable);

            localPlayback = false;

            mainHandler.post(initRunnable);
        }
    }

    /**
     * 触发控件时 暂停正在播放的cibn视频
     */
    @Override
    public void resumeIfAllowed() {
        if (TextUtils.isEmpty(cibnP2pUrl)) {
            return;
        }

        // Pauses only while state2 is 2 and playback is not paused in the background; without an
        // address, nothing is paused.
        if (state2 != -1 &&
                state2 == 2 &&
                !backgroundPaused) {
            sendPauseMessage();
        }
    }

    /**
     * 触发控件后 继续播放视频
     */
    @Override
    public void resumeOrRetry() {
        if (TextUtils.isEmpty(cibnP2pUrl)) {
            view.decodeUrl((String) null);
        } else {
            // From state 3 a play message resumes; in any other state, message 1 replays the
            // address.
            if (state2 != -1 &&
                    state2 == 3 &&
                    !backgroundPaused) {
                sendPlayMessage();
            } else {
                if (handler != null) {
                    handler.removeMessages(1);
                    handler.sendEmptyMessage(1);
                }
            }
        }
    }
    /**
     * 触发控件时 执行重试操作
     */
    @Override
    public void retryCurrent() {
        // Sends message 2, which the superclass handles.
        if (handler != null) {
            handler.removeMessages(2);
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void changeDecoder(int decoderType) {

        // Choosing the type already stored does nothing.
        if (Preferences.getMediaPlayerType(appContext) == decoderType)
            return;

        // Type 0 sets player mode 1. Types 1 and 2 set mode 2 above SDK 18, and mode 3 otherwise.
        switch (decoderType) {
            case 0:
                Preferences.setMediaPlayerType(appContext, 0);
                PlayerPreferences.getInstance().setPlayerMode(1);
                break;
            case 1:
                Preferences.setMediaPlayerType(appContext, 1);
                PlayerPreferences.getInstance().setPlayerMode(Build.VERSION.SDK_INT > 18 ? 2 : 3);
                break;
            case 2:
                Preferences.setMediaPlayerType(appContext, 2);
                PlayerPreferences.getInstance().setPlayerMode(Build.VERSION.SDK_INT > 18 ? 2 : 3);
                break;

        }

        // With an address, history is saved and offsetBase is folded into position so play resumes
        // at the same point. Segment state is then cleared and message 2 is sent. Without an
        // address, message 1 runs playCibnUrl.
        if (!TextUtils.isEmpty(cibnP2pUrl)) {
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

            retryCount = 0;

            mainHandler.post(progressRunnable);
            mainHandler.post(sectionRunnable);
            disableSeekButtons();

            handler.removeMessages(2);
            handler.sendEmptyMessage(2);

            refreshControls();
        } else {

            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * cibn p2p 播放地址获取完成的回调
     */
    private cn.cibntv.truecolor.OnStartP2pPlayListener p2pCallback = new cn.cibntv.truecolor.OnStartP2pPlayListener() {
        @Override
        public void onStartP2pPlayFinished(String realUrl) {

            // Once this is set, the next startP2pPlayTask run stops rescheduling itself, and
            // message 2 is sent to the superclass.
            cibnP2pUrl = realUrl;

            LogUtil.logMessage("qx_cibn","onStartP2pPlayFinished: mCibnP2pUrl="+cibnP2pUrl);

            if (handler != null) {
                handler.removeMessages(2);
                handler.sendEmptyMessage(2);
            }
        }
    };


    /**
     * Requests the P2P address and reschedules itself every 6 seconds while cibnP2pUrl is empty.
     * Each run adds to retryCount; after the third, requests go on only while enabled or locked,
     * and otherwise onPlaybackError runs. VIP titles without needsPayment get no request and go
     * straight to onPlaybackError.
     */
    private Runnable startP2pPlayTask = new Runnable() {
        @Override
        public void run() {

            if (TextUtils.isEmpty(cibnP2pUrl)) {
                if (needsPayment || videoInfo == null || !videoInfo.vipMovie) {
                    retryCount++;
                    if (retryCount <= 3 || enabled || locked) {
                        ApiUserProfile.UserInfo userInfo = Preferences.getUserInfo(appContext);
                        boolean isVip = false;
                        if (userInfo != null) {
                            isVip = DeviceAppUtils.isNotExpired(userInfo.vipExpireTime);
                        }
                        String isTrySeeVideo;
                        // Trial mode is requested when there is any trial time, when the title is
                        // VIP, or when the user has no unexpired VIP term.
                        if (tryWatchMillis > 0 || videoInfo.vipMovie || !isVip) {
                            isTrySeeVideo = "true";
                        } else {
                            isTrySeeVideo = "false";
                        }
                        LogUtil.logMessage("qx_cibn", "run: ...mStartP2pPlay  --mVideoId=" + mVideoId + "--mUserId=" + mUserId
                                + "--isTrySee=" + isTrySeeVideo + "--mTrySeeTime=" + tryWatchMillis);

                        CibnP2pManager.startP2pPlay(appContext, mVideoId, mUserId, isTrySeeVideo, tryWatchMillis, 2, p2pCallback);

                        handler.removeCallbacks(this);
                        handler.postDelayed(this, 6000);
                        return;
                    }
                } else {
                    handler.removeCallbacks(this);
                }

                onPlaybackError();
            } else {
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Posted through mainHandler so that view.updateVideoSite receives the current extras.
     */
    private Runnable openPlayerTask = new Runnable() {
        @Override
        public void run() {

            view.updateVideoSite(extras);
        }
    };

    @Override
    public void onResume() {
        // Does not call super. With no URL list yet, the address request restarts after 2 seconds;
        // otherwise message 1 replays the address.
        stopped = false;
        requestAudioFocus();

        if (handler != null && !enabled && !locked) {

            if (playUrls == null && videoInfo != null) {
                handler.removeCallbacks(startP2pPlayTask);
                handler.postDelayed(startP2pPlayTask,2000);
            } else {

                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopped = true;
    }

    @Override
    public void release() {

        // Pending requests are cancelled before the P2P manager is stopped and destroyed.
        // Exceptions from those calls are ignored so that super.release still runs.
        if (handler != null)
            handler.removeCallbacks(startP2pPlayTask);

        try {
            CibnP2pManager.stopP2pPlay(appContext);
            CibnP2pManager.destroy();
        } catch (Exception e) {
        }

        cibnP2pUrl = null;

        super.release();
    }

    @Override
    public void openVideoSettings() {
        if (!enabled && !locked && videoInfo != null) {
            PlayerOptionPanel panel = new PlayerOptionPanel(appContext);
            // Player mode 1 is shown as option 0 and every other mode as 1, alongside the stored
            // decoder type.
            panel.setData(appContext,videoInfo, findEpisodeIndex(videoInfo, episodeIndex), null, siteIndex,
                    PlayerPreferences.getInstance().getPlayerMode() == 1 ? 0 : 1,
                    downloadInfo,
                    Preferences.getMediaPlayerType(appContext));

            view.setOptionPanel(panel);
        }
    }

    @Override
    public void onPlayerClosed() {
        super.onPlayerClosed();
    }

}
