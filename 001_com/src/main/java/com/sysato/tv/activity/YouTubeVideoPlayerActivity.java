/*
 * Plays a video's list of player ids in an embedded player on a key-driven screen, moving through
 * the ids of one episode and then fetching the next or previous episode's ids. getData reads the
 * intent and starts a fetch; the callback hands the result to PlayerHandler on the main thread,
 * and onDataLoaded then starts playback. The player's listener drives the rest: playback begins
 * only after both its ready and restart events, ENDED moves to the next id, and a once-a-second
 * PLAYER_START message polls the position for the control panel. D-pad keys show the panel, step
 * through ids, or move a seek preview in mIndexPosition that is applied on key release. Closing
 * the screen stops the player, clears both handlers and reports seconds watched.
 */
package com.sysato.tv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysato.tv.OsApplication;
import com.sysato.tv.helper.YouTubeIdsLoader;
import com.sysato.tv.helper.stats.report.TrackReporter;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.youtube.GetYouTubeIdsResult;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.LogUtil;
import com.sysato.tvbox.R;
import com.qx.youtube.listener.PlayerListener;
import com.qx.youtube.quality.VideoSize;
import com.qx.youtube.view.YoutubePlayerView;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class YouTubeVideoPlayerActivity extends Activity {

    private static final String TAG = "YouTubeVideoPlayerActiv";

    private static final int PLAYER_START = 0x10;
    private static final int PLAYER_LOAD = 0x11;
    private static final int PLAYER_NEXT = 0x12;

    private ArrayList<String> youtubeIds = new ArrayList<String>();

    private LinearLayout controlLy;
    private RelativeLayout titleLy;
    private ImageView preBtn;
    private ImageView pauseBtn;
    private ImageView nextBtn;
    private TextView videoTitle;
    private TextView durationTv;
    private TextView currentTimeTv;
    private SeekBar videoSeek;
    private TextView sectionTv;

    private int videoId;
    private ArrayList<Integer> mVideoIds = new ArrayList<Integer>();

    private ProgressDialog loadingProgress;//转圈
    private YoutubePlayerView youtubeView;

    private VideoInfo videoInfo;
    private String mYoutubeId;
    private int mVideoSourceId;
    private String mYoutubeQuality;
    /**
     * Built when the class loads, from the application's resources, so the application instance
     * must already exist; in the dialog, the label at each index is paired with the VideoSize name
     * at the same index.
     */
    private static final String[] mYoutubeQualityStr = {
            OsApplication.getInstance().getResources().getString(R.string.youtube_tiny),
            OsApplication.getInstance().getResources().getString(R.string.youtube_medium),
            OsApplication.getInstance().getResources().getString(R.string.youtube_large)
    };

    /**
     * Set once the player view has been initialized; later videos reuse it through loadVideo.
     */
    private boolean mInjected = false;
    /**
     * mPlayerJSLoadFinished and mPlayerReady must both be true before initPlayer starts playback;
     * mPlayStart blocks a second start while one is pending.
     */
    private boolean mPlayerJSLoadFinished = false;
    private boolean mPlayerReady = false;
    private boolean mPlayStart = false;
    private boolean mPaused = false;
    private boolean mShowLoading = false;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private PlayerHandler mPlayerHandler;

    /**
     * Positions and durations here are whole seconds, as read from the player view; they are
     * multiplied by 1000 only when formatted for display.
     */
    private int mCurrentPosition = 0;
    private int mDuration = 0;
    /**
     * mSeeking marks a seek in flight; the next PAUSED state turns it into mPlayOnSeekEnd, and the
     * next time update then restarts position polling.
     */
    private boolean mSeeking = false;
    private boolean mPlayOnSeekEnd = false;
    private long mStartTime = 0;

    /**
     * Index into videoInfo.episodes and mVideoIds; it is -1 when there is no episode list.
     */
    private int mCurrentEpisode = 0;
    private int episodesCount;
    /**
     * Target of the seek preview while an arrow key is held; any value of 0 or more means a
     * preview is running and the polled position is not shown.
     */
    private int mIndexPosition = -1;// 刚进入页面，seek是-1
    /**
     * Index of the playing id within youtubeIds; mVideoSourceId is the number of ids in the
     * current batch.
     */
    private int mIndex = 0;
    /**
     * Signed step for the seek preview, set when the preview starts: positive for forward,
     * negative for backward.
     */
    private int mSeekSpan;

    private boolean mHaveNetLink;

    /**
     * Holds the activity only through a weak reference, so messages still queued, such as the
     * repeating PLAYER_START, do not keep a finished activity alive. Messages whose activity is
     * gone are dropped.
     */
    private static class PlayerHandler extends Handler {

        private WeakReference<YouTubeVideoPlayerActivity> mThisRef;

        private PlayerHandler(YouTubeVideoPlayerActivity activity) {
            mThisRef = new WeakReference<YouTubeVideoPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            YouTubeVideoPlayerActivity activity = mThisRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case PLAYER_START:
                        // PLAYER_START repeats itself every second, reading the position and
                        // refreshing the panel only while it is visible; the loop stops only where
                        // PLAYER_START messages are removed.
                        activity.mCurrentPosition = activity.youtubeView
                                .getCurrentPosition();
                        if (activity.controlLy.getVisibility() == View.VISIBLE) {
                            activity.mHandler.post(activity.updateStateTask);
                        }
                        activity.mPlayerHandler
                                .sendEmptyMessageDelayed(PLAYER_START, 1000);
                        break;

                    case PLAYER_LOAD:
                        // PLAYER_LOAD carries the fetched id batch, which may be null.
                        GetYouTubeIdsResult.YoutubeIdItem ids = (GetYouTubeIdsResult.YoutubeIdItem) msg.obj;
                        activity.onDataLoaded(ids);
                        break;

                    // Sent on ENDED, so a finished video advances exactly as a DPAD_DOWN press
                    // would.
                    case PLAYER_NEXT:
                        activity.nextVideo();
                        activity.showControlPanel();
                        activity.scheduleHideControls();
                        break;

                    default:
                }
            }
        }
    }

    /**
     * 获取所有的集数id
     * 
     * @param episodes
     *            集数数组
     * @return 所有的集数id
     */
    private ArrayList<Integer> getEpisodeIds(VideoInfo.Episode[] episodes) {
        // Null entries are skipped, so positions in the returned list can differ from positions in
        // the episodes array when some entries are null.
        ArrayList<Integer> episodesID = new ArrayList<Integer>();
        if (episodes != null && episodes.length > 0) {
            for (VideoInfo.Episode e : episodes) {
                if (e != null) {
                    episodesID.add(e.id);
                }
            }
        }
        return episodesID;
    }

    private WebCallback getDataCallback = new WebCallback() {

        @Override
        public void onResponse(WebResponse res) {
            // Any other result type, including a failed request with no result, is ignored, and
            // nothing is posted.
            if (res.result != null && res.result instanceof GetYouTubeIdsResult) {

                GetYouTubeIdsResult.YoutubeIdItem item = ((GetYouTubeIdsResult) res.result).data;

                // 通过handler交给主线程处理
                Message message = mPlayerHandler.obtainMessage(PLAYER_LOAD, item);
                mPlayerHandler.sendMessage(message);
            }
        }
    };

    private void initViews() {
        youtubeView = (YoutubePlayerView) findViewById(R.id.player);
        controlLy = (LinearLayout) findViewById(R.id.control_panel);
        titleLy = (RelativeLayout) findViewById(R.id.infos);
        preBtn = (ImageView) findViewById(R.id.pre_btn);
        nextBtn = (ImageView) findViewById(R.id.next_btn);
        sectionTv = (TextView) findViewById(R.id.section);

        ImageView logo = (ImageView) findViewById(R.id.site_icon);
        // The site icon is hidden but keeps its space in the layout.
        logo.setVisibility(View.INVISIBLE);

        pauseBtn = (ImageView) findViewById(R.id.play_btn);
        // The player view is not focusable, so key events stay with this activity's
        // dispatchKeyEvent.
        pauseBtn.setSelected(true);
        pauseBtn.setOnClickListener(pauseListener);

        durationTv = (TextView) findViewById(R.id.duration);
        durationTv.setText(DeviceAppUtils.formatDuration(0L));

        currentTimeTv = (TextView) findViewById(R.id.current_time);
        currentTimeTv.setText(DeviceAppUtils.formatDuration(0L));

        videoSeek = (SeekBar) findViewById(R.id.seek);
        videoSeek.setOnSeekBarChangeListener(seekListener);
        // A max of 0 keeps the bar empty until initPlayer sets the real duration.
        videoSeek.setMax(0);
        videoSeek.setProgress(0);

        videoTitle = (TextView) findViewById(R.id.video_name);

        ImageView returnBtn = (ImageView) findViewById(R.id.return_btn);
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        youtubeView.setFocusable(false);
        // Shown at once; it is dismissed in initPlayer or on a player error, and only when
        // mShowLoading has been set by the first playCurrentVideo call. If no ids arrive, it stays
        // up until the user cancels it.
        loadingProgress = new ProgressDialog(this);
        loadingProgress.setMessage(getResources().getString(
                R.string.youtube_quality_prompt));
        loadingProgress.setCancelable(true);
        loadingProgress.show();
    }

    private View.OnClickListener pauseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The icon shows the action the button will take next: the play icon after pausing,
            // the pause icon after playing.
            if (youtubeView.isPlaying()) {
                youtubeView.pause();
                mHandler.post(showPlayStateTask);
            } else {
                youtubeView.play();
                mHandler.post(showPauseStateTask);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // Progress is in seconds. This also runs when updateStateTask sets the progress, so
            // the time text follows both the polled position and the seek preview.
            String time = DeviceAppUtils.formatDuration(progress * 1000);
            currentTimeTv.setText(time);
        }
    };

    private Runnable hideControlPanel = new Runnable() {

        @Override
        public void run() {
            controlLy.setVisibility(View.GONE);
            titleLy.setVisibility(View.GONE);
        }
    };

    private Runnable showControlPanel = new Runnable() {

        @Override
        public void run() {
            controlLy.setVisibility(View.VISIBLE);
            titleLy.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Prefers the preview target over the polled position, clamps it to 0..mDuration and stores it
     * back into mCurrentPosition. With mDuration 120 and a preview at 130, the bar and text show
     * 120.
     */
    private Runnable updateStateTask = new Runnable() {

        @Override
        public void run() {
            int seekTime;
            if (mIndexPosition >= 0) {
                seekTime = mIndexPosition;
            } else {
                seekTime = mCurrentPosition;
            }

            int themax = mDuration;
            if (seekTime < 0) {
                seekTime = 0;
            }
            if (seekTime > themax) {
                seekTime = themax;
            }
            mCurrentPosition = seekTime;

            currentTimeTv.setText(DeviceAppUtils
                    .formatDuration(seekTime * 1000));
            durationTv.setText(DeviceAppUtils.formatDuration(themax * 1000));
            videoSeek.setMax(themax);
            videoSeek.setProgress(seekTime);
        }
    };

    private Runnable updateSectionTask = new Runnable() {
        
        @Override
        public void run() {
            // With 3 ids and mIndex 0, the video_section string is given 1 and 3.
            if (youtubeIds != null && youtubeIds.size() > 0) {
                sectionTv.setVisibility(View.VISIBLE);
                sectionTv.setText(getString(R.string.video_section, (mIndex + 1), youtubeIds.size()));
            } else {
                sectionTv.setVisibility(View.INVISIBLE);
            }
        }
    };

    private Runnable updateTitleTask = new Runnable() {

        @Override
        public void run() {
            // Indexes episodes by mCurrentEpisode, so that index must lie inside the array. When
            // episode 2 has an empty title, the text is the video title plus play_episode
            // formatted with 3.
            if (videoInfo.episodes != null) {
                if (TextUtils.isEmpty(videoInfo.episodes[mCurrentEpisode].title)) {
                    videoTitle.setText(videoInfo.title
                            + String.format(getString(R.string.play_episode),
                                    mCurrentEpisode + 1));
                } else {
                    videoTitle.setText(videoInfo.title
                            + videoInfo.episodes[mCurrentEpisode].title);
                }
            }
        }
    };

    private Runnable showPauseStateTask = new Runnable() {

        @Override
        public void run() {
            pauseBtn.setImageResource(R.drawable.pause_btn);
        }
    };

    private Runnable showPlayStateTask = new Runnable() {

        @Override
        public void run() {
            pauseBtn.setImageResource(R.drawable.play_btn);
        }
    };

    private Runnable nextSelectedTask = new Runnable() {

        @Override
        public void run() {
            nextBtn.setSelected(true);
        }
    };

    private Runnable preSelectedTask = new Runnable() {

        @Override
        public void run() {
            preBtn.setSelected(true);
        }
    };

    private Runnable cancelSelectedTask = new Runnable() {

        @Override
        public void run() {
            preBtn.setSelected(false);
            nextBtn.setSelected(false);
        }
    };

    /**
     * Moves the preview target by mSeekSpan every 100 ms until it is clamped at 0 or mDuration, or
     * until commitSeek removes it. With mDuration 600 the span is 2, so the target moves about 20
     * per second of holding. Under 600 the span is 1.
     */
    private Runnable stepSeekTask = new Runnable() {

        @Override
        public void run() {
            // Removes any queued copy first, so only one stepping chain runs at a time.
            mHandler.removeCallbacks(stepSeekTask);

            mIndexPosition += mSeekSpan;
            if (mIndexPosition < 0) {
                mIndexPosition = 0;
                mHandler.post(updateStateTask);
            } else if (mIndexPosition > mDuration) {
                mIndexPosition = mDuration;
                mHandler.post(updateStateTask);
            } else {
                mHandler.post(updateStateTask);
                mHandler.postDelayed(stepSeekTask, 100);
            }
        }
    };

    /**
     * Clearing mIndexPosition ends the preview, so the polled position is shown again and a new
     * arrow press can start a new preview.
     */
    private void seekTo(int time) {
        mCurrentPosition = time;
        youtubeView.seekTo(time);
        mHandler.post(updateStateTask);
        mSeeking = true;
        mIndexPosition = -1;
    }

    private void onDataLoaded(GetYouTubeIdsResult.YoutubeIdItem idItem) {
        if (idItem == null) {
            return;
        }

        // When the batch is not valid nothing is played and the ids are not stored.
        mHaveNetLink = idItem.isValid;

        if (mHaveNetLink) {
            // Ids are appended, so nextVideo and preVideo clear the list before each new fetch;
            // mIndex is not reset here and picks the id to start from.
            mVideoSourceId = idItem.youtubeIds.length;
            youtubeIds.addAll(Arrays.asList(idItem.youtubeIds));

            // youtubeIds 是需要播放的视频列表，mIndex 是当前的播放位置
            mYoutubeId = youtubeIds.get(mIndex);

            // 开始播放
            playCurrentVideo();
        }
    }

    private void loadYoutubeVideo(String youtubeId) {
        // The listener is registered only on the first call; it stays in force for every later
        // video loaded into the same view.
        if (!mInjected) {
            mInjected = true;

            // 监听各种各样的事件
            youtubeView.initialize(youtubeId, Preferences.getYoutubeQuality(this),
                    new PlayerListener() {

                        @Override
                        public void onPlayerRestart() {
                            // Restart and ready can arrive in either order; each sets its own flag
                            // and tries initPlayer, which starts playback only once both are set.
                            mPlayerReady = true;
                            initPlayer();
                        }

                        @Override
                        public void onQualityChange(String arg) {
                            LogUtil.logMessage(TAG, "onPlaybackQualityChange: arg:" + arg);
                            // The reported quality is saved, so later loads in this and later
                            // sessions request it.
                            Preferences.setYoutubeQuality(
                                    YouTubeVideoPlayerActivity.this, arg);
                            mYoutubeQuality = arg;
                        }

                        @Override
                        public void onLog(String arglog) {
                        	LogUtil.logMessage(TAG, "logs: log:" + arglog);                        	
                        }

                        @Override
                        public void onPlayerError(String arg) {
                        	LogUtil.logMessage(TAG, "onError: arg:" + arg);
                            if (mShowLoading) {
                                loadingProgress.dismiss();
                            }
                        }

                        @Override
                        public void onReady(String arg) {
                        	LogUtil.logMessage(TAG, "onReady: msg:" + arg);
                            mPlayerJSLoadFinished = true;
                            initPlayer();
                        }

                        @Override
                        public void onApiChange(String arg) {
                        	LogUtil.logMessage(TAG, "onApiChange: arg:" + arg);
                        	
                        }

                        @Override
                        public void onStateChange(String arg) {
                        	LogUtil.logMessage(TAG, "onStateChange: state:" + arg);
                        	
                            // A seek sets mSeeking; the PAUSED state that follows arms
                            // mPlayOnSeekEnd so that onTimeUpdate restarts polling.
                            if (arg.equals("PAUSED") && mSeeking) {
                                mSeeking = false;
                                mPlayOnSeekEnd = true;
                            }

                            // Every ENDED state posts PLAYER_NEXT, which runs nextVideo and then
                            // shows the panel and schedules its hiding.
                            if (arg.equals("ENDED") && mPlayerHandler != null) {
                                mPlayerHandler
                                        .sendEmptyMessage(PLAYER_NEXT);
                            }

                            // A cued video also tries initPlayer, which is how later videos in the
                            // same view reach play once both ready flags are already set.
                            if (arg.equals("CUED")) {
                                initPlayer();
                            }
                        }

                        @Override
                        public void onRateChange(String arg) {
                        	LogUtil.logMessage(TAG, "onPlaybackRateChange:arg:" + arg);
                        	
                        }

                        @Override
                        public void onTimeUpdate(double arg) {
                            // Sends PLAYER_START once after a seek, reviving the polling that
                            // seekForward and seekBackward removed.
                            if (mPlayOnSeekEnd) {
                                mPlayerHandler
                                        .sendEmptyMessage(PLAYER_START);
                                mPlayOnSeekEnd = false;
                            }
                        }
                    });
        }
    }

    private void getData() {
        // Without extras, no fetch starts and the screen shows only the loading dialog.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }

        // 获取当前播放的信息
        videoInfo = (VideoInfo) bundle.getSerializable("video_info");
        // 获取当前播放的位置
        mCurrentEpisode = bundle.getInt("cur_episode_index", 0);

        if (videoInfo != null) {
            videoTitle.setText(videoInfo.title);

            // 获取视频的id
            videoId = videoInfo.id;
            LogUtil.logMessage(TAG, "getData: mVideoId:" + videoId);

            // 获取当前视频的总集数
            episodesCount = videoInfo.episodesCount;
            // One or more episodes use the episode id at cur_episode_index, so that index must be
            // within mVideoIds; any other count fetches with -1 as a single video.
            if (episodesCount > 1 || episodesCount == 1) {
                mVideoIds = getEpisodeIds(videoInfo.episodes);
                // A list with no usable episodes stops here, so nothing is fetched.
                if (mVideoIds == null || mVideoIds.size() <= 0) {
                    return;
                }

                // 下载对应的youtube集数信息，在getDataCallback里面处理
                YouTubeIdsLoader.loadYouTubeIds(getDataCallback, videoId,
                        mVideoIds.get(mCurrentEpisode));
            } else {
                // 单集
                YouTubeIdsLoader.loadYouTubeIds(getDataCallback, videoId, -1);
            }

        }
    }

    private void playCurrentVideo() {
        // The first call initializes the view and enables dismissing the loading dialog; every
        // call then loads mYoutubeId with the saved quality.
        if (!mInjected) {
            loadYoutubeVideo(mYoutubeId);
            mShowLoading = true;
        }
        mYoutubeQuality = Preferences.getYoutubeQuality(this);
        youtubeView.loadVideo(mYoutubeId, mYoutubeQuality);
    }

    private void initPlayer() {
        // Returns unless both ready flags are set and no start is already pending.
        if (!mPlayerReady || mPlayStart || !mPlayerJSLoadFinished) {
            return;
        }

        mPlayStart = true;

        // Playback and the start time wait 500 ms; onPause clears this runnable from mHandler, so
        // a pause in that window cancels the start.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 播放视频
                youtubeView.play();

                mStartTime = System.currentTimeMillis();

                // 关闭对话框
                if (mShowLoading) {
                    loadingProgress.dismiss();
                }
                // Resetting the flag here lets a later CUED state start the next video.
                mPlayStart = false;
            }
        }, 500);

        scheduleHideControls();
        // Each call also starts a one-second polling loop and reads the duration; mDuration stays
        // 0 until this runs, which limits the seek preview to 0.
        mPlayerHandler.sendEmptyMessage(PLAYER_START);
        mHandler.post(updateTitleTask);
        mHandler.post(updateSectionTask);

        // 视频总时长
        mDuration = youtubeView.getDuration();
        String time = DeviceAppUtils.formatDuration(mDuration * 1000);
        durationTv.setText(time);
        videoSeek.setMax(mDuration);
    }

    /**
     * Inside the current batch, ids 0..mVideoSourceId-1 play in turn. After the batch, another
     * episode is fetched only while the new mCurrentEpisode is below episodesCount. For
     * example, with 5 episodes, going from 3 to 4 fetches, but going past 4 pins the episode
     * at 4 without a fetch.
     */
    private void nextVideo() {
        mIndex++;
        // The list-size check keeps an empty list, such as one cleared while a new episode loads,
        // from being indexed.
        if (mIndex <= mVideoSourceId - 1 && youtubeIds.size() != 0) {
            // 还有下一个视频
            mYoutubeId = youtubeIds.get(mIndex);
            mYoutubeQuality = Preferences.getYoutubeQuality(this);

            // 播放下一个视频
            youtubeView.loadVideo(mYoutubeId, mYoutubeQuality);

            // 更改播放信息
            mHandler.post(updateTitleTask);
            
            // 重新开始定时器
            mPlayerHandler.removeMessages(PLAYER_START);
            mPlayerHandler.sendEmptyMessage(PLAYER_START);
        } else {
            // 最后一个视频了，看看有没有下集
            if (mVideoIds != null && mVideoIds.size() > 0) {

                // 还有下集
                mCurrentEpisode++;
                if (mCurrentEpisode < episodesCount) {

                    // 下载下一集视频信息
                    youtubeIds.clear();
                    // Playback of the new episode waits for the fetch, whose callback plays from
                    // index 0.
                    mIndex = 0;
                    YouTubeIdsLoader.loadYouTubeIds(getDataCallback, videoId,
                            mVideoIds.get(mCurrentEpisode));

                } else {
                    // Past the last episode, mIndex and mCurrentEpisode are pinned at the last id
                    // and episode, so a further press repeats this branch without reloading
                    // anything.
                    mIndex = mVideoSourceId - 1;
                    mCurrentEpisode = episodesCount - 1;
                }
            } else {
                // 没有集数列表
                mIndex = mVideoSourceId - 1;
                mCurrentEpisode = -1;
            }

        }
    }

    /**
     * Mirrors nextVideo. For example, at mIndex 0 of episode 2, mIndex becomes -1 and episode 1 is
     * fetched, then played from its first id, not its last.
     */
    private void preVideo() {
        mIndex--;
        if (mIndex >= 0 && youtubeIds.size() != 0) {
            mYoutubeId = youtubeIds.get(mIndex);
            mYoutubeQuality = Preferences.getYoutubeQuality(this);

            youtubeView.loadVideo(mYoutubeId, mYoutubeQuality);

            mHandler.post(updateTitleTask);
            mPlayerHandler.removeMessages(PLAYER_START);
            mPlayerHandler.sendEmptyMessage(PLAYER_START);
        } else {
            // 看看有没有上集
            if (mVideoIds != null && mVideoIds.size() > 0) {
                mCurrentEpisode--;
                if (mCurrentEpisode >= 0) {
                    // 下载上一集视频信息
                    youtubeIds.clear();
                    mIndex = 0;
                    YouTubeIdsLoader.loadYouTubeIds(getDataCallback, videoId,
                            mVideoIds.get(mCurrentEpisode));
                    // Returns so the shared reset below is skipped; mIndex is already 0 for the
                    // fetched batch.
                    return;
                } else {
                    // Before the first episode, the episode is pinned at 0 and mIndex at 0, and
                    // nothing reloads.
                    mCurrentEpisode = 0;
                }
            } else {
                mCurrentEpisode = -1;
            }

            mIndex = 0;

        }
    }

    private void showControlPanel() {
        // Cancels any pending hide so the panel stays up for a fresh 5 seconds from the following
        // scheduleHideControls call.
        mHandler.removeCallbacks(hideControlPanel);
        mHandler.post(showControlPanel);
    }

    private void scheduleHideControls() {
        mHandler.postDelayed(hideControlPanel, 5000);
    }

    private void seekForward() {
        // Key repeats while the preview runs are ignored, so holding the key does not restart it.
        if (mIndexPosition >= 0) {
            return;
        }

        // Polling is stopped so that it cannot overwrite the preview target while the key is held.
        mHandler.removeCallbacks(updateStateTask);
        mPlayerHandler.removeMessages(PLAYER_START);
        // Integer division gives one 300th of the duration. For example, 900 gives 3, and anything
        // under 600 gives 1.
        mSeekSpan = Math.max(1, mDuration / 300);
        mIndexPosition = mCurrentPosition + mSeekSpan;
        mHandler.removeCallbacks(stepSeekTask);
        // The first step comes after 500 ms, then stepSeekTask repeats every 100 ms.
        mHandler.postDelayed(stepSeekTask, 500);
    }

    private void seekBackward() {
        if (mIndexPosition >= 0) {
            return;
        }

        mHandler.removeCallbacks(updateStateTask);
        mPlayerHandler.removeMessages(PLAYER_START);
        // Integer division truncates toward zero: 900 gives -3, and anything under 600 gives -1
        // through the min. The start is clamped at 0.
        mSeekSpan = Math.min(-1, (-mDuration) / 300);
        mIndexPosition = Math.max(0, mCurrentPosition + mSeekSpan);
        mHandler.removeCallbacks(stepSeekTask);
        mHandler.postDelayed(stepSeekTask, 500);
    }

    private void commitSeek() {
        // Stops stepping, clears the arrow highlight, then seeks to the preview target and ends
        // the preview.
        mHandler.removeCallbacks(stepSeekTask);
        mHandler.post(cancelSelectedTask);
        seekTo(mIndexPosition);
    }

    private void showQualityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.youtube_quality_prompt);

        int size = VideoSize.values().length;
        // Preselects the entry whose VideoSize name equals the current quality, or entry 0 when
        // none matches.
        int current = 0;

        final String[] names = new String[size];
        for (int i = 0; i < size; i++) {
            names[i] = VideoSize.values()[i].name();
            if (names[i].equals(mYoutubeQuality)) {
                current = i;
            }
        }

        builder.setSingleChoiceItems(mYoutubeQualityStr, current,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reloads the current id at the chosen quality; the saved quality changes
                        // only if the player later reports onQualityChange.
                        dialog.dismiss();
                        if (!TextUtils.isEmpty(mYoutubeId)) {
                            youtubeView.loadVideo(mYoutubeId,
                                    names[which]);
                        }
                    }
                });

        // The dialog opens only after an id has been loaded.
        if (!TextUtils.isEmpty(mYoutubeId)) {
            builder.create().show();
        }

    }

    private void reportPlayback() {
        // Counts seconds since the latest start in initPlayer, so time before a later start is not
        // counted. If play began at 95000 ms before this call, 95 is reported; it is 0 if nothing
        // started.
        long duration = 0;
        if (mStartTime > 0) {
            duration = (System.currentTimeMillis() - mStartTime) / 1000;
        }

        TrackReporter.uploadTrackData(TrackReporter.buildWatchTimeJson(this,
                "youtube", mYoutubeId, duration).toJSONString());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Back finishes the activity directly and is consumed.
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    pauseBtn.performClick();
                    showControlPanel();
                    scheduleHideControls();
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    showControlPanel();
                    seekForward();
                    // A held arrow starts the seek preview and highlights its button; the seek
                    // itself happens on key release.
                    mHandler.post(nextSelectedTask);
                    scheduleHideControls();
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    showControlPanel();
                    seekBackward();
                    mHandler.post(preSelectedTask);
                    scheduleHideControls();
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down and up move by one id, crossing into the next or previous episode at
                    // the edge of a batch.
                    nextVideo();
                    showControlPanel();
                    scheduleHideControls();
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                    preVideo();
                    showControlPanel();
                    scheduleHideControls();
                    return true;

                case KeyEvent.KEYCODE_MENU:
                    showQualityDialog();
                    return true;
                default:
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                // Rewind and fast-forward releases are consumed without effect unless a preview is
                // running; in that case they fall through and commit it, like an arrow release.
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (mIndexPosition < 0) {
                        return true;
                    }
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Arrow releases always commit the seek preview.
                    commitSeek();
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_video_player_layout);

        // Created before getData, because the fetch callback and the player listener post to this
        // handler.
        mPlayerHandler = new PlayerHandler(this);

        initViews();
        // Needs the views from initViews, since it sets the title text.
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        youtubeView.stop();
        youtubeView.destroy();

        // Cleared so that no queued task or delayed message touches views after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mPlayerHandler.removeCallbacksAndMessages(null);

        // 上报观看时长
        reportPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        youtubeView.pause();
        
        // Drops pending panel, seek and start tasks on mHandler; the PLAYER_START loop on
        // mPlayerHandler keeps running.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes only after a pause, not on the first resume after creation.
        if (mPaused) {
            mPaused = false;
            youtubeView.play();
        }

        // Removes any tasks queued between pause and resume, so no stale panel or seek task runs
        // on return.
        mHandler.removeCallbacksAndMessages(null);
    }
}
