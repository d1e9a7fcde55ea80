/*
 * Plays a video's YouTube clips full screen on a D-pad device, stepping through clip ids and
 * episodes with the arrow keys. On creation, readIntentData reads the VideoInfo extra and requests
 * one episode's ids from YouTubeIdsLoader. idResultCallback posts each result through
 * PlayerHandler, so onYoutubeIdsResult runs on the main thread, stores the ids and cues the one at
 * idIndex. The player is initialized on the first cue, released in onPause and initialized again
 * in onResume. Up and down move idIndex and, past either end, episodeIndex; center or enter
 * toggles playback.
 */
package com.sysato.tv.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.sysato.tv.helper.YouTubeIdsLoader;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.youtube.GetYouTubeIdsResult;
import com.sysato.tv.util.LogUtil;
import com.sysato.tvbox.R;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class YoutubeOriginalApiVideoPlayerActivity extends YouTubeBaseActivity {

    private YouTubePlayerView playerView;
    private YouTubePlayer player;

    /**
     * Created in onCreate before readIntentData, because the id request made there reports back
     * through this handler.
     */
    private PlayerHandler handler;

    private int videoId;

    private int episodeIndex;
    private int episodeCount;

    /**
     * Position of the current clip inside youtubeIds; the navigation methods reset it to 0 before
     * requesting another episode's ids.
     */
    private int idIndex = 0;
    /**
     * Length of the most recent id result, used by playNextVideo as the upper bound for idIndex.
     */
    private int idCount;

    /**
     * Makes initPlayer run only once until onPause clears it after releasing the player.
     */
    private boolean playerInitialized = false;
    private boolean playerError = false;

    private String currentVideoId;
    private VideoInfo videoInfo;
    private boolean hasYoutubeIds;

    private ArrayList<String> youtubeIds = new ArrayList<>();
    private ArrayList<Integer> episodeIds = new ArrayList<>();

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates it, here
     * the main thread in onCreate. Holding the activity only weakly lets a finished activity be
     * collected while messages are still queued; such messages are then dropped.
     */
    private static class PlayerHandler extends Handler {
        private WeakReference<YoutubeOriginalApiVideoPlayerActivity> activityRef;

        private PlayerHandler(YoutubeOriginalApiVideoPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            YoutubeOriginalApiVideoPlayerActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // YouTube ids for the requested episode have arrived
                    case 17:
                        activity.onYoutubeIdsResult((GetYouTubeIdsResult.YoutubeIdItem) msg.obj);
                        break;
                    // move on to the next video
                    case 18:
                        activity.playNextVideo();
                        activity.afterKeyEvent();
                        activity.afterKeyEventExtra();
                        break;
                }
            }
        }
    }

    /**
     * Results of any other type, or with a null result, are ignored, so a failed request leaves
     * the screen without a video.
     */
    private WebCallback idResultCallback = new WebCallback() {
        @Override
        public void onResponse(WebResponse webResponse) {
            if (webResponse.result != null && (webResponse.result instanceof GetYouTubeIdsResult)) {
                GetYouTubeIdsResult.YoutubeIdItem result = ((GetYouTubeIdsResult) webResponse.result).data;
                Message msg = handler.obtainMessage(17, result);
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Null episodes are skipped, so positions in the returned list shift past them; a null or
     * empty array yields an empty list.
     */
    private ArrayList<Integer> collectEpisodeIds(VideoInfo.Episode[] episodes) {
        ArrayList<Integer> result = new ArrayList<>();
        if (episodes != null && episodes.length > 0) {
            for (VideoInfo.Episode e : episodes) {
                if (e != null) {
                    Integer id = e.id;
                    result.add(id);
                }
            }
        }
        return result;
    }

    /**
     * An invalid result returns before idCount or youtubeIds change. A valid one appends its ids,
     * which relies on the navigation methods having cleared the list first, and then cues the id
     * at idIndex.
     */
    private void onYoutubeIdsResult(GetYouTubeIdsResult.YoutubeIdItem result) {
        if (result == null) {
            return;
        }
        hasYoutubeIds = result.isValid;
        if (!hasYoutubeIds) {
            return;
        }
        idCount = result.youtubeIds.length;
        youtubeIds.addAll(Arrays.asList(result.youtubeIds));
        currentVideoId = youtubeIds.get(idIndex);
        playCurrentVideo();
    }

    private YouTubePlayer.PlayerStateChangeListener playerStateListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onLoading() {
            LogUtil.logMessage("YoutubeOriginalApiVideo", "onLoading: ");
        }

        @Override
        public void onLoaded(String videoId) {
            LogUtil.logMessage("YoutubeOriginalApiVideo", "onLoaded: ");
            // cueVideo loads a clip without starting it, so here the player is not playing and the
            // toggle starts playback and hides the controls.
            togglePlayPause();
        }

        @Override
        public void onAdStarted() {
            LogUtil.logMessage("YoutubeOriginalApiVideo", "onAdStarted: ");
        }

        @Override
        public void onVideoStarted() {
            LogUtil.logMessage("YoutubeOriginalApiVideo", "onVideoStarted: ");
        }

        @Override
        public void onVideoEnded() {
            LogUtil.logMessage("YoutubeOriginalApiVideo", "onVideoEnded: ");
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            playerError = true;
            LogUtil.logMessage("YoutubeOriginalApiVideo", "onError: errorReason:" + errorReason.name());
        }
    };
    private YouTubePlayer.PlaybackEventListener playbackListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onPlaying() {
            LogUtil.logMessage("YoutubeOriginalApiVideo", "onPlaying: ");
        }

        @Override
        public void onPaused() {
            LogUtil.logMessage("YoutubeOriginalApiVideo", "onPaused: ");
        }

        @Override
        public void onStopped() {
            LogUtil.logMessage("YoutubeOriginalApiVideo", "onStopped: ");
        }

        @Override
        public void onBuffering(boolean isBuffering) {
            LogUtil.logMessage("YoutubeOriginalApiVideo", "onBuffering: ");
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
            LogUtil.logMessage("YoutubeOriginalApiVideo", "onSeekTo: ");
        }
    };

    /**
     * The listener captures videoId from this call; calls made while playerInitialized is true are
     * ignored, so the later id arrives through cueVideo on the existing player instead.
     */
    private void initPlayer(final String videoId) {
        if (!playerInitialized) {
            playerInitialized = true;
            playerView.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                    LogUtil.logMessage("YoutubeOriginalApiVideo", "onInitializationSuccess: wasRestored=" + wasRestored);
                    LogUtil.logMessage("YoutubeOriginalApiVideo", "onInitializationSuccess: " + videoId);
                    if (youTubePlayer == null) {
                        return;
                    }
                    player = youTubePlayer;
                    player.setShowFullscreenButton(false);
                    // A restored player keeps its previous video instead
                    // of cueing this one.
                    if (!wasRestored) {
                        player.cueVideo(videoId);
                    }
                    // The listeners are attached only on success, so onLoaded, and with it
                    // auto-start, never fires for a failed initialization.
                    player.setPlaybackEventListener(playbackListener);
                    player.setPlayerStateChangeListener(playerStateListener);
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                    LogUtil.logMessage("YoutubeOriginalApiVideo", "onInitializationFailure: youTubeInitializationResult=" + youTubeInitializationResult.toString());
                }
            });
        }
    }

    /**
     * Example: with episodesCount 3 and cur_episode_index 1, the ids of episodeIds.get(1) are
     * requested; with 0 episodes the request uses -1 for the whole video.
     */
    private void readIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        videoInfo = (VideoInfo) bundle.getSerializable("video_info");
        episodeIndex = bundle.getInt("cur_episode_index", 0);
        if (videoInfo != null) {
            videoId = videoInfo.id;
            LogUtil.logMessage("YoutubeOriginalApiVideo", "getData: mVideoId:" + videoId);
            episodeCount = videoInfo.episodesCount;
            // Equivalent to episodeCount >= 1.
            if (episodeCount > 1 || episodeCount == 1) {
                episodeIds = collectEpisodeIds(videoInfo.episodes);
                if (episodeIds != null && episodeIds.size() > 0) {
                    // The request is skipped when every episode entry was null, leaving nothing to
                    // play.
                    YouTubeIdsLoader.loadYouTubeIds(idResultCallback, videoId, episodeIds.get(episodeIndex));
                }
            } else {
                // no episodes: request the ids of the whole video
                YouTubeIdsLoader.loadYouTubeIds(idResultCallback, videoId, -1);
            }
        }
    }

    /**
     * Before the player exists, initialization cues the clip in its success callback, so both
     * branches end with currentVideoId cued.
     */
    private void playCurrentVideo() {
        if (player != null) {
            player.cueVideo(currentVideoId);
        } else {
            initPlayer(currentVideoId);
        }
    }

    /**
     * Example: idIndex 2 steps to 1 and cues youtubeIds[1]. From idIndex 0 in episode 2, it moves
     * to episode 1, clears the ids and requests that episode's ids. The result then starts at its
     * first id, not its last. In episode 0 it stays put and only hides the controls.
     */
    private void playPreviousVideo() {
        idIndex--;
        if (idIndex < 0 || youtubeIds.size() == 0) {
            if (episodeIds != null && episodeIds.size() > 0) {
                episodeIndex--;
                if (episodeIndex < 0) {
                    episodeIndex = 0;
                    idIndex = 0;
                    if (player != null) {
                        player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                    }
                } else {
                    youtubeIds.clear();
                    idIndex = 0;
                    YouTubeIdsLoader.loadYouTubeIds(idResultCallback, videoId, episodeIds.get(episodeIndex));
                }
            } else {
                idIndex = 0;
                episodeIndex = -1;
                if (player != null) {
                    player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                }
            }
        } else {
            // player is used without a check; dispatchKeyEvent calls this only when player is
            // non-null.
            currentVideoId = youtubeIds.get(idIndex);
            player.cueVideo(currentVideoId);
        }
    }

    /**
     * Stepping past the last id moves to the next episode. Example: with episodeCount 5, stepping
     * episodeIndex from 3 to 4 requests episode 4. Stepping from 4 leaves it at 4, with idIndex at
     * idCount - 1, and sends no request.
     */
    private void playNextVideo() {
        idIndex++;
        // While a new episode's ids are pending, youtubeIds is empty, so each further press moves
        // on one more episode before anything plays.
        if (idIndex > idCount - 1 || youtubeIds.size() == 0) {
            if (episodeIds != null && episodeIds.size() > 0) {
                episodeIndex++;
                if (episodeIndex < episodeCount) {
                    youtubeIds.clear();
                    idIndex = 0;
                    YouTubeIdsLoader.loadYouTubeIds(idResultCallback, videoId, episodeIds.get(episodeIndex));
                } else {
                    episodeIndex = episodeCount - 1;
                    idIndex = idCount - 1;
                    if (player != null) {
                        player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                    }
                }
            } else {
                // With no episodes, idIndex is held at the last id, so further presses keep
                // landing here and only hide the controls.
                idIndex = idCount - 1;
                episodeIndex = -1;
                if (player != null) {
                    player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                }
            }
        } else {
            currentVideoId = youtubeIds.get(idIndex);
            player.cueVideo(currentVideoId);
        }
    }

    private void afterKeyEvent() {

    }

    private void afterKeyEventExtra() {

    }

    /**
     * dispatchKeyEvent switches to the default style before calling this. Pausing therefore leaves
     * the controls visible, while resuming hides them again.
     */
    private void togglePlayPause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtil.logMessage("YoutubeOriginalApiVideo", "dispatchKeyEvent: " + event.getAction());
        // Only key-down events are handled; key-up and every other key fall through to the default
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Menu, left and right are consumed with no action, so they never reach the player
                // view.
                case KeyEvent.KEYCODE_MENU:
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Until the player exists, navigation keys are swallowed, so presses made
                    // while loading do nothing.
                    if (player == null) {
                        return true;
                    }
                    player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                    playPreviousVideo();
                    afterKeyEvent();
                    afterKeyEventExtra();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (player == null) {
                        return true;
                    }
                    player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                    playNextVideo();
                    afterKeyEvent();
                    afterKeyEventExtra();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (player == null) {
                        return true;
                    }
                    player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                    togglePlayPause();
                    afterKeyEvent();
                    afterKeyEventExtra();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // Back finishes on key-down, so its key-up goes to the default dispatch.
                    finish();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil.logMessage("YoutubeOriginalApiVideo", "onTouchEvent: " + event.getAction());
        return super.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new PlayerHandler(this);
        setContentView(R.layout.activity_youtube_originalapi_play_layout);
        playerView = (YouTubePlayerView) findViewById(R.id.player_view);
        playerView.setFocusable(false);
        readIntentData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The player is released whenever the activity leaves the foreground. Clearing the flag lets
     * onResume build a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.release();
            player = null;
        }
        playerInitialized = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // currentVideoId is null until an id result has arrived, so resuming before that waits for
        // onYoutubeIdsResult to start the player.
        if (!playerInitialized && currentVideoId != null) {
            initPlayer(currentVideoId);
        }
    }
}
