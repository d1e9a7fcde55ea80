/*
 * Drives the video-opening flow for TV pages: turning a video id into a `VideoInfo`, checking its
 * unlock state, showing episode or download panels, and starting a player or a pay screen.
 * Subclasses supply the content view, key handling and cleanup, while this class owns a root
 * `FrameLayout` to which panels and the loading view attach. The steps run as numbered messages on
 * a main-thread handler: loadVideo sends 1, the unlock check ends in 2, `onDone` picks 3
 * (per-episode list) or 4 (whole video), and those end in 6 (start player) or 12 (fetch pay info).
 * The steps share mutable fields (`videoInfo`, `episodeId`, `episodeIndex`, `unlockType`,
 * `tvStatusList`, `canPlay`, `payLink`, `serviceType`), so each step reads what the previous one
 * stored. Results from login, pay and profile sync clear the cached unlock state and restart at
 * message 1.
 */
package com.sysato.tv.activity.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.download.task.DownloadManager;
import com.sysato.tv.EpisodeGridView;
import com.sysato.tv.EpisodeListView;
import com.sysato.tv.EpisodeSelectorView;
import com.sysato.tv.LoadingView;
import com.sysato.tv.OsApplication;
import com.sysato.tv.PlayerOptionPanel;
import com.sysato.tv.activity.SearchActivity;
import com.sysato.tv.activity.YoutubeOriginalApiVideoPlayerActivity;
import com.sysato.tv.listener.BundleCallback;
import com.sysato.tv.helper.FavouriteSyncHelper;
import com.sysato.tv.helper.ProfileSyncManager;
import com.sysato.tv.helper.UnlockStatusHelper;
import com.sysato.tv.helper.UserInfoSyncService;
import com.sysato.tv.helper.pay.PayInfoFetcher;
import com.sysato.tv.models.api.unlock.ApiTvStatusResult;
import com.sysato.tv.models.api.unlock.ApiVideoResult;
import com.sysato.tv.models.api.user.ApiUserProfile.UserInfo;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoRelated;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.player.cibn.CibnPlayerActivity;
import com.sysato.tv.player.qx.QxPlayerActivity;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.util.VideoInfoCache;
import com.sysato.tv.util.VideoSiteCache;
import com.sysato.tv.vip.purchaseservice.BuyTipsActivity;
import com.sysato.tvbox.R;
import com.bravovio.account.AccountHelper;
import com.bravovio.web.RequestError;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses must build their UI through `createContentView`, since the `setContentView` overrides
 * throw. As a `ProfileSyncListener` it forwards profile-sync results to the `VideoPageListener`
 * set by `registerListener`.
 */
