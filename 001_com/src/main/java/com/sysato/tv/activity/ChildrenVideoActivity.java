/*
 * Detail screen for one video, chosen by the "video_id" extra, that shows cached VideoInfo or
 * requests it through CacheTasks and then fills the layout and the related-items row. Results come
 * in two ways: broadcasts caught by receiver, and EventBus subscriptions on eventBus2. Both post
 * Runnables to handler3 on the main looper, onInfoReady or onInfoFailed for the video info and
 * RelatedRefreshTask for the related row. loadState lets retries through only after an error.
 * Playing a vipMovie needs a login and an unexpired VIP time; otherwise the VIP-service URI opens
 * through loadWithTimeout.
 */
package com.sysato.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.helper.video.VideoRelatedLoader;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoRelated;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.LogUtil;
import com.sysato.tv.util.VideoInfoCache;
import com.sysato.tv.view.StateErrorView;
import com.sysato.tv.view.item.VideoDetailBtnItem;
import com.sysato.tv.view.item.RelatedVideoItemView;
import com.sysato.tv.view.layout.DirectionLinearLayout;
import com.sysato.tv.view.layout.DetailLayout;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 播放详情页
 */
public class ChildrenVideoActivity extends BaseVideoActivity {
    /**
     * Used as the log tag in onGettingVideoRelatedRecommends.
     */
    public static final String TAG = ChildrenVideoActivity.class.getCanonicalName();
	/**
	 * Changed when a related item is clicked, before any request starts. Broadcasts and bus events
	 * for other ids are dropped against it.
	 */
	private int videoId;
    /**
     * Video currently shown, or null until it is found in VideoInfoCache. The play listener does
     * nothing while it is null.
     */
    private VideoInfo videoInfo2;
    /**
     * Set only by onGettingVideoRelatedRecommends. dispatchPlayMessage builds the related row from
     * it.
     */
    private VideoRelated relatedInfo;
    
    private DetailLayout detailLayout;
    private ImageView coverView;
    private TextView titleView;
    private TextView descView;
	private TextView directorView;
	private TextView durationView;
	private TextView actorView;
	private TextView playCountView;
	private TextView summaryView;
	
	private VideoDetailBtnItem playButton;
    private VideoDetailBtnItem extraButton;
    private VideoDetailBtnItem hiddenButton;

    private HorizontalScrollView relatedScroll;
    private DirectionLinearLayout relatedLayout;
    private TextView emptyView;
    private StateErrorView errorView;
    private StateErrorView loadingView;

    /**
     * Private to this instance, so the info and related results reach only this screen's
     * subscribers.
     */
    private EventBus eventBus2;
    private Context appContext3;


    /**
     * Starts at LOADING and becomes OK in requestPay. onInfoReady, onInfoFailed, the request-error
     * path for id 1011 (through onInfoFailed) and the Enter-key retry set it to ERROR, and retries
     * reset it to LOADING.
     */
    private int loadState = LOAD_STATE_LOADING;

	// 加载出错。
    private static final int LOAD_STATE_ERROR = 0;
	// 正在加载数据。
    private static final int LOAD_STATE_LOADING = 1;
	// 数据加载完成。
    private static final int LOAD_STATE_OK = 2;


