/*
 * Shows the children-mode detail page for one video and starts its playback. createContentView
 * registers a private EventBus and a broadcast receiver, then takes the video id from the intent
 * and either binds a cached VideoInfo at once or starts a fetch. Results come back as EventBus
 * events or as broadcasts, and both paths post runnables to mainHandler that bind the video, show
 * the error state or draw the related list; binding a video in turn starts the related-videos
 * request. loadState records loading, bound or failed, and confirm and refresh refetch only from
 * the failed state. The play button plays at once unless the video is VIP-only, in which case
 * login and VIP expiry are checked first.
 */
package com.sysato.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.request.video.RelatedRequest;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoRelated;
import com.sysato.tv.util.TimeFormatter;
import com.sysato.tv.util.VideoCache;
import com.sysato.tv.util.VideoFetcher;
import com.sysato.tv.view.DirectionLinearLayout;
import com.sysato.tv.view.RelatedVideoItemView;
import com.sysato.tv.view.StateErrorView;
import com.sysato.tv.view.VideoDetailBtnItem;
import com.sysato.tv.view.VideoDetailView;
import com.sysato.tvbox.R;
import com.bravovio.image.ImageLoader;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
* 描述: 儿童模式:视频播放
*/
public class ChildrenVideoActivity extends BaseActivity3 implements BaseActivity3.CloudSyncListener {
    public static final String TAG = ChildrenVideoActivity.class.getCanonicalName();

    private Context appContext;//getApplicationContext
    private VideoDetailView detailView ;

    private ImageView coverImage;
    private TextView titleText, categoryText, hostText, episodeText, actorText, playCountText, descriptionText;
    private VideoDetailBtnItem playButton, secondButton, thirdButton;
    private HorizontalScrollView relatedScroll;
    private DirectionLinearLayout relatedContainer;
    private TextView relatedEmptyText;
    private StateErrorView refreshView, relatedErrorView;

    private EventBus eventBus;
    private int videoId;
    private VideoInfo videoInfo;
    private VideoRelated relatedInfo;
    private int loadState = 1;//1.加载中，2.成功，0.失败
    /**
     * Handler on the main looper; each runnable that updates the page is posted through it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * onLoginFinished calls this method again whatever the result code, so a user who is still not
     * logged in is asked to log in again; message 7 is sent to messageHandler after that check.
     */
    private void checkLoginThenPlay(final View v) {
        if (PlayerSettings.isLoggedIn(this)) {
            checkVipThenPlay(v);
        } else {
            requestLogin(new CloudSyncListener() {

                @Override
                public void onMessage(String result) {

                }

                @Override
                public void onLoginFinished(int code) {
                    checkLoginThenPlay(v);
                    messageHandler.sendEmptyMessage(7);
                }

                @Override
                public void onCanceled() {

                }
            });
        }
    }

    /**
     * A VIP expiry time that has not yet passed allows playback; a missing profile or an expired
     * time opens the VIP service link instead.
     */
    private void checkVipThenPlay(View v) {
        boolean isExperience = false;
        ApiUserProfile.UserInfo userInfo = PlayerSettings.getUserInfo(this);

        if (userInfo != null) {
            isExperience = TimeFormatter.isNotExpired(userInfo.vipExpireTime);
        }
        if (isExperience) {
            playVideo(v, videoInfo.id, -1);
        } else {
            openLink("exampletv://vip_service/ExampleVIP");
        }
    }


