/*
 * Shows the detail page for one video on a remote-driven screen: its info, buttons for play,
 * favourite, unlock and source, and a row of related videos that can switch the page to another
 * video in place. Data arrives asynchronously on a private EventBus. Info results go to
 * refreshRunnable, watch history to onGettingHistoryVideo, and the related list to
 * dispatchPlayMessage; failures are routed by callback id in onRequestError. showLoginDialog and
 * refreshRunnable run the same sequence: clear the per-video state, query history, fill the UI
 * through requestPay, then ask for unlock status. playState records whether the page is in error,
 * loading or content state, and the retry paths depend on it.
 */
package com.sysato.tv.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.listener.BundleCallback;
import com.sysato.tv.helper.FavouriteSyncHelper;
import com.sysato.tv.helper.UnlockStatusHelper;
import com.sysato.tv.helper.video.VideoRelatedLoader;
import com.sysato.tv.models.api.unlock.ApiTvStatusResult;
import com.sysato.tv.models.api.unlock.ApiVideoResult;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoRelated;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.LogUtil;
import com.sysato.tv.util.VideoInfoCache;
import com.sysato.tv.view.StateErrorView;
import com.sysato.tv.view.item.RelatedVideoItemView;
import com.sysato.tv.view.item.VideoDetailBtnItem;
import com.sysato.tv.view.layout.DetailLayout;
import com.sysato.tv.view.layout.DirectionLinearLayout;
import com.sysato.tv.vip.purchaseservice.BuyTipsActivity;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;
import com.bravovio.web.RequestError;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Methods such as showLoading, loadVideo, ensureLogin and showSourcePanel, and the unlock fields
 * written here (tvStatusList, videoResult, canPlay, payLink, serviceType, unlockType,
 * tryWatchTime), come from BaseVideoActivity, since none is declared in this class.
 */
public class VideoDetailActivity extends BaseVideoActivity {
    public static final String TAG = VideoDetailActivity.class.getCanonicalName();
    private DetailLayout detailLayout;
    private ImageView coverImage;
    private TextView titleView;
    private TextView tagsView;
    private TextView directorView;
    private TextView actorView;
    private TextView durationView;
    private TextView playCountView, descriptionView;
    private VideoDetailBtnItem playButton;
    private VideoDetailBtnItem playFirstButton;
    private VideoDetailBtnItem vipButton;
    private VideoDetailBtnItem favoriteButton;
    private VideoDetailBtnItem unlockButton;
    private StateErrorView errorView;
    private StateErrorView loadErrorView;
    private DirectionLinearLayout relatedContainer;
    private TextView relatedEmptyView;
    private HorizontalScrollView relatedScrollView;
    /**
     * Info of the video currently shown; null until it is found in VideoInfoCache or loaded, and
     * most handlers return early while it is null.
     */
    private VideoInfo videoInfo3;
    /**
     * Starts as the intent's "video_id" extra and is replaced when a related item is clicked; info
     * results for any other id are dropped in onGettingVideoRecommends.
     */
    private int videoId;
    /**
     * A separate bus instance rather than the default one, so only tasks handed this instance
     * deliver to this activity's subscribers.
     */
    private EventBus eventBus3;
    /**
     * 0 after the info failed to load (error view shown), 1 while info loads, 2 once requestPay
     * has filled the content. It starts at 1 because onDone opens the page in the loading state,
     * and retry by click or confirm key acts only in state 0.
     */
    private int playState = 1;

    /**
     * Latest list delivered by the related loader; openVipService clears it so a list from the
     * previous video is not reused.
     */
    private VideoRelated relatedRecommends;
    /**
     * Items drawn in the related row, which are also handed to the player as the related list when
     * play starts.
     */
    private VideoRelated.VideoRelatedItem[] relatedItems2;
    /**
     * First watch-history row for the current video, or null; it decides between resuming and
     * starting fresh in playListener.
     */
    private WatchHistory historyRecord;