public abstract class BaseVideoActivity extends PlayerBaseActivity implements ProfileSyncManager.ProfileSyncListener {
    /**
     * Request code for `BuyTipsActivity` launches; `onActivityResult` treats it as the login
     * branch, which needs `RESULT_OK` plus a success extra.
     */
    private final int loginRequestCode = 0x10;
    /**
     * Request code for player launches; when the player returns, `onActivityResult` re-checks the
     * service expiry.
     */
    private final int payRequestCode = 0x11;
    /**
     * Id whose `VideoInfo` is being fetched. `onGettingVideoInfo` acts only on a matching event,
     * and the value is reset to -1 once the player starts or loading is cancelled.
     */
    private int requestVideoId;
    private EpisodeListView varietyPanel;
    private EpisodeGridView episodePanel;
    /**
     * Anchor for the variety episode list. When it is non-null and `episodeId` is -1, message 3
     * shows the episode panel instead of playing.
     */
    private View pendingView;
    protected ApiVideoResult videoResult;
    /**
     * -1 means no episode was chosen. `getEpisodeId` produces real values, falling back to the
     * position when no episode id is available.
     */
    private int episodeId = -1;
    /**
     * Position in `videoInfo.episodes`, used to index `tvStatusList` and to choose the YouTube
     * episode. It differs from `episodeId`, which holds an id.
     */
    private int episodeIndex = 0;
    private boolean isChildrenVideo = false;
    private EventBus eventBus;
    /**
     * Stays true unless an unlock result says otherwise. Message 3 clears it before deciding, and
     * when it is false the player receives `tryWatchTime` and message 4 routes to payment.
     */
    protected boolean canPlay = true;
    /**
     * Set from the unlock result to "extra_type_video" or "extra_type_tv"; `onDone` routes on it,
     * and any other value just hides loading.
     */
    protected String unlockType = null;
    protected String payLink = null;
    protected String serviceType = null;
    private VideoInfo videoInfo;
    private String pendingSource = null;
    private int sourceIndex;
    /**
     * Trial time from the unlock result, 0 when absent. A positive value makes a successful
     * pay-info fetch go straight to the player with the pay bundle.
     */
    protected int tryWatchTime = 0;
    private LoadingView loadingDialog3;
    private FrameLayout container;
    private EpisodeSelectorView sourcePanel;
    /**
     * Unlock status per episode, in the order of the server's `tvStatuses`. Status 1 or 3 counts
     * as playable, and both episode panels receive it.
     */
    protected ArrayList<Integer> tvStatusList = null;
    private VideoRelated.VideoRelatedItem[] relatedItems;
    private Context appContext = OsApplication.appContext;
    /**
     * Main-looper state machine. Routing through messages keeps every step on the UI thread,
     * whichever thread the callbacks arrive on.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int status = -1;
            switch (msg.what) {
                // The check is skipped only when a previous unlock result is still held. Clearing
                // `videoResult` and `tvStatusList` therefore forces a fresh request.
                case 1:
                    // unlock state already known: continue with it instead of requesting again
                    if (unlockType != null && (tvStatusList != null || videoResult != null)) {
                        onDone();
                        break;
                    }
                    loadVideoUnlock(videoInfo);
                    return;
                case 2:
                    onDone();
                    break;
                // Handles a per-episode (tv-type) unlock result: decides whether the chosen
                // episode can play now or needs its own unlock check.
                case 3:
                    canPlay = false;
                    if (videoInfo == null) {
                        return;
                    }
                    // A video opened without a specific episode lets the user pick one first; the
                    // choice returns through `episodeListener`.
                    if (pendingView != null && episodeId == -1) {
                        showEpisodePanel(pendingView, videoInfo, relatedItems);
                        return;
                    }
                    if (episodeId >= 0) {
                        if (tvStatusList != null) {
                            // Only variety videos map the id back to a position. For example,
                            // episode ids [101, 102, 103] with `episodeId` 103 give `episodeIndex`
                            // 2. Other types keep the position that was set earlier.
                            if (videoInfo.type.equals("variety")) {
                                for (int i = 0; i < videoInfo.episodesCount; i++) {
                                    if (videoInfo.episodes[i].id == episodeId) {
                                        episodeIndex = i;
                                    }
                                }
                            }
                            // With `tvStatusList` [1, 0] and index 1, the status is 0, so
                            // `loadEpisode` runs. With index 5 the list is too short: a cartoon,
                            // or any `innerType` other than 5 or 8, counts as status 1 and plays;
                            // otherwise the status stays -1.
                            if (tvStatusList.size() > episodeIndex) {
                                status = tvStatusList.get(episodeIndex);
                            } else {
                                if (videoInfo.type.equals("cartoon") || !(videoInfo.innerType == 5 || videoInfo.innerType == 8)) {
                                    status = 1;
                                }
                            }
                            switch (status) {
                                case 1:
                                case 3:
                                    canPlay = true;
                                    handler.sendEmptyMessage(6);
                                    return;
                                default:
                                    break;
                            }
                        }
                        // An unknown or locked status falls back to the single-episode unlock
                        // request, whose result re-enters at message 4.
                        loadEpisode(episodeId);
                    }
                    break;
                case 4:
                    dispatchPlayMessage(canPlay);
                    break;
                case 5:
                    showLoginDialog();
                    break;
                // Starts the player and then clears the request fields, so a repeated 6 returns
                // early on the null `videoInfo`. `msg.getData()` gives an empty Bundle when
                // nothing was attached, so the player always receives a pay bundle.
                case 6:
                    if (videoInfo == null) {
                        return;
                    }
                    isChildrenVideo = false;
                    startPlayerForResult(videoInfo, episodeId, relatedItems, msg.getData());
                    requestVideoId = -1;
                    episodeId = -1;
                    videoInfo = null;
                    break;
                case 7:
                    checkLoginAndVip();
                    break;
                case 8:
                    playEpisode(videoInfo, episodeId);
                    break;
                case 9:
                    openBuyTipsLogged(msg.getData());
                    break;
                case 10:
                    openVipService();
                    break;
                case 11:
                    openBuyTips(msg.getData());
                    break;
                case 12:
                    requestPay();
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Stores the result of the video-level unlock check in the shared fields and continues with
     * message 2. A null result only hides loading and ends the flow.
     */
    private BundleCallback unlockCallback = new BundleCallback() {
        @Override
        public void onResult(Bundle result) {
            hideLoading();
            if (result == null) return;
            unlockType = result.getString("extra_type_unlock_video_status");
            tryWatchTime = result.getInt("extra_player_try_see_time", 0);
            if (unlockType != null) {
                if (unlockType.equals("extra_type_video")) {
                    videoResult = (ApiVideoResult) result.getSerializable("extra_type_video_data");
                    if (videoResult != null) {
                        canPlay = videoResult.videoStatus.status;
                        payLink = videoResult.videoStatus.url;
                        serviceType = videoResult.videoStatus.serviceType;
                    }
                } else if (unlockType.equals("extra_type_tv")) {
                    ApiTvStatusResult tvStatusResult = (ApiTvStatusResult) result.getSerializable("extra_type_tv_data");
                    if (tvStatusResult != null) {
                        // Rebuilt from scratch on each result, so the statuses match the latest
                        // response in episode order.
                        tvStatusList = new ArrayList<>();
                        for (ApiTvStatusResult.TvStatus tvStatus : tvStatusResult.tvStatuses) {
                            tvStatusList.add(tvStatus.unlockStatus);
                        }
                    }
                }
            }
            handler.sendEmptyMessage(2);
        }
    };
    /**
     * Receives episode picks from either panel. Unlike message 3, a status list shorter than the
     * position always counts as playable (status 1).
     */
    private EpisodeListView.EpisodeListener episodeListener = new EpisodeListView.EpisodeListener() {

        @Override
        public void onEpisodeClicked(VideoInfo video, int idx, VideoRelated.VideoRelatedItem[] items) {
            if (video == null) return;
            videoInfo = video;
            // Converts the panel position to an episode id, while `episodeIndex` keeps the
            // position for status lookups.
            episodeId = getEpisodeId(video, idx);
            episodeIndex = idx;
            int status = -1;
            if (tvStatusList != null) {
                if (tvStatusList.size() > episodeIndex) {
                    status = tvStatusList.get(episodeIndex);
                } else {
                    status = 1;
                }
                switch (status) {
                    case 1:
                    case 3:
                        canPlay = true;
                        handler.sendEmptyMessage(6);
                        return;
                    default:
                        break;
                }
            }
            loadEpisode(episodeId);
        }

        @Override
        public void onDismissed() {
            // Clearing both references stops `dispatchKeyEvent` from routing keys to a closed
            // panel.
            varietyPanel = null;
            episodePanel = null;
        }
    };
    private VideoPageListener listener;
	/**
	 * The dialog ids and extra keys that follow connect `onDefinitionClicked` to `onCreateDialog`
	 * for the download-replacement prompt.
	 */
	private final int downloadDialogId = 0x07D0;
    private final int loginDialogId = 0x07D1;
	private final String extraDefinitionKey = "definition";
	private final String extraOldSourceNameKey = "old_source_name";
	private final String extraNewSiteKey = "new_video_site";
    private final String extraDownloadTitleKey = "download_title";
    /**
     * Handles pay info fetched by `requestPay`. A missing or empty "pay_url" shows a failure
     * toast; otherwise it goes to the player during a trial, to the buy-tips screen (message 11)
     * when logged out, or to message 9 when logged in.
     */
    private PayInfoFetcher.PayInfoCallback payCallback = new PayInfoFetcher.PayInfoCallback() {

        @Override
        public void onPayInfoLoaded(Bundle resultMap) {

            hideLoading();

            if (resultMap == null) {
                ToastUtil.create().makeLongTextRes(getApplicationContext(), R.string.pay_tips_qr_failed)
                        .setGravity(Gravity.CENTER, 0, 0).show();
            } else {
                String payUrl = resultMap.getString("pay_url", null);
                if (TextUtils.isEmpty(payUrl)) {
                    ToastUtil.create().makeLongTextRes(getApplicationContext(), R.string.pay_tips_qr_failed)
                            .setGravity(Gravity.CENTER, 0, 0).show();
                    return;
                }
                // The fetched bundle rides on the message, so cases 6, 9 and 11 read it through
                // `msg.getData()`.
                Message message = new Message();
                message.setData(resultMap);
                if (tryWatchTime > 0) {
                    message.what = 6;
                    handler.sendMessage(message);
                    return;
                }
                if (!Preferences.isLoggedIn(getApplicationContext())) {
                    message.what = 11;
                    handler.sendMessage(message);
                    return;
                }
                message.what = 9;
                handler.sendMessage(message);
            }

        }
    };
    /**
     * Tracks the loading overlay. Cancelling drops the pending request, so a later `VideoInfo`
     * event no longer matches `requestVideoId`.
     */
    private LoadingView.LoadingListener loadingListener = new LoadingView.LoadingListener() {
        @Override
        public void onDismissed() {
            loadingDialog3 = null;
        }

        @Override
        public void onCancel() {
            requestVideoId = -1;
            pendingView = null;

        }
    };