	/**
	 * UI work is not done here; each result is posted to handler3 so that it runs on the main
	 * looper.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.sysato.tv.intent.action.get_video_info".equals(action)){// 获取视频信息完成，广播结果。
				Bundle extras = intent.getExtras();
				if(null == extras){
					return;
				}
				// A missing id reads as -1, which never matches the positive id that
				// checkLoginAndVip accepts.
				if(extras.getInt("video_id", -1) != videoId){
					return;
				}
				// A missing "success" flag counts as failure.
				if(extras.getBoolean("success", false)){// 成功。
					handler3.post(onInfoReady);
				}else{// 失败。
					handler3.post(onInfoFailed);
				}
			}else if("com.sysato.tv.intent.action.get_also_likes_finish".equals(action)){// 获取推荐完成。
				Bundle extras = intent.getExtras();
				if(null == extras){
					return;
				}
				if(extras.getBoolean("success", false)){
					handler3.post(new RelatedRefreshTask(true));
				}else{
					handler3.post(new RelatedRefreshTask(false));
				}
			}
		}
	};

	// 视频信息就绪，显示详情。
    private Runnable onInfoReady = new Runnable() {

		@Override
		public void run() {
		    // Reads the cache again instead of taking data from the event. When videoId is not
		    // positive, the current videoInfo2 stays as it is.
		    if (videoId > 0){
                videoInfo2 = VideoInfoCache.getCachedVideo(videoId);
            }

			// An empty cache turns into the error state, which arms retryListener and the
			// Enter-key retry.
			if(null == videoInfo2){
                loadState = LOAD_STATE_ERROR;
                detailLayout.showError();
			}else{
				requestPay();
			}
		}
	};
	private Runnable onInfoFailed = new Runnable() {

		@Override
		public void run() {
            loadState = LOAD_STATE_ERROR;
			detailLayout.showError();
		}
	};
	
	private Handler handler3 = new Handler(Looper.getMainLooper());

    /**
	 * 错误按钮的点击监听器。
	 */
    private View.OnClickListener retryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (loadState == LOAD_STATE_ERROR) {
                loadState = LOAD_STATE_LOADING;
                detailLayout.showLoading();
                CacheTasks.videoInfoTask(eventBus2, videoId);
            }
        }
    };

	// 重新加载相关推荐。
    private View.OnClickListener relatedRetryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openVipService();
		}
	};

	// 播放按钮的监听器。
    private View.OnClickListener playClickListener = new View.OnClickListener(){

		@Override
		public void onClick(final View view) {
			if(videoInfo2 == null){
				return;
			}
			
			if (videoInfo2.vipMovie) {
				playWithLoginCheck(view);
			}else{
				// Videos without the vipMovie flag play at once, with no login or VIP check.
				loadVideo(view, videoInfo2.id, -1);
			}
		}
	};

    /**
     * 带登陆校验的播放。
     */
    private void playWithLoginCheck(final View view) {
        // When the user is not logged in, a listener waits for a status change and then runs this
        // check again. If the user is still logged out then, that run registers another listener.
        if(Preferences.isLoggedIn(this)){
            checkVipAndPlay(view);
		}else{
			registerListener(new BaseVideoActivity.VideoPageListener() {

                @Override
                public void onMessage(final String msg) {
                }

                @Override
                public void onStatusChanged(int status) {
                    playWithLoginCheck(view);
                    // Message 7 goes to the base class's handler after the retry.
                    handler.sendEmptyMessage(7);
                }

                @Override
                public void onDismiss() {
                }
            });
		}
    }

    /**
     * 校验VIP并且播放。
     */
    private void checkVipAndPlay(final View view) {
        // With no stored user info, isVip stays false and the VIP-service URI opens.
        final ApiUserProfile.UserInfo userInfo = Preferences.getUserInfo(this);
        boolean isVip = false;
        if(userInfo != null){
            isVip = DeviceAppUtils.isNotExpired(userInfo.vipExpireTime);
        }

        if(isVip){
            loadVideo(view, videoInfo2.id, -1);
        }else{
            loadWithTimeout("truecolor-kankan://vip_service/千寻VIP");
        }
    }

    /**
     * Carries whether the related request succeeded, so that dispatchPlayMessage runs on the main
     * looper with that flag.
     */
    private class RelatedRefreshTask implements Runnable{
		private boolean loaded;
		public RelatedRefreshTask(boolean loaded){
			this.loaded = loaded;
		}
		@Override
		public void run() {
			dispatchPlayMessage(loaded);
		}
	}
	
    private void dispatchPlayMessage(final boolean loaded) {
        VideoRelated.VideoRelatedItem[] relateds = null;
        if (relatedInfo != null){
            relateds = relatedInfo.relatedItems;
        }
        // With no items, a success shows the "empty" text, while a failure shows the clickable
        // retry view.
        if (relateds == null || relateds.length == 0) {
            if (loaded) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.related_empty);
            } else {
                emptyView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            }
            return;
        }
        emptyView.setVisibility(View.GONE);
        if(loaded){
			loadingView.setVisibility(View.GONE);
        }else{
        	loadingView.setVisibility(View.VISIBLE);
        }

        // The row is rebuilt from scratch, so repeated refreshes never stack duplicate items.
        relatedLayout.removeAllViews();

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.padding_large));
        for (VideoRelated.VideoRelatedItem item : relateds) {
            RelatedVideoItemView itemView = new RelatedVideoItemView(this);
			ImageLoader.loadImage(item.image, itemView.coverView, R.drawable.default_cover);
			// The item is tagged on both views: relatedItemClickListener reads the cover's tag,
			// and the play/pause key reads the item view's tag.
			itemView.coverView.setTag(item);
            itemView.titleView.setText(item.title);
            itemView.setTag(item);
            itemView.coverView.setOnClickListener(relatedItemClickListener);
            relatedLayout.addView(itemView, params);
        }
        // Each rebuild returns the row to its first item.
        relatedScroll.scrollTo(0, 0);
			
    }

    private View.OnClickListener relatedItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
		    VideoRelated.VideoRelatedItem video = (VideoRelated.VideoRelatedItem) v.getTag();
		    VideoInfo temp = VideoInfoCache.getCachedVideo(video.id);
		    // A cached item is shown at once. Otherwise videoId is switched before the request, so
		    // the later result passes the id check in onGettingVideoRecommends and in the
		    // broadcast receiver.
		    if (temp != null) {
                videoId = video.id;
                videoInfo2 = temp;
                showLoginDialog();
            }else{
			    videoId = video.id;
                loadState = LOAD_STATE_LOADING;
                CacheTasks.videoInfoTask(eventBus2, video.id);
                detailLayout.showLoading();
            }
        }
    };


    /**
     * 初始化View
     */
    private void initViews() {
		detailLayout = new DetailLayout(this);
		// The first setup hides all optional buttons; requestPay calls setupButtons again once the
		// info is known.
		detailLayout.setupButtons(false, false, false);
		coverView = detailLayout.coverView;
		titleView = detailLayout.titleView;
	    descView = detailLayout.tagsView;
	    directorView = detailLayout.directorView;
		durationView = detailLayout.durationView;
		actorView = detailLayout.actorView;
		playCountView = detailLayout.playCountView;
		summaryView = detailLayout.descriptionView;

        //button
		playButton = detailLayout.playButton;
		extraButton = detailLayout.vipButton;
        extraButton.setVisibility(View.GONE);
        hiddenButton = detailLayout.unlockButton;
        hiddenButton.setVisibility(View.GONE);
        
        emptyView = detailLayout.relatedEmptyView;
        //errorView
		errorView = detailLayout.errorView;
		loadingView = detailLayout.relatedErrorView;
		relatedScroll = detailLayout.relatedScrollView;

		relatedLayout = detailLayout.relatedContainer;

        detailLayout.showLoading();
		playButton.setOnClickListener(playClickListener);
		loadingView.setOnClickListener(relatedRetryListener);
		// The error view retries the info load, and the related "loading" view retries the related
		// row.
		errorView.setOnClickListener(retryListener);
    }

	private void checkLoginAndVip() {
        Intent intent = getIntent();
        // Without an intent, videoId stays -1 and the info request goes ahead with that id.
        videoId = -1;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                videoId = bundle.getInt("video_id", -1);
                // A missing or non-positive id ends the screen before any request is made.
                if (videoId <= 0) {
                    finish();
                    return;
                }
                videoInfo2 = VideoInfoCache.getCachedVideo(videoId);
            } else {
                finish();
                return;
            }
        }

        // Cached info fills the screen at once; otherwise the result comes later through the bus
        // or the broadcast.
        if(videoInfo2 == null){
			CacheTasks.videoInfoTask(eventBus2, videoId);
        }else{
			requestPay();
		}
	}
	
	private void showLoginDialog() {
        requestPay();
	}
	
	private void requestPay() {
        if(videoInfo2 == null){
            return;
        }

        // From here the screen counts as loaded, so the Enter key no longer triggers an info
        // retry.
        loadState = LOAD_STATE_OK;
        boolean instDwn = videoInfo2.innerType == 5 ||
                videoInfo2.innerType == 1;
        // 显示布局。
        detailLayout.setupButtons(false, instDwn, true);
        detailLayout.showContent();
        // 设置封面。
		ImageLoader.loadImage(videoInfo2.image, coverView, R.drawable.default_cover);
		// 设置视频的追踪状态。
        detailLayout.setFollowing(videoInfo2.following);
        // 标题。
        titleView.setText(videoInfo2.title);
        // 评分。
        DeviceAppUtils.setFormattedText(descView, videoInfo2.avgScore);
        // 播放数量。
        playCountView.setText(getString(R.string.play_count, videoInfo2.playCount));

        // Category 0 shows a duration, category 3 shows the title of episodes[0], and any other
        // value shows the episode count.
        if (videoInfo2.category == 0) {
			durationView.setText(getString(R.string.duration, videoInfo2.duration));
		} else if (videoInfo2.category == 3) {
			durationView.setText(getString(R.string.last_episode, videoInfo2.episodes[0].title));
		} else {
			durationView.setText(getString(R.string.episode_num, videoInfo2.episodesCount));
		}
		
		directorView.setVisibility(View.VISIBLE);
		// For category 3, the director line uses the host label and the actor line below is
		// hidden. For category 4, the director line is hidden and the actors are listed with the
		// athlete label.
		if(videoInfo2.category == 3){
			directorView.setText(DeviceAppUtils.buildActorText(this, R.string.host, videoInfo2.directors));
		} else if(videoInfo2.category == 4){
			directorView.setVisibility(View.GONE);
		}else{
			directorView.setText(DeviceAppUtils.buildActorText(this, R.string.director, videoInfo2.directors));
		}
		
		if(videoInfo2.category == 4){
			actorView.setVisibility(View.VISIBLE);
			actorView.setText(DeviceAppUtils.buildActorText(this, R.string.athlete, videoInfo2.actors));
		} else if(videoInfo2.category == 3){
			actorView.setVisibility(View.GONE);
		}else{
			actorView.setVisibility(View.VISIBLE);
			actorView.setText(DeviceAppUtils.buildActorText(this, R.string.actor, videoInfo2.actors));
		}
        // 剧情简介。
		summaryView.setText(videoInfo2.description);
        // 重绘布局。
		detailLayout.invalidate();
		// Filling the details always goes on to fill or load the related row.
		openVipService();
	}

    private void openVipService() {
        // Checks videoInfo2.relatedItems, but RelatedRefreshTask draws from relatedInfo. Otherwise
        // it shows the loading text, clears the row and requests related items for the current
        // video.
        if (this.videoInfo2.relatedItems != null) {
            handler3.post(new RelatedRefreshTask(true));
        }else{
        	loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.loading_data);
            relatedLayout.removeAllViews();
            VideoRelatedLoader.loadRelated(eventBus2, this.videoInfo2.id);
        }
    }

	/**
	 * 注册视频信息和相关推荐的广播接收器。
	 */
	private void refreshUserProfile(){
		// Both actions are handled by receiver and unregistered in releaseResources.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sysato.tv.intent.action.get_video_info");
		filter.addAction("com.sysato.tv.intent.action.get_also_likes_finish");
		registerReceiver(receiver, filter);
	}

	@Override
    protected View createContentView(Bundle savedInstanceState) {
        // The bus is registered before checkLoginAndVip can start a request, and the views are
        // built first because requestPay writes into them.
        appContext3 = getApplicationContext();
        if (eventBus2 == null) {
            eventBus2 = new EventBus();
            
        }
        eventBus2.register(this);
        initViews();
        refreshUserProfile();

        // May call finish, but the layout is still returned.
        this.checkLoginAndVip();
        return detailLayout;
    }

	@Override protected boolean handleKeyEvent(KeyEvent event){
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
        	switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:{
            	// Play/pause on a related item plays that item at once. On any other view it falls
            	// through to the confirm-key handling.
            	View v = detailLayout.getCurrentFocusView();
            	if(v instanceof RelatedVideoItemView){
            		VideoRelated.VideoRelatedItem video = (VideoRelated.VideoRelatedItem)v.getTag();
            		if (video != null) {
	                    loadVideo(v, video.id, -1);
            		}
                	return true;
				}
			}
            // 焦点不在推荐项上时按确认键处理。
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:{
            	// A failed info load is retried first. If the related retry view is visible, Enter
            	// reloads the related row instead of clicking the focused view.
            	if (loadState == LOAD_STATE_ERROR) {
                    loadState = LOAD_STATE_LOADING;
                    detailLayout.showLoading();
					CacheTasks.videoInfoTask(eventBus2, videoId);
                    return true;
				}else if(loadingView.isShown()){
					openVipService();
					return true;
				}
            	View v = detailLayout.getCurrentFocusView();
            	if(!(v instanceof RelatedVideoItemView)){
            		return v.performClick();
            	}else{
            		((RelatedVideoItemView)v).coverView.performClick();
            		return false;
				}
			}
            case KeyEvent.KEYCODE_DPAD_UP:{
            	detailLayout.KeyTop();
            	return true;
			}
            case KeyEvent.KEYCODE_DPAD_DOWN:{
            	detailLayout.KeyBottom();
            	return true;
			}
            case KeyEvent.KEYCODE_MENU:
            	openSearch();
                return true;
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            // Left and right are consumed here.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            	return true;
            default:
            	return false;
            }
            
        }
		return false;
	}

    @Override
    protected void releaseResources() {
		// Undoes the bus registration made in createContentView and the receiver registered in
		// refreshUserProfile.
		if(eventBus2 != null){
			eventBus2.unregister(this);
		}
		unregisterSafely(receiver);
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGettingVideoRecommends(VideoInfo video) {
		// Events for other ids are ignored. For a match, onInfoReady runs and reads VideoInfoCache
		// rather than this object.
		int id = video.id;
		if(videoId != id){
			return;
		}
		if(handler3 != null){
			handler3.post(onInfoReady);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGettingVideoRelatedRecommends(VideoRelated videoRelated) {
		// Stored without checking it against videoId, then drawn as a successful load.
		relatedInfo = videoRelated;
		LogUtil.logMessage(TAG, "onGettingVideoRelatedRecommends: children ... ...");
		handler3.post(new RelatedRefreshTask(true));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override public void onRequestError(RequestError error) {
		int requestId = error.requestId;
		// Request id 1011 is handled as an info failure and 1013 as a related-items failure; any
		// other id is ignored.
		switch (requestId) {
		case 1011:{
			if(handler3 == null){
				return;
			}
			handler3.post(onInfoFailed);
			break;
		}
		case 1013: {
			if(handler3 == null){
				return;
			}
			handler3.post(new RelatedRefreshTask(false));
			break;
		}
		default:
			break;
		}
	}
}