    /**
     * Runs after an info result for the current id. It reads the info back from VideoInfoCache
     * instead of using the event object, and falls to the error state with playState 0 when the
     * cache holds nothing.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoId > 0) {
                videoInfo3 = VideoInfoCache.getCachedVideo(videoId);
            }
            if (videoInfo3 == null) {
                playState = 0;
                detailLayout.showError();
            } else {
                // Clearing history and unlock state before requestPay makes the play button read
                // "play" until the history lookup answers.
                historyRecord = null;
                tvStatusList = null;
                videoResult = null;
                canPlay = false;
                pendingRefresh = true;

                CacheTasks.dbVideoListTask(eventBus3, videoInfo3.id);
                requestPay();
                refreshUserProfile();
            }
        }
    };

    private Runnable loadFailedRunnable = new Runnable() {
        @Override
        public void run() {
            playState = 0;
            detailLayout.showError();
        }
    };

    /**
     * Defers dispatchPlayMessage to the main handler; refresh true means a list arrived or was
     * already in the info, false means the related request failed.
     */
    private class RelatedRunnable implements Runnable {
        private boolean refresh;
        private RelatedRunnable(boolean refresh) {
            this.refresh = refresh;
        }
        @Override
        public void run() {
            dispatchPlayMessage(refresh);
        }
    };