    /**
     * Maps a panel position to an episode id. For example, episode ids [501, 502] with idx 1 give
     * 502. Position 5, or a null episodes array, returns 5 unchanged, and a null video gives -1.
     */
    private static int getEpisodeId(VideoInfo video, int idx) {
        if (video == null) return -1;
        int id = idx;
        if (video.episodes != null && idx >= 0 && idx < video.episodes.length) {
            if (video.episodes[idx] != null) {
                id = video.episodes[idx].id;
            }
        }

        return id;
    }

    /**
     * Final so subclasses cannot skip the setup. It uses its own `EventBus` instance, so only
     * events posted to it by the cache tasks given `eventBus` reach the subscribers below.
     */
    @SuppressLint("NewApi")
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = OsApplication.appContext;
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        eventBus.register(this);

        container = new FrameLayout(this);
        container.setBackgroundResource(R.color.home_bg);
        View view = createContentView(savedInstanceState);
        if (view != null) {
            container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Goes to the superclass directly, because this class's `setContentView` overrides throw.
        super.setContentView(container);

    }

    @Override
    protected final void onDestroy() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }

        releaseResources();

        if (tvStatusList != null) {
            tvStatusList = null;
        }
        if (pendingView != null) {
            pendingView = null;
        }

        if (payLink != null) {
            payLink = null;
        }
        super.onDestroy();

    }

    protected abstract void releaseResources();

    /**
     * Codes 1011 and 1012 also show an error toast; every other code only hides loading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError err) {
        hideLoading();
        switch (err.code) {
            case 1011:
            case 1012:
                hideLoading();
                Toast.makeText(this, R.string.error_info, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Re-enters `loadVideo` with the saved anchor and episode, which reads `VideoInfoCache` again.
     * Events for any other id are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoInfo(VideoInfo info) {
        hideLoading();

        if (info != null) {
            int videoId = info.id;
            if (requestVideoId == videoId) {
                loadVideo(pendingView, videoId, episodeId);
            }
        }
    }

    /**
     * Async site data for the download panel arrives here. State 4 is the value used whenever site
     * data is available.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoSite(VideoSite site) {
        if (sourcePanel != null) {
            sourcePanel.updateSite(4, site);
        }
    }

    protected abstract View createContentView(Bundle savedInstanceState);

    protected void openSearch() {
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the related items for later, when message 6 passes them to the player as
     * "extra_also_likes".
     */
    protected void loadVideoWithRelated(View view, int videoId, int episodeId, VideoRelated.VideoRelatedItem[] relatedItems) {
        this.relatedItems = relatedItems;
        loadVideo(view, videoId, episodeId);
    }

    /**
     * On a cache hit the unlock flow starts with message 1. On a miss, the fetch result comes back
     * through `onGettingVideoInfo`, which calls this method again.
     */
    protected void loadVideo(View view, int videoId, int episodeId) {
        VideoInfo video = VideoInfoCache.getCachedVideo(videoId);
        requestVideoId = videoId;
        this.episodeId = episodeId;
        pendingView = view;
        videoInfo = video;

        if (video == null) {
            isChildrenVideo = false;
            CacheTasks.videoInfoTask(eventBus, videoId);
            showLoading();
        } else {

            handler.sendEmptyMessage(1);
        }
    }

    protected abstract boolean handleKeyEvent(KeyEvent event);

    /**
     * A cache hit skips the unlock flow entirely and plays or shows episodes at once. On a miss
     * the fetched info is handled by `onGettingVideoInfo`, which calls `loadVideo`, so that path
     * runs the unlock check.
     */
    protected void loadChildrenVideo(View view, int videoId, int episodeId) {
        VideoInfo video = VideoInfoCache.getCachedVideo(videoId);
        if (video == null) {
            requestVideoId = videoId;
            this.episodeId = episodeId;
            pendingView = view;
            CacheTasks.videoInfoTask(eventBus, videoId);

            showLoading();
        } else {
            isChildrenVideo = true;
            playOrShowEpisodes(view, video, episodeId);

            requestVideoId = -1;
            this.episodeId = -1;
            pendingView = null;
        }
    }

    /**
     * Prompts only once: `showLoginRequired` sets the preference flag that makes later calls do
     * nothing. The listener runs only when the positive button is pressed.
     */
    protected void ensureLogin(DialogInterface.OnClickListener onClickListener) {
        boolean promptFavorite = Preferences.isPromptFavorite(this);
        if (!promptFavorite) {
            showLoginRequired(onClickListener);
        }
    }

    private void showLoginRequired(OnClickListener onClickListener) {
        Preferences.setPromptFavorite(this, true);
        String loginRequireMessage = getResources().getString(R.string.favorite_login_alert_dialog);
        showMessageDialog(loginRequireMessage, onClickListener);
    }

    private void showMessageDialog(String message, OnClickListener onClickListener) {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setMessage(message)
                .setPositiveButton(R.string.favorite_login_dialog_positive, onClickListener).show();
    }

    /**
     * Requires `videoInfo` to be set. Only an "extra_type_video" result continues, through message
     * 4; a null, empty or other-typed result just leaves loading hidden.
     */
    public void loadEpisode(int episodeId) {
        showLoading();
        UnlockStatusHelper.loadVideoUnlockStatus(videoInfo.id, episodeId, new BundleCallback() {
            @Override
            public void onResult(Bundle result) {
                hideLoading();
                if (result == null) return;
                if (appContext == null) return;
                String type = result.getString("extra_type_unlock_video_status");
                if (TextUtils.isEmpty(type)) return;
                if (type.equals("extra_type_video")) {
                    videoResult = (ApiVideoResult) result.getSerializable("extra_type_video_data");
                    if (videoResult != null) {
                        canPlay = videoResult.videoStatus.status;
                        payLink = videoResult.videoStatus.url;
                        serviceType = videoResult.videoStatus.serviceType;
                        handler.sendEmptyMessage(4);
                    }
                }
            }
        });
    }

    /**
     * Chooses a grid for "tv" and "cartoon" and a list anchored to `view` for other types. Both
     * get `tvStatusList`, and the list starts at the episode resumed from watch history.
     */
    private void showEpisodePanel(View view, VideoInfo video, VideoRelated.VideoRelatedItem[] relatedItems) {
        if (container == null || video.episodesCount < 1) return;
        String type = video.type;
        if ("tv".equals(type) || "cartoon".equals(type)) {
            episodePanel = new EpisodeGridView(this, video, getEpisodeRecords(video), tvStatusList, relatedItems);
            episodePanel.setEpisodeListener(episodeListener);
            episodePanel.attachTo(container);
        } else {
            varietyPanel = new EpisodeListView(this, view, 262, 160);
            EpisodeListView.EpisodeAdapter adapter = new EpisodeListView.EpisodeAdapter(this, video, getResumeEpisodeIndex(video), tvStatusList);
            adapter.setItems(relatedItems);
            varietyPanel.setEpisodeAdapter(adapter);
            varietyPanel.setEpisodeListener(episodeListener);
            varietyPanel.show(container);
        }

    }

    /**
     * Plays directly when there is no container, no episodes, or an episode already given;
     * otherwise it shows a panel without status data. YouTube videos open the YouTube player,
     * `innerType` 5 uses the Cibn player, and anything else uses the Qx player.
     */
    private void playOrShowEpisodes(View view, VideoInfo video, int episodeId) {
        if (video == null) return;
        if (container == null || video.episodesCount < 1 || episodeId >= 0) {
            Intent intent = new Intent();
            Bundle data = new Bundle();
            if (video.youtube) {
                intent.setClass(this, YoutubeOriginalApiVideoPlayerActivity.class);
                data.putBoolean("is_youtube_video", true);
                // The YouTube index extras read the episodeIndex field.
                data.putInt("cur_episode_index", episodeIndex);
                data.putString("youtube_video_id", getYoutubeVideoId(video, episodeIndex));
                data.putSerializable("video_info", video);
            } else {
                intent.setClass(this, video.innerType == 5 ? CibnPlayerActivity.class : QxPlayerActivity.class);
            }
            putPlayArgs(data, video, episodeId);
            intent.putExtras(data);
            startActivity(intent);
            return;
        }

        if ("variety".equals(video.type)) {
            varietyPanel = new EpisodeListView(this, view, 262, 160);
            varietyPanel.setEpisodeAdapter(new EpisodeListView.EpisodeAdapter(this, video, getResumeEpisodeIndex(video), null));
            varietyPanel.setEpisodeListener(episodeListener);
            varietyPanel.show(container);
        } else {
            episodePanel = new EpisodeGridView(this, video, getEpisodeRecords(video), null, null);
            episodePanel.setEpisodeListener(episodeListener);
            episodePanel.attachTo(container);
        }
    }

    /**
     * Uses the first history entry as the latest one and looks up its stored episode id among the
     * episodes. With ids [301, 302, 303] and a stored 302 it returns 1; with no match the stored
     * value is returned as is, and with no history it returns 0.
     */
    private static int getResumeEpisodeIndex(VideoInfo video) {
        ArrayList<WatchHistory> historys = VideoDao.getHistoryList(video.id);
        if (historys == null || historys.isEmpty()) return 0;
        WatchHistory latestHistory = historys.get(0);
        if (video.episodes != null) {
            int count = video.episodes.length;
            for (int i = 0; i < count; ++i) {
                if (video.episodes[i].id == latestHistory.episodeIndex) {
                    return i;
                }
            }
        }
        return latestHistory.episodeIndex;
    }

    private static ArrayList<WatchHistory> getEpisodeRecords(VideoInfo video) {
        ArrayList<WatchHistory> records = VideoDao.getHistoryList(video.id);

        return records;
    }

    /**
     * Builds the player intent from the shared unlock and pay state. It uses `payRequestCode`, so
     * the return from the player goes to the pay branch of `onActivityResult`.
     */
    private void startPlayerForResult(VideoInfo video, int episodeId, VideoRelated.VideoRelatedItem[] relatedItems,
                                      Bundle payBundle) {
        if (video == null) return;
        Intent intent = new Intent();
        Bundle data = new Bundle();
        if (video.youtube) {
            intent.setClass(this, YoutubeOriginalApiVideoPlayerActivity.class);
            data.putBoolean("is_youtube_video", true);
            String youtubeId = getYoutubeVideoId(video, episodeIndex);
            data.putInt("cur_episode_index", episodeIndex);
            data.putString("youtube_video_id", youtubeId);
            data.putSerializable("video_info", videoInfo);
        } else if (video.innerType == 5) {
            intent.setClass(this, CibnPlayerActivity.class);
        } else {
            intent.setClass(this, QxPlayerActivity.class);
            // `innerType` 6 and 7 ask the Qx player for portrait playback.
            if (video.innerType == 6 || video.innerType == 7) {
                data.putBoolean("extra_play_is_portray", true);
            }
        }

        putPlayArgs(data, video, episodeId);
        data.putSerializable("extra_also_likes", relatedItems);
        if (tvStatusList != null)
            data.putIntegerArrayList("extra_player_tv_video_state", tvStatusList);
        // The trial time is passed only when the video is not playable.
        if (!canPlay) {
            data.putInt("extra_player_try_see_time", tryWatchTime);
        }
        if (payBundle != null) {
            // The pay bundle is extended with the current video, episode and service type, so the
            // player can start payment on its own.
            payBundle.putSerializable("video_info", videoInfo);
            payBundle.putInt("episode", this.episodeId);
            payBundle.putString("service_type", serviceType);
            data.putBundle("extra_player_pay", payBundle);
        }
        if (!TextUtils.isEmpty(payLink)) {
            data.putString("extra_player_pay_link", payLink);
        }
        intent.putExtras(data);

        startActivityForResult(intent, payRequestCode);

    }

    private void showLoginDialog() {
        showDialog(loginDialogId);
    }

    /**
     * Sends 4 for a whole-video result and 3 for a per-episode result. A missing or unknown type
     * ends the flow by hiding loading.
     */
    private void onDone() {
        if (TextUtils.isEmpty(unlockType)) {
            hideLoading();
            return;
        }
        if (unlockType.equals("extra_type_video")) {
            handler.sendEmptyMessage(4);
        } else if (unlockType.equals("extra_type_tv")) {
            handler.sendEmptyMessage(3);
        } else {
            hideLoading();
        }
    }

    /**
     * A locked video fetches pay info (message 12); a playable one goes through `playEpisode`
     * (message 8), which ends in message 6.
     */
    private void dispatchPlayMessage(boolean canPlay) {
        if (!canPlay) {
            handler.sendEmptyMessage(12);
        } else {
            handler.sendEmptyMessage(8);
        }
    }

    /**
     * With no stored user it shows the login dialog. An unexpired VIP time plays (6); an expired
     * one opens the VIP service (10).
     */
    private void checkLoginAndVip() {
        UserInfo userInfo = Preferences.getUserInfo(OsApplication.appContext);
        if (userInfo == null) {
            showDialog(loginDialogId);
        } else {
            long endTime = userInfo.vipExpireTime;
            if (DeviceAppUtils.isNotExpired(endTime)) {
                handler.sendEmptyMessage(6);
            } else {
                handler.sendEmptyMessage(10);
            }
        }
    }

    /**
     * `showDialog` caches a dialog by id, so both branches call `removeDialog` in their handlers
     * to rebuild it with fresh args next time. A null args bundle yields no dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == downloadDialogId) {
            if (args == null) {
                return null;
            }
            final boolean definition = args.getBoolean(extraDefinitionKey, false);
			String oldSourceName = args.getString(extraOldSourceNameKey);
			final VideoSite.Site newSite = (VideoSite.Site) args.getSerializable(extraNewSiteKey);
            final String title = args.getString(extraDownloadTitleKey);
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseVideoActivity.this);
			builder.setTitle(title);
			if (newSite != null && !TextUtils.isEmpty(newSite.name)) {
				String newSourceName = newSite.name;
				// When the old and new source names match, suffixes tell the two downloads apart.
				// For example, both named "A" with `definition` true give the old one the fluent
				// label and the new one the definition label.
				if (!TextUtils.isEmpty(oldSourceName) && oldSourceName.equals(newSourceName)) {
					String firstClarity = "(" + getString(R.string.definition_first) + ")";
					String firstDefinition = "(" + getString(R.string.fluent_first) + ")";
					if (definition) {
                        oldSourceName += firstDefinition;
                        newSourceName += firstClarity;
                    } else {
                        oldSourceName += firstClarity;
                        newSourceName += firstDefinition;
					}

				}
				builder.setMessage(getString(R.string.source_changed_msg, oldSourceName, newSourceName));
				builder.setPositiveButton(R.string.dialog_ok, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                        removeDialog(downloadDialogId);
						// Starts the download using the `episodeId` current at click time, then
						// refreshes the panel's download marker.
						DownloadManager.addDownload(BaseVideoActivity.this, videoInfo, episodeId, newSite, definition);
						sourcePanel.refreshDownloadState(episodeId);

					}
				});
				builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                        removeDialog(downloadDialogId);
					}
				});
				return builder.create();
			} else {
				// A new site without a name cannot be offered, so it shows a toast and falls
				// through to the superclass dialog.
				Toast.makeText(appContext, getString(R.string.can_not_download), Toast.LENGTH_SHORT).show();
			}
		} else if (id == loginDialogId) {
			String tips = getString(R.string.recommend_login_prompt);
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseVideoActivity.this);
			builder.setMessage(tips);
			builder.setPositiveButton(R.string.dialog_ok, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
                    removeDialog(loginDialogId);
					// Starts a profile sync whose success restarts the unlock flow through
					// `loginDialogListener`.
					registerListener(loginDialogListener);
				}
			});

			return builder.create();
		}
        return super.onCreateDialog(id, args);
    }

    /**
     * After a profile sync reports success, the cached unlock state is dropped so message 1
     * requests it again for the new account.
     */
    VideoPageListener loginDialogListener = new VideoPageListener() {

        @Override
        public void onStatusChanged(int status) {
            videoResult = null;
            tvStatusList = null;
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onMessage(String msg) {
        }

        @Override
        public void onDismiss() {
        }
    };

    /**
     * Replaces any open download panel. When the site list is cached it is shown at once (state
     * 4); otherwise it shows state 0 and the data arrives later through `onGettingVideoSite`.
     */
    public void showSourcePanel(VideoInfo video) {

        if (video == null) return;
        if (sourcePanel != null) {
            sourcePanel.dismiss();
        }

        videoInfo = video;

        sourcePanel = new EpisodeSelectorView(this, video, getLastDownloadIndex(video));

        sourcePanel.setOptionListener(sourceOptionListener);

        if (!sourcePanel.hasSiteData()) {

            VideoSite site = VideoSiteCache.getSiteAsync(eventBus, videoInfo, episodeId, true);
            if (site != null) {
                sourcePanel.updateSite(4, site);
            } else {
                sourcePanel.updateSite(0, site);
            }
        }
        sourcePanel.attachTo(container);
    }

    /**
     * `SparseArray` keys are kept in ascending order, so the last key is the highest one present.
     * Its entry's episode is returned, or 0 when the array is empty or the entry is missing.
     */
    private static int getLastDownloadIndex(VideoInfo video) {
        SparseArray<DownloadInfo> downloadInfos = VideoDao.getDownloadsByVideo(video.id);
        if (downloadInfos == null)
            return 0;
        int lastIndex = downloadInfos.size() == 0 ? 0 : downloadInfos.keyAt(downloadInfos.size() - 1);
        DownloadInfo lastDownload = downloadInfos.get(lastIndex);
        return lastDownload == null ? 0 : lastDownload.episode;
    }

    /**
     * Focusing a source records `sourceIndex`, which `onDefinitionClicked` later uses. Episode
     * focus reads only the site cache, while an episode click may fetch asynchronously.
     */
    private PlayerOptionPanel.PlayerOptionListener sourceOptionListener = new PlayerOptionPanel.PlayerOptionListener() {

        @Override
        public void onSourceFocused(int idx) {
            if (sourcePanel == null) return;
            sourceIndex = idx;

        }

        @Override
        public void onSourceClicked(int idx) {


        }

        @Override
        public void onEpisodeFocused(int idx) {
            if (sourcePanel == null) return;
            if (videoInfo == null) {
                return;
            }
            episodeId = getEpisodeId(videoInfo, idx);
            VideoSite site = VideoSiteCache.getCachedSite(videoInfo.id, episodeId);
            if (site != null) {
                sourcePanel.updateSite(4, site);
            }

        }

        @Override
        public void onEpisodeClicked(int idx) {
            if (sourcePanel == null) return;
            if (videoInfo == null) {
                return;
            }
            episodeId = getEpisodeId(videoInfo, idx);
            VideoSite site = VideoSiteCache.getSiteAsync(eventBus, videoInfo, episodeId, false);
            if (site != null) {
                sourcePanel.updateSite(4, site);
            } else {
                sourcePanel.updateSite(0, site);
            }
        }

        @Override
        public void onDefinitionFocused(int idx) {

        }

        // `idx` 1 means the definition option, matching how `download.definition` is compared as 1
        // or 0. A stored site missing, or `sourceIndex` out of range, makes the click do nothing.
        @Override
        public void onDefinitionClicked(int idx) {
            if (sourcePanel == null) return;
            if (videoInfo == null) {
                return;
            }
            VideoSite site = VideoSiteCache.getCachedSite(videoInfo.id, episodeId);
            if (site == null || site.sites == null)
                return;
            if (sourceIndex < 0 || sourceIndex >= site.sites.length) {
                return;
            }
            DownloadInfo download = DownloadManager.findDownload(videoInfo.id, episodeId);
            if (download == null) {
                DownloadManager.addDownload(BaseVideoActivity.this, videoInfo, episodeId, site.sites[sourceIndex],
                        idx == 1);


                sourcePanel.refreshDownloadState(episodeId);

            } else {
                boolean sourceMatch = TextUtils.equals(download.siteType, site.sites[sourceIndex].type);
                boolean definitionMatch = (download.definition ? 1 : 0) == idx;
                // Same source and same definition means this download is already queued, so it
                // only shows a toast with the title.
                if (sourceMatch && definitionMatch) {
                    ToastUtil.showText(BaseVideoActivity.this, getString(R.string.download_ing, download.title), 1);
                } else {
                    // a download with another source or definition exists: ask before replacing it
                    Bundle bundle = new Bundle();
                    for (VideoSite.Site s : site.sites) {
                        if (TextUtils.equals(s.type, download.siteType)) {
                            bundle.putString(extraOldSourceNameKey, s.name);
                            break;
                        }
                    }
                    bundle.putBoolean(extraDefinitionKey, idx == 1);
                    bundle.putSerializable(extraNewSiteKey, site.sites[sourceIndex]);
                    bundle.putString(extraDownloadTitleKey, download.title);
                    showDialog(downloadDialogId, bundle);
                }
            }
        }

        @Override
        public void onPanelClosed() {
            sourcePanel = null;
        }

        @Override
        public void onDecodingFocused(int idx) {


        }

        @Override
        public void onDecodingClicked(int idx) {
        }
    };

    /**
     * Resets the idle timer on every key. Keys then go to the topmost overlay in the order
     * loading, variety list, episode grid, source panel, and are always consumed there; only with
     * no overlay open do they reach `handleKeyEvent` and then the superclass.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        super.resetIdleTimer();
        if (loadingDialog3 != null) {
            event.dispatch(loadingDialog3);
            return true;
        } else if (varietyPanel != null) {
            event.dispatch(varietyPanel);
            return true;
        } else if (episodePanel != null) {
            event.dispatch(episodePanel);
            return true;
        } else if (sourcePanel != null) {
            event.dispatch(sourcePanel);
            return true;
        }

        return handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Dismisses any previous overlay first, so only one loading view is attached at a time.
     */
    protected void showLoading() {
        if (loadingDialog3 != null) {
            loadingDialog3.dismiss();
        }
        loadingDialog3 = new LoadingView(this, R.string.loading_data);
        loadingDialog3.setLoadingListener(loadingListener);
        loadingDialog3.show(container);
    }

    protected void hideLoading() {
        if (loadingDialog3 != null) {
            loadingDialog3.dismiss();
        }
    }

    /**
     * Starts the player through message 6, which reads the `videoInfo` and `episodeId` fields
     * rather than these arguments.
     */
    public void playEpisode(VideoInfo videoInfo, int episodeId) {
        Preferences.isLoggedIn(OsApplication.appContext);
        handler.sendEmptyMessage(6);

    }

    /**
     * Expiry is checked for the `serviceType` from the last unlock result; an unknown type gives
     * -1. When the service is active, the cached unlock state is cleared and the flow restarts;
     * otherwise the profile is refreshed, and its callback restarts the flow if the service turns
     * out active.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        UserInfo info = Preferences.getUserInfo(getApplicationContext());

        long endTime = getExpireTime(serviceType, info);
        boolean available = DeviceAppUtils.isNotExpired(endTime);

        if (requestCode == loginRequestCode) {
            if (resultCode == RESULT_OK && data != null) {
                boolean success = data.getBooleanExtra("is_login_success", false);

                if (success) {

                    if (available) {
                        if (handler == null) return;
                        videoResult = null;
                        tvStatusList = null;
                        handler.sendEmptyMessage(1);
                    } else {
                        refreshUserProfile();
                    }
                }
            }

        } else if (requestCode == payRequestCode) {

            if (available) {
                videoResult = null;
                tvStatusList = null;
                if (handler == null) return;
                handler.sendEmptyMessage(1);

            } else {
                refreshUserProfile();
            }

        }
    }

    private void openBuyTips(Bundle payBundle) {
        if (payBundle == null) return;
        Intent intent = new Intent(this, BuyTipsActivity.class);
        intent.putExtra("service_type", serviceType);
        intent.putExtra("pay_length_url", payLink);
        startActivityForResult(intent, loginRequestCode);
    }

    private void loadVideoUnlock(VideoInfo video) {
        if (video == null) return;
        showLoading();
        UnlockStatusHelper.checkTvUnlockStatus(video, video.id, unlockCallback);
    }

    private void requestPay() {
        String link = !TextUtils.isEmpty(payLink) ? payLink : null;
        showLoading();
        PayInfoFetcher.fetchPayInfo(link, serviceType, payCallback);
    }

    private void openVipService() {
        loadWithTimeout("truecolor-kankan://vip_service/千寻VIP");
    }

    private void openBuyTipsLogged(Bundle payBundle) {
        if (payBundle == null) return;
        Intent intent = new Intent(this, BuyTipsActivity.class);
        Log.i("video_link", payLink + ":" + serviceType);
        intent.putExtra("service_type", serviceType);
        intent.putExtra("pay_length_url", payLink);
        startActivityForResult(intent, loginRequestCode);
    }

    private void refreshUserProfile() {
        UserInfoSyncService.fetchUserInfo(appContext, userProfileListener);
    }

    /**
     * Picks the expiry field matching the service type. A null user, an empty type or an unlisted
     * type gives -1.
     */
    private long getExpireTime(String serviceType, UserInfo info) {
        if (info == null || TextUtils.isEmpty(serviceType)) {
            return -1;
        }
        switch (serviceType) {
            case "vip":
                return info.vipExpireTime;
            case "live":
                return info.liveExpireTime;
            case "ugirls":
                return info.ugirlsExpireTime;
            case "jp_videos":
                return info.jpVideosExpireTime;
            case "bangtv":
                return info.bangtvExpireTime;
        }
        return -1;
    }

    /**
     * After a profile refresh, it syncs favourites and saves the account, then restarts the unlock
     * flow only when the service's expiry is still valid.
     */
    private UserInfoSyncService.UserInfoCallback userProfileListener = new UserInfoSyncService.UserInfoCallback() {

        @Override
        public void onSuccess(UserInfo userInfo) {
            if (appContext == null) return;
            FavouriteSyncHelper.syncFavourites(appContext);
            AccountHelper.saveAccount(appContext, userInfo.userId, userInfo.nickname, userInfo.imageUrl,
                    Preferences.getUserToken(getApplicationContext()));
            long endTime = getExpireTime(serviceType, userInfo);
            boolean available = DeviceAppUtils.isNotExpired(endTime);
            if (available) {
                if (handler == null) return;
                videoResult = null;
                tvStatusList = null;
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onFailed(String errorMessage) {
        }
    };

    /**
     * With no episodes it returns the video's own YouTube id. An index of -1 or one at or past the
     * length falls back to episode 0.
     */
    private String getYoutubeVideoId(VideoInfo videoInfo, int episodeIndex) {
        if (videoInfo == null) return null;
        VideoInfo.Episode[] episodes = videoInfo.episodes;
        if (episodes == null || episodes.length == 0) return videoInfo.youtubeId;
        int idx = episodeIndex;
        if ((episodeIndex == -1 || episodeIndex > episodes.length) || episodeIndex == episodes.length) {
            idx = 0;
        }
        String url = episodes[idx].link;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // the id is the first path segment after the host
        String[] seprators = url.split("//");
        return seprators[1].split("/")[1];
    }


    public void openUri(String uri) {
        loadWithTimeout(uri);
    }

    /**
     * Only one listener is kept; a later call replaces it. The sync reports back through
     * `onSuccess`, `onFailed` and `onComplete` below.
     */
    protected void registerListener(VideoPageListener listener) {
        this.listener = listener;
        ProfileSyncManager.create(getApplicationContext()).syncProfile(this, this);

    }

    @Override
    public void onSuccess(int status) {
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }

    @Override
    public void onFailed(String message) {

        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
    public void onComplete() {

        if (listener != null) {
            listener.onDismiss();
        }
    }

    public interface VideoPageListener {
        void onStatusChanged(int status);

        void onMessage(String msg);

        void onDismiss();
    }

    /**
     * Content must come from `createContentView`, because `onCreate` wraps it in the container
     * that panels attach to.
     */
    @Override
    public void setContentView(int layoutResID) {
        throw new IllegalArgumentException("do not call this function");
    }

    @Override
    public void setContentView(View view) {
        throw new IllegalArgumentException("do not call this function");
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        throw new IllegalArgumentException("do not call this function");
    }

    /**
     * Relaunches the Qx player at the saved position from the launch intent's extras, with no
     * unlock check. A missing or negative "video_id" does nothing.
     */
    protected void resumeFromIntent() {
        Intent intent = getIntent();
        Bundle args = intent.getExtras();
        if (args == null) return;
        int videoId = args.getInt("video_id", -1);
        if (videoId < 0) return;
        int episodeId = args.getInt("episode_id", -1);
        String siteType = args.getString("site_type");
        int lastPosition = args.getInt("cur_position", 0);
        intent = new Intent(this, QxPlayerActivity.class);
        Bundle data = new Bundle();

        data.putInt("video_id", videoId);
        data.putInt("episode_id", episodeId);
        data.putString("site_type", siteType);
        data.putInt("cur_position", lastPosition);
        data.putBoolean("add_ad", true);
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * Writes the defaults first, then overrides the episode, source and position from watch
     * history when a record exists. Only the non-children path adds "url_index", and a negative
     * saved position becomes 0.
     */
    private void putPlayArgs(Bundle data, VideoInfo videoInfo, int episodeId) {
        data.putInt("video_id", videoInfo.id);
        data.putBoolean("is_children_video", isChildrenVideo);
        data.putBoolean("add_ad", true);
        data.putInt("episode_id", episodeId);
        if (isChildrenVideo) {
            WatchHistory record = VideoDao.getWatchHistory(videoInfo.id, episodeId);
            if (record == null) return;
            data.putInt("episode_id", record.episodeIndex);
            data.putString("site_type", record.sourceType);
            int lastPosition = record.lastPosition < 0 ? 0 : record.lastPosition;
            data.putInt("cur_position", lastPosition);
        } else {
            WatchHistory watchHistory = VideoDao.getWatchHistory(videoInfo.id, episodeId);
            if (watchHistory == null) return;
            data.putInt("episode_id", watchHistory.episodeIndex);
            data.putInt("url_index", watchHistory.lastPathIndex);
            data.putString("site_type", watchHistory.sourceType);
            int lastPosition = watchHistory.lastPosition < 0 ? 0 : watchHistory.lastPosition;
            data.putInt("cur_position", lastPosition);

        }
        data.putBoolean("is_children_video", isChildrenVideo);
    }
}