    //播放事件

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Clicks made before any video is bound do nothing.
            if (videoInfo == null) {
                return;
            }
            if (videoInfo.vipOnly) {
                checkLoginThenPlay(v);
            } else {
                playVideo(v, videoInfo.id, -1);
            }
        }
    };


    /**
     * Carries the success flag into showRelated so that it can be posted to mainHandler from a
     * receiver or an event handler.
     */
    private class ShowRelatedRunnable implements Runnable {
        private boolean success;

        public ShowRelatedRunnable(boolean success) {
            this.success = success;
        }

        @Override
        public void run() {
            showRelated(success);
        }
    }

    @Override
    protected View createContentView(Bundle savedInstanceState) {
        appContext = getApplicationContext();
        // The bus is registered before loadVideoFromIntent, so events from a fetch started there
        // reach this activity; onRelease unregisters it.
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        eventBus.register(this);
        initDetailView();
        registerReceivers();
        loadVideoFromIntent();
        return detailView;
    }


    //展开相关视频
    private void showRelated(boolean success) {
        VideoRelated.VideoRelatedItem[] relatedVideos = null;
        if (relatedInfo != null) {
            relatedVideos = relatedInfo.items;
        }

        // With no items, the empty text is shown after a successful load and the error view after
        // a failure.
        if (relatedVideos == null || relatedVideos.length == 0) {
            if (success) {
                relatedEmptyText.setVisibility(View.VISIBLE);
                relatedEmptyText.setText(R.string.related_empty);
            } else {
                relatedEmptyText.setVisibility(View.GONE);
                relatedErrorView.setVisibility(View.VISIBLE);
            }
            return;
        }
        relatedEmptyText.setVisibility(View.GONE);

        // When items exist but the load failed, the stored items are still drawn and the error
        // view is also shown.
        if (success) {
            relatedErrorView.setVisibility(View.GONE);
        } else {
            relatedErrorView.setVisibility(View.VISIBLE);
        }

        relatedContainer.removeAllViews();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0,
                getResources().getDimensionPixelSize(
                        R.dimen.padding_large));

        for (VideoRelated.VideoRelatedItem item : relatedVideos) {

            RelatedVideoItemView v = new RelatedVideoItemView(this);
            ImageLoader.load(item.coverUrl, v.coverImage,
                    R.drawable.default_cover);
            // The item is tagged on both views: relatedItemClickListener reads the cover's tag,
            // and the play/pause key in handleKeyEvent reads the item view's tag.
            v.coverImage.setTag(item);
            v.titleText.setText(item.title);
            v.setTag(item);
            v.coverImage.setOnClickListener(relatedItemClickListener);

            relatedContainer.addView(v, lp);
        }

        // Each redraw scrolls the row back to its first item.
        relatedScroll.scrollTo(0, 0);
    }

    //相关视频item点击事件
    private View.OnClickListener relatedItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VideoRelated.VideoRelatedItem item = (VideoRelated.VideoRelatedItem) v.getTag();
            VideoInfo cacheInfo = VideoCache.get(item.id);
            // A cached video is shown at once; in both cases videoId is switched first so the response
            // for the new id passes the id checks in videoReceiver and onGettingVideoRecommends.
            if (cacheInfo != null) {
                videoId = item.id;
                videoInfo = cacheInfo;
                reloadVideo();
            } else {
                videoId = item.id;
                loadState = 1;
                VideoFetcher.fetch(eventBus, item.id);
                detailView.showLoading();
            }
        }
    };

    private View.OnClickListener reloadRelatedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadRelatedVideos();
        }
    };

    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a failed load is retried; while loading (1) or bound (2) the click is ignored,
            // so repeated clicks start at most one fetch per failure.
            if (loadState == 0) {
                loadState = 1;
                detailView.showLoading();
                VideoFetcher.fetch(eventBus, videoId);
            }
        }
    };

    private Runnable showVideoRunnable = new Runnable() {
        @Override
        public void run() {
            // The video is re-read from VideoCache for the current id, so a posted result is shown
            // only if the cache holds that id; when videoId is not positive, the current videoInfo
            // is kept.
            if (videoId > 0) {
                videoInfo = VideoCache.get(videoId);
            }

            if (videoInfo == null) {
                loadState = 0;
                detailView.showError();
            } else {
                bindVideoInfo();
            }
        }
    };

    private Runnable showErrorRunnable = new Runnable() {
        @Override
        public void run() {
            loadState = 0;
            detailView.showError();
        }
    };

    private void loadVideoFromIntent() {
        Intent intent = getIntent();
        // Default used when the intent carries no usable id; a missing extras bundle or an id of 0
        // or below closes the screen before anything is fetched.
        videoId = -1;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                videoId = extras.getInt("video_id", -1);

                if (videoId <= 0) {
                    finish();
                    return;
                }

                videoInfo = VideoCache.get(videoId);
            } else {
                finish();
                return;
            }
        }

        // A cache hit binds at once; otherwise the page stays in the loading state set by
        // initDetailView until a broadcast or event arrives.
        if (videoInfo == null) {
            VideoFetcher.fetch(eventBus, videoId);
        } else {
            bindVideoInfo();
        }
    }

    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sysato.tv.intent.action.get_video_info".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    int id = extras.getInt("video_id", -1);
                    // Video-info broadcasts for any id other than the current one are dropped, so
                    // a late answer for a previously shown video does not replace the page; the
                    // also-likes broadcast below has no such id check.
                    if (id == videoId) {
                        boolean success = extras.getBoolean("success", false);
                        if (success) {
                            mainHandler.post(showVideoRunnable);
                        } else {
                            mainHandler.post(showErrorRunnable);
                        }
                    }
                }
            } else if ("com.sysato.tv.intent.action.get_also_likes_finish".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    boolean success = extras.getBoolean("success", false);
                    if (success) {
                        mainHandler.post(new ShowRelatedRunnable(true));
                    } else {
                        mainHandler.post(new ShowRelatedRunnable(false));
                    }
                }
            }
        }
    };



    //注册全局异步网络请求广播
    private void registerReceivers() {
        // The receiver listens for both actions and is unregistered in onRelease.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sysato.tv.intent.action.get_video_info");
        filter.addAction("com.sysato.tv.intent.action.get_also_likes_finish");
        registerReceiver(videoReceiver, filter);
    }

    private void initDetailView() {
        detailView = new VideoDetailView(this);
        detailView.setChildrenTag(true);
        coverImage = detailView.coverImage;
        titleText = detailView.titleText;
        categoryText = detailView.categoryText;
        hostText = detailView.hostText;
        episodeText = detailView.episodeText;
        actorText = detailView.actorText;
        playCountText = detailView.playCountText;
        descriptionText = detailView.descriptionText;

        playButton = detailView.playButton;
        secondButton = detailView.secondButton;
        // Only the play button is used on this page; the second and third buttons are hidden.
        secondButton.setVisibility(View.GONE);
        thirdButton = detailView.thirdButton;
        thirdButton.setVisibility(View.GONE);

        relatedEmptyText = detailView.relatedEmptyText;
        refreshView = detailView.refreshView;
        relatedErrorView = detailView.relatedErrorView;

        relatedScroll = detailView.relatedScroll;
        relatedContainer = detailView.relatedContainer;

        // The page starts in the loading state, which bindVideoInfo or an error runnable replaces
        // later.
        detailView.showLoading();
        playButton.setOnClickListener(playClickListener);
        relatedErrorView.setOnClickListener(reloadRelatedListener);
        refreshView.setOnClickListener(refreshClickListener);
    }

    private void reloadVideo() {
        bindVideoInfo();
    }

    //绑定数据
    private void bindVideoInfo() {
        if (videoInfo == null) {
            return;
        }
        // Marks the page as bound, so confirm and the refresh view no longer refetch.
        loadState = 2;

        // hasEpisode is true only for channelType 5 or 1 and is passed as the second flag to
        // setupButtons.
        boolean hasEpisode = videoInfo.channelType == 5 || videoInfo.channelType == 1;

        detailView.setupButtons(false, hasEpisode, true);
        detailView.showContent();

        ImageLoader.load(videoInfo.coverUrl, coverImage, R.drawable.default_cover);
        detailView.setFollowing(videoInfo.following);

        titleText.setText(videoInfo.title);

        TimeFormatter.showCategories(categoryText, videoInfo.categories);
        playCountText.setText(getString(R.string.play_count, videoInfo.playCount));

        // displayType picks the episode line: 0 shows the duration, 3 shows the label of
        // episodes[0] and so needs at least one episode, and any other value shows the episode
        // count.
        if (videoInfo.displayType == 0) {
            episodeText.setText(getString(R.string.duration, videoInfo.duration));
        } else if (videoInfo.displayType == 3) {
            episodeText.setText(getString(R.string.last_episode, videoInfo.episodes[0].label));
        } else {
            episodeText
                    .setText(getString(R.string.episode_num, videoInfo.episodeCount));
        }

        // For the host line, displayType 3 labels the directors as host, 4 hides the line, and
        // other values label them as director; the actor line below mirrors this, with 4 labelling
        // actors as athletes, 3 hiding it and others labelling them as actors.
        hostText.setVisibility(View.VISIBLE);
        if (videoInfo.displayType == 3) {
            hostText.setText(TimeFormatter.formatNames(this, R.string.host, videoInfo.directors));
        } else if (videoInfo.displayType == 4) {
            hostText.setVisibility(View.GONE);
        } else {
            hostText.setText(TimeFormatter.formatNames(this, R.string.director, videoInfo.directors));
        }

        if (videoInfo.displayType == 4) {
            actorText.setVisibility(View.VISIBLE);
            actorText.setText(TimeFormatter.formatNames(this, R.string.athlete, videoInfo.actors));
        } else if (videoInfo.displayType == 3){
            actorText.setVisibility(View.GONE);
        } else {
            actorText.setVisibility(View.VISIBLE);
            actorText.setText(TimeFormatter.formatNames(this, R.string.actor, videoInfo.actors));
        }

        descriptionText.setText(videoInfo.description);

        detailView.refreshHistory();

        //加载相关视频
        loadRelatedVideos();
    }

    private void loadRelatedVideos() {
        // Without related data on the video, a loading text replaces the row and a request is sent
        // through eventBus; otherwise the row is redrawn from relatedInfo.
        if (videoInfo.relatedVideos == null) {
            relatedErrorView.setVisibility(View.GONE);
            relatedEmptyText.setVisibility(View.VISIBLE);
            relatedEmptyText.setText(R.string.loading_data);
            relatedContainer.removeAllViews();

            RelatedRequest.load(eventBus, videoInfo.id);
        } else {
            mainHandler.post(new ShowRelatedRunnable(true));
        }
    }


    @Override
    protected boolean handleKeyEvent(KeyEvent event) {
        int Action = event.getAction();
        int KeyCode = event.getKeyCode();
        if (Action == KeyEvent.ACTION_DOWN) {
            switch (KeyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up and Down move focus inside detailView; Left and Right are consumed with
                    // no action.
                    detailView.KeyTop();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    detailView.KeyBottom();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;

                // Without a focused related item this key falls through to the confirm handling
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    View v = detailView.getCurrentFocusView();
                    if (v instanceof RelatedVideoItemView) {
                        VideoRelated.VideoRelatedItem item = (VideoRelated.VideoRelatedItem) v.getTag();
                        if (item != null) {
                            // Play/pause on a focused related item toggles its favourite state by
                            // the item's id; a related item view without a tag still consumes the
                            // key.
                            toggleFavorite(v, item.id, -1);
                        }
                        return true;
                    }

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Confirm first retries a failed video load, then a failed related load, and
                    // only then clicks the focused view.
                    if (loadState == 0) {
                        loadState = 1;
                        detailView.showLoading();
                        VideoFetcher.fetch(eventBus, videoId);
                        return true;
                    }

                    if (relatedErrorView.isShown()) {
                        loadRelatedVideos();
                        return true;
                    }

                    View currentView = detailView.getCurrentFocusView();

                    if (!(currentView instanceof RelatedVideoItemView)) {
                        return currentView.performClick();
                    } else {
                        // A related item's click listener is set on its cover image, so the cover
                        // is clicked instead of the item view; this branch returns false, while
                        // the other branch returns the result of performClick.
                        View itemCover = ((RelatedVideoItemView) currentView).coverImage;
                        itemCover.performClick();
                        return false;
                    }
                case KeyEvent.KEYCODE_MENU:
                    showMenu();
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
            }
        }
        return false;
    }

    //销毁
    @Override
    protected void onRelease() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        // Both registrations made in createContentView are undone here.
        unregisterReceiverSafely(videoReceiver);
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoRecommends(VideoInfo vi) {
        // Only the current video's event is acted on; showVideoRunnable then reads the video from
        // VideoCache rather than from vi.
        int id = vi.id;
        if (videoId == id) {
            if (mainHandler == null) {
                return;
            }
            mainHandler.post(showVideoRunnable);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoRelatedRecommends(VideoRelated relatedVideo) {
        // Related results are stored without an id check, so the last response to arrive is the
        // one drawn.
        relatedInfo = relatedVideo;
        Log.e(TAG, "onGettingVideoRelatedRecommends: children ... ...");
        mainHandler.post(new ShowRelatedRunnable(true));

    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        // Error code 1011 puts the page into the failed state and 1013 shows the related error
        // view; other codes are ignored.
        switch (error.code) {
            case 1011:
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(showErrorRunnable);
                break;
            case 1013:
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new ShowRelatedRunnable(false));
                break;
            default:
                break;
        }
    }
}