    /**
     * Bound to the main looper, so posted work runs on the UI thread after the current event has
     * been handled.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Attached to the info error view; the state-0 guard means clicks during a load send no extra
     * request.
     */
    private OnClickListener retryListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playState == 0) {
                playState = 1;
                detailLayout.showLoading();
                CacheTasks.videoInfoTask(eventBus3, videoId);
            }
        }
    };

    /**
     * Attached to the related error view; openVipService either redraws the info's own items or
     * sends a new related request.
     */
    private OnClickListener reloadListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            openVipService();
        }
    };
    /**
     * A history entry resumes its video id and episode index. Otherwise movies start with episode
     * -1 and other types with the first episode's id, or 0 when there are none; a non-movie whose
     * episodes have ids 42 and 43 starts at 42.
     */
    private OnClickListener playListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (historyRecord != null) {
                loadVideo(v, historyRecord.videoId, historyRecord.episodeIndex);
            } else if (videoInfo3 != null) {
                if (videoInfo3.type.equals("movie")) {
                    loadVideoWithRelated(v, videoInfo3.id, -1, relatedItems2);
                } else {
                    int episodeId = (videoInfo3.episodes == null || videoInfo3.episodes.length == 0) ? 0 : videoInfo3.episodes[0].id;
                    loadVideoWithRelated(v, videoInfo3.id, episodeId, relatedItems2);
                }
            }
        }
    };
    /**
     * Always starts from the beginning with episode -1, ignoring any history entry.
     */
    private OnClickListener playFirstListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoInfo3 != null) {
                loadVideoWithRelated(v, videoInfo3.id, -1, relatedItems2);
            }
        }
    };

    /**
     * When the video is not a favourite, an existing stored record is restored rather than a
     * second one being added.
     */
    private OnClickListener favoriteListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoInfo3 == null) return;
            if (VideoDao.isFavorite(videoInfo3.id)) {
                VideoDao.deleteFavorite(VideoDetailActivity.this, videoInfo3.id);
                Toast.makeText(VideoDetailActivity.this, R.string.favorite_del_one, Toast.LENGTH_SHORT).show();
            } else {
                if (VideoDao.hasFavoriteRecord(videoInfo3.id)) {
                    VideoDao.restoreFavorite(VideoDetailActivity.this, videoInfo3.id);
                } else {
                    VideoDao.addFavorite(videoInfo3);
                }
                Toast.makeText(VideoDetailActivity.this, R.string.favorite_add_one, Toast.LENGTH_SHORT).show();
            }

            // The label is re-read from VideoDao instead of being taken from the branch above, so
            // it shows the stored state.
            if (VideoDao.isFavorite(videoInfo3.id)) {
                favoriteButton.setContent(R.string.favorited, R.drawable.video_detail_btn_item_collected_selector);
            } else {
                favoriteButton.setContent(R.string.favorite, R.drawable.video_detail_btn_item_no_collect_selector);
            }

            sendBroadcast(new Intent("com.sysato.tv.intent.action.update_favorite"));
            // Guests keep the local change. ensureLogin is offered, and its dialog path leads to
            // loginCallback, which syncs favourites once the login status changes.
            if (!Preferences.isLoggedIn(VideoDetailActivity.this)) {
                VideoDetailActivity.this.ensureLogin(dialogListener);
            }
        }
    };

    private OnClickListener vipListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showSourcePanel(videoInfo3);
        }
    };

    /**
     * Asks unlock status for the last episode index: episodesCount 10 gives 9, and 0 gives -1. The
     * loading overlay stays until unlockCallback2 answers.
     */
    private OnClickListener unlockListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoInfo3 == null) return;
            showLoading();
            int episodeId = videoInfo3.episodesCount > 0 ? videoInfo3.episodesCount - 1 : -1;
            UnlockStatusHelper.loadVideoUnlockStatus(videoInfo3.id, episodeId, unlockCallback2);
        }
    };

    /**
     * Hides the overlay first, so every answer clears it. A null bundle stops without opening the
     * tips page; otherwise payLink and serviceType are refreshed when video data is present, and
     * the tips page opens with whatever values they hold.
     */
    private BundleCallback unlockCallback2 = new BundleCallback() {
        @Override
        public void onResult(Bundle result) {
            hideLoading();
            if (result == null) return;
            ApiVideoResult apiVideoResult = (ApiVideoResult) result.getSerializable("extra_type_video_data");
            if (apiVideoResult != null) {
                payLink = apiVideoResult.videoStatus.url;
                serviceType = apiVideoResult.videoStatus.serviceType;
            }

            // Posting starts the activity on the main thread, whichever thread delivers the
            // callback.
            mainHandler.post(buyTipsRunnable);
        }
    };

    /**
     * Opens BuyTipsActivity with the service type, pay link, purchased flag and "detail" as the
     * entry point.
     */
    private Runnable buyTipsRunnable = new Runnable(){
        @Override
        public void run() {
            Intent intent = new Intent(VideoDetailActivity.this, BuyTipsActivity.class);
            intent.putExtra("service_type", serviceType);
            intent.putExtra("pay_length_url", payLink);
            intent.putExtra("purchased_service", true);
            intent.putExtra("extra_tv_pay_from", "detail");
            startActivity(intent);
        }
    };

    /**
     * Switches this page to the clicked related video without starting a new activity. videoId is
     * set first so that the info result for the new id passes the check in
     * onGettingVideoRecommends. Cached info is shown at once; otherwise the page shows loading
     * while the request runs.
     */
    private OnClickListener relatedClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            VideoRelated.VideoRelatedItem item = (VideoRelated.VideoRelatedItem) v.getTag();
            VideoInfo cachedVideo = VideoInfoCache.getCachedVideo(item.id);
            videoId = item.id;
            if (cachedVideo != null) {
                videoInfo3 = cachedVideo;
                showLoginDialog();
            } else {
                playState = 1;
                CacheTasks.videoInfoTask(eventBus3, item.id);
                detailLayout.showLoading();
            }
        }
    };

    /**
     * Records the unlock type and try-watch time (0 when absent). The video type sets canPlay,
     * payLink and serviceType; the tv type fills tvStatusList. Any other type, or missing data,
     * leaves these as the reset sequence cleared them.
     */
    private BundleCallback statusCallback = new BundleCallback() {
        @Override
        public void onResult(Bundle result) {
            if (result == null) return;
            unlockType = result.getString("extra_type_unlock_video_status");
            tryWatchTime = result.getInt("extra_player_try_see_time", 0);
            if (unlockType == null) return;
            if (unlockType.equals("extra_type_video")) {
                videoResult = (ApiVideoResult) result.getSerializable("extra_type_video_data");
                if (videoResult != null) {
                    canPlay = videoResult.videoStatus.status;
                    payLink = videoResult.videoStatus.url;
                    serviceType = videoResult.videoStatus.serviceType;
                }
            } else if (unlockType.equals("extra_type_tv")) {
                ApiTvStatusResult tvResult = (ApiTvStatusResult) result.getSerializable("extra_type_tv_data");
                if (tvResult != null) {
                    // A new list replaces any earlier one, with one unlockStatus per entry in the
                    // order given.
                    tvStatusList = new ArrayList<Integer>();
                    for (ApiTvStatusResult.TvStatus status : tvResult.tvStatuses) {
                        tvStatusList.add(status.unlockStatus);
                    }
                }
            }
        }
    };

    /**
     * Order matters: the bus is registered before checkLoginAndVip can start requests, and onDone
     * builds detailLayout before anything touches the views.
     */
    @Override
    protected View createContentView(Bundle savedInstanceState) {
        if (eventBus3 == null) eventBus3 = new EventBus();
        eventBus3.register(this);
        onDone();
        checkLoginAndVip();

        return detailLayout;
    }


    /**
     * Only key-down events are handled; key-up events return false. Direction keys go to the
     * layout's own focus movement and are consumed.
     */
    @Override
    protected boolean handleKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        View focusView;
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                    detailLayout.KeyTop();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    detailLayout.KeyBottom();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    detailLayout.KeyLeft();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    detailLayout.KeyRight();
                    return true;

                // Play/pause on a related item plays it directly with episode -1, without
                // switching this page to that video.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    focusView = detailLayout.getCurrentFocusView();
                    if (focusView instanceof RelatedVideoItemView) {
                        VideoRelated.VideoRelatedItem videoInfo = (VideoRelated.VideoRelatedItem) focusView.getTag();
                        if (videoInfo != null) {
                            loadVideo(focusView, videoInfo.id, -1);
                        }
                        return true;
                    }
                    // any other focused view is handled like a confirm key

                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // In the error state, confirm retries the info load whatever has focus.
                    if (playState == 0) {
                        playState = 1;
                        detailLayout.showLoading();
                        CacheTasks.videoInfoTask(eventBus3, videoId);

                        return true;
                    }

                    // While the related error view is visible, confirm rebuilds the related list.
                    if (loadErrorView.isShown()) {
                        openVipService();
                        return true;
                    }

                    focusView = detailLayout.getCurrentFocusView();
                    // Clicking the cover runs relatedClickListener, and the event is reported as
                    // not consumed.
                    if (focusView instanceof RelatedVideoItemView) {
                        ((RelatedVideoItemView) focusView).coverView.performClick();
                        return false;
                    }
                    // For any other view, the result is whatever its click handling returns.
                    return focusView.performClick();

                case KeyEvent.KEYCODE_MENU:
                    openSearch();
                    return true;

                // Volume keys are consumed by returning true, like the other handled keys.
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return true;

                default:
                    return false;
            }
        }
        return false;
    }

    @Override
    protected void releaseResources() {
        // Unregistering stops this activity from receiving later events from the bus.
        if (eventBus3 != null) eventBus3.unregister(this);
    }

    /**
     * Only the first record is used; a null or empty list counts as no history and gives the
     * "play" label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingHistoryVideo(ArrayList<WatchHistory> records) {
        WatchHistory record = null;
        if (records != null && records.size() != 0) {
            LogUtil.logMessage(TAG, "onGettingHistoryVideo: records.size:" + records.size() + "--" + records.get(0).toString());
            record = records.get(0);
        }

        historyRecord = record;

        // The play label is corrected only for the first history result after each onResume or
        // switch to another video. Later results still update historyRecord but leave the label
        // as it is.
        if (pendingRefresh) {
            pendingRefresh = false;
            playButton.setContent(historyRecord == null ? R.string.play : R.string.continue_play, R.drawable.video_detail_btn_item_play_selector);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoRecommends(VideoInfo info) {
        int id = info.id;

        // Results for any id other than the current one are ignored, so a late answer for a video
        // left behind cannot overwrite the page.
        if (videoId != id) return;

        if (mainHandler != null) mainHandler.post(refreshRunnable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoRelatedRecommends(VideoRelated result) {
        // Whatever list arrives is stored without comparing ids and drawn with refresh true.
        relatedRecommends = result;

        if (mainHandler != null) mainHandler.post(new RelatedRunnable(true));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        int id = error.callbackId;

        // Callback ids not listed here are ignored.
        switch (id) {
            // related list request failed
            case 1013:
                if (mainHandler == null) return;
                mainHandler.post(new RelatedRunnable(false));
                break;

            // video info request failed
            case 1011:
                if (mainHandler == null) return;
                mainHandler.post(loadFailedRunnable);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * History is queried again on every return, so the label can change from "play" to continue
     * after the user has watched. pendingRefresh lets that result update the label.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pendingRefresh = true;
        if (videoInfo3 != null) {
            CacheTasks.dbVideoListTask(eventBus3, videoInfo3.id);
        }
    }

    /**
     * Builds the layout, keeps references to its views and wires the listeners. The page starts in
     * the loading state with the vip button hidden; later visibility is left to setupButtons.
     */
    private void onDone() {
        detailLayout = new DetailLayout(this);
        coverImage = detailLayout.coverView;
        titleView = detailLayout.titleView;
        tagsView = detailLayout.tagsView;
        directorView = detailLayout.directorView;
        durationView = detailLayout.durationView;
        actorView = detailLayout.actorView;
        playCountView = detailLayout.playCountView;
        descriptionView = detailLayout.descriptionView;

        playButton = detailLayout.playButton;
        playFirstButton = detailLayout.playFirstButton;
        vipButton = detailLayout.vipButton;
        favoriteButton = detailLayout.favoriteButton;
        unlockButton = detailLayout.unlockButton;
        vipButton.setVisibility(View.GONE);

        relatedEmptyView = detailLayout.relatedEmptyView;
        errorView = detailLayout.errorView;
        loadErrorView = detailLayout.relatedErrorView;
        relatedScrollView = detailLayout.relatedScrollView;
        relatedContainer = detailLayout.relatedContainer;
        detailLayout.showLoading();

        playButton.setOnClickListener(playListener);
        playFirstButton.setOnClickListener(playFirstListener);
        favoriteButton.setOnClickListener(favoriteListener);
        vipButton.setOnClickListener(vipListener);
        unlockButton.setOnClickListener(unlockListener);
        loadErrorView.setOnClickListener(reloadListener);
        errorView.setOnClickListener(retryListener);

        detailLayout.setBackgroundResource(R.drawable.main_bg);
    }

    /**
     * A non-positive id finishes the activity. Cached info is shown at once; otherwise an info
     * request is sent, and its result comes back through onGettingVideoRecommends.
     */
    private void checkLoginAndVip() {
        videoInfo3 = null;

        Intent intent = getIntent();
        videoId = -1;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                videoId = bundle.getInt("video_id", -1);

                if (videoId <= 0) {
                    finish();
                    return;
                }

                videoInfo3 = VideoInfoCache.getCachedVideo(videoId);
            } else {
                finish();
            }
        }

        if (videoInfo3 == null) {
            CacheTasks.videoInfoTask(eventBus3, videoId);
        } else {
            showLoginDialog();
        }
    }

    /**
     * Any button of the login dialog leads here. loginCallback is registered only while the user
     * is still not logged in.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!Preferences.isLoggedIn(VideoDetailActivity.this)) {
                VideoDetailActivity.this.registerListener(loginCallback);
            }
        }
    };

    /**
     * Only status changes act, by syncing favourites; messages and dismissal are ignored.
     */
    VideoPageListener loginCallback = new VideoPageListener() {
        @Override
        public void onMessage(String msg) {
        }

        @Override
        public void onStatusChanged(int status) {
            FavouriteSyncHelper.syncFavourites(VideoDetailActivity.this);
        }

        @Override
        public void onDismiss() {
        }
    };

    /**
     * Needs videoInfo3 to be non-null. The order is reset, history query, UI fill, then
     * unlock-status request.
     */
    private void showLoginDialog() {
        historyRecord = null;
        tvStatusList = null;
        videoResult = null;
        canPlay = false;
        pendingRefresh = true;

        CacheTasks.dbVideoListTask(eventBus3, videoInfo3.id);

        requestPay();
        refreshUserProfile();
    }

    /**
     * Sets playState 2 and fills every field from videoInfo3. Category 0 shows the duration, 3
     * shows the last episode and the host label, 4 hides the director and uses the athlete label;
     * other values show the episode count.
     */
    private void requestPay() {
        if (videoInfo3 == null) return;

        playState = 2;

        // innerType 5 or 8 gives an unlock button but no vip button, 1 gives both, and for example
        // 3 gives vip only.
        boolean hasVip = videoInfo3.innerType != 5 && videoInfo3.innerType != 8;
        boolean hasUnlock = videoInfo3.innerType == 5 || videoInfo3.innerType == 1 || videoInfo3.innerType == 8;
        detailLayout.setupButtons(hasVip, hasUnlock,
                !videoInfo3.type.equals("movie"));
        detailLayout.showContent();
        ImageLoader.loadImage(this.videoInfo3.image, coverImage, R.drawable.default_cover);
        detailLayout.setFollowing(this.videoInfo3.following);
        titleView.setText(this.videoInfo3.title);
        DeviceAppUtils.setFormattedText(tagsView, this.videoInfo3.avgScore);
        playCountView.setText(getString(R.string.play_count, this.videoInfo3.playCount));

        playButton.setContent(historyRecord == null ? R.string.play : R.string.continue_play, R.drawable.video_detail_btn_item_play_selector);
        if (VideoDao.isFavorite(videoInfo3.id)) {
            favoriteButton.setContent(R.string.favorited, R.drawable.video_detail_btn_item_collected_selector);
        } else {
            favoriteButton.setContent(R.string.favorite, R.drawable.video_detail_btn_item_no_collect_selector);
        }


        // Category 3 reads episodes[0], so it needs a non-empty episode array.
        if (this.videoInfo3.category == 0) {
            durationView.setText(getString(R.string.duration, this.videoInfo3.duration));
        } else if (this.videoInfo3.category == 3) {
            durationView.setText(getString(R.string.last_episode, this.videoInfo3.episodes[0].title));
        } else {
            durationView.setText(getString(R.string.episode_num, this.videoInfo3.episodesCount));
        }

        directorView.setVisibility(View.VISIBLE);
        if (this.videoInfo3.category == 3) {
            directorView.setText(DeviceAppUtils.buildActorText(this, R.string.host, this.videoInfo3.directors));
        } else if (this.videoInfo3.category == 4) {
            directorView.setVisibility(View.GONE);
        } else {
            directorView.setText(DeviceAppUtils.buildActorText(this, R.string.director, this.videoInfo3.directors));
        }

        if (this.videoInfo3.category == 4) {
            actorView.setVisibility(View.VISIBLE);
            actorView.setText(DeviceAppUtils.buildActorText(this, R.string.athlete, this.videoInfo3.actors));
        } else if (this.videoInfo3.category == 3) {
            actorView.setVisibility(View.VISIBLE);
            // For category 3 the actor line stays visible but blank.
            actorView.setText("");
        } else {
            actorView.setVisibility(View.VISIBLE);
            actorView.setText(DeviceAppUtils.buildActorText(this, R.string.actor, this.videoInfo3.actors));
        }

        descriptionView.setText(this.videoInfo3.description);

        detailLayout.invalidate();
        // The related row is rebuilt each time info is shown.
        openVipService();
    }

    private void openVipService() {
        // When the info already has related items, the list is drawn from them without a
        // request. Otherwise a loading placeholder replaces the old list while the request runs.
        // Either way the previous video's related list is dropped.
        relatedRecommends = null;
        relatedItems2 = this.videoInfo3.relatedItems;
        if (this.videoInfo3.relatedItems != null) {
            mainHandler.post(new RelatedRunnable(true));
        } else {
            loadErrorView.setVisibility(View.GONE);
            relatedEmptyView.setVisibility(View.VISIBLE);
            relatedEmptyView.setText(R.string.loading_data);
            relatedContainer.removeAllViews();
            VideoRelatedLoader.loadRelated(eventBus3, this.videoInfo3.id);
        }
    }

    /**
     * Draws relatedItems2 into the row, or shows an empty or error state when there are no items.
     */
    private void dispatchPlayMessage(boolean refresh) {
        // The last received related list always wins. relatedItems2 keeps the info's own items
        // when no list has arrived yet.
        if (relatedRecommends != null) relatedItems2 = relatedRecommends.relatedItems;
        if (relatedItems2 == null || relatedItems2.length == 0) {
            // After a failed request (refresh false) with nothing to show, the error view replaces
            // the empty view so a click can retry.
            if (refresh) {
                relatedEmptyView.setVisibility(View.VISIBLE);
                relatedEmptyView.setText(R.string.related_empty);
            } else {
                relatedEmptyView.setVisibility(View.GONE);
                loadErrorView.setVisibility(View.VISIBLE);
            }
            return;
        }

        relatedEmptyView.setVisibility(View.GONE);

        // With items present and refresh false, the list and the error view are visible together.
        if (refresh) {
            loadErrorView.setVisibility(View.GONE);
        } else {
            loadErrorView.setVisibility(View.VISIBLE);
        }

        relatedContainer.removeAllViews();

        RelatedVideoItemView item;
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.padding_large));
        // Each item view and its cover carry the same tag: relatedClickListener reads the cover's,
        // and the play/pause key reads the item view's.
        for (VideoRelated.VideoRelatedItem item2 : relatedItems2) {
            item = new RelatedVideoItemView(this);
            ImageLoader.loadImage(item2.image, item.coverView, R.drawable.default_cover);
            item.coverView.setTag(item2);
            item.titleView.setText(item2.title);
            item.setTag(item2);
            item.coverView.setOnClickListener(relatedClickListener);
            relatedContainer.addView(item, params);
        }

        // Scrolls back to the start so the new list begins at its first item.
        relatedScrollView.scrollTo(0, 0);
    }

    /**
     * Requests unlock status for the current info; the answer arrives in statusCallback.
     */
    private void refreshUserProfile() {
        if (videoInfo3 != null) {
            int videoId2 = videoInfo3.id;

            UnlockStatusHelper.checkTvUnlockStatus(videoInfo3, videoId2, statusCallback);
        }
    }

    /**
     * Set by onResume and by the reset sequence, and cleared by the first history result after
     * that.
     */
    private boolean pendingRefresh;
    public void onRefresh() {
    }
}
