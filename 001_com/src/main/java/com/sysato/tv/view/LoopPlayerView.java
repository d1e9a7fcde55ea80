/*
 * Drives a VideoPlayerController through three asynchronous steps for each program. The video info
 * and its site arrive as events on a private EventBus, and the play URLs come from a
 * script-resolver callback. At each step, a reply that no longer matches playingIndex and
 * playingVideo is dropped. Player calls are posted to a HandlerThread, and view changes go through
 * the main looper, so controller callbacks hop back to the main thread before they touch the views
 * or the loop. releasePlayer has to come last: it unregisters from the bus and quits the player
 * thread, after which posted player calls no longer run.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sysato.tv.models.api.ApiLoopModel;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.util.VideoInfoCache;
import com.sysato.tv.util.VideoSiteCache;
import com.sysato.tvbox.R;
import com.bravovio.player.PlayerPreferences;
import com.bravovio.player.VideoPlayerController;
import com.bravovio.player.view.VideoSurfaceView;
import com.bravovio.script.ResultCallback;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Children's loop player: plays the programs of the loop one after another (each a catalogue
 * video from its episode), with a program list to pick from. Every player call runs on the view's
 * own looper thread, as VideoPlayerController needs.
 */
public class LoopPlayerView extends FrameLayout implements VideoPlayerController.ControllerCallback {

    /**
     * Mirrors the visibility set through setProgramListVisible, so callers can read it without
     * querying the view.
     */
    public boolean programListShown;

    private final VideoPlayerController player;
    /**
     * Started in the constructor before getLooper is called, because getLooper returns null for a
     * thread that has not started.
     */
    private final HandlerThread playerThread = new HandlerThread("loop-player");
    private final Handler playerHandler;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A private bus: only lookups handed this bus deliver events to the subscribers below.
     */
    private final EventBus eventBus = new EventBus();
    private final TextView statusView;
    private final TextView titleView;
    private final ListView programList;
    private final ArrayAdapter<String> programAdapter;
    private ApiLoopModel.LoopData[] loops;
    /**
     * Not reset by setLoopData, so reloading the list resumes the same program whenever it is
     * still in range.
     */
    private int playingIndex;
    private VideoInfo playingVideo;
    /**
     * The last resolved URLs. getSegmentName and the next-part logic in onCompletion read them.
     */
    private ScriptResult playingResult;
    /**
     * The part of playingResult now playing: it starts at 0 and onCompletion advances it.
     */
    private int playingPart;
    /**
     * Non-null only while the list-load error is shown; onCenterKey uses it to choose between
     * retrying and showing the title.
     */
    private View.OnClickListener retryListener;

    private final Runnable hideTitleRunnable = new Runnable() {
        @Override
        public void run() {
            titleView.setVisibility(GONE);
        }
    };

    public LoopPlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        VideoSurfaceView surfaceView = new VideoSurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        player = new VideoPlayerController(context, surfaceView);
        player.setCallback(this);
        playerThread.start();
        playerHandler = new Handler(playerThread.getLooper());

        statusView = new TextView(context);
        statusView.setTextColor(Color.WHITE);
        statusView.setGravity(Gravity.CENTER);
        addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(0xcc000000);
        titleView.setPadding(24, 12, 24, 12);
        titleView.setVisibility(GONE);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        // The activated row layout, together with single-choice mode, highlights the checked row.
        programAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_activated_1);
        programList = new ListView(context);
        programList.setAdapter(programAdapter);
        programList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        programList.setBackgroundColor(0xcc000000);
        programList.setVisibility(GONE);
        // One third of the screen width, against the right edge, over the video.
        addView(programList, new LayoutParams(getResources().getDisplayMetrics().widthPixels / 3,
                LayoutParams.MATCH_PARENT, Gravity.RIGHT));

        eventBus.register(this);
    }

    public void showLoading() {
        showStatus(getResources().getString(R.string.loading_video_data));
    }

    /**
     * The list could not be loaded: the error is shown and a click on it (or the OK key) calls
     * listener.
     */
    public void setRetryGetListListener(View.OnClickListener listener) {
        retryListener = listener;
        showStatus(getResources().getString(R.string.news_list_error));
        statusView.setOnClickListener(listener);
    }

    /**
     * Lists the programs and, when play is 1, plays the current one (the first, or the one playing
     * before the screen was left).
     */
    public void setLoopData(ApiLoopModel.LoopData[] data, int play) {
        loops = data;
        // New data ends the error state, so the OK key stops triggering a retry.
        retryListener = null;
        statusView.setOnClickListener(null);
        programAdapter.clear();
        for (ApiLoopModel.LoopData loop : data) {
            programAdapter.add(loop.title);
        }
        // Keeps the index in range when the new list is shorter: with playingIndex 7 and 5 items,
        // play restarts at 0.
        if (playingIndex >= data.length) {
            playingIndex = 0;
        }
        // Any other value of play only fills the list.
        if (play == 1 && data.length > 0) {
            playProgram(playingIndex);
        }
    }

    public void previousChannel() {
        if (loops != null && loops.length > 0) {
            // Wraps backwards: from program 0 of 4, (0 + 4 - 1) % 4 = 3.
            playProgram((playingIndex + loops.length - 1) % loops.length);
        }
    }

    public void nextChannel() {
        if (loops != null && loops.length > 0) {
            playProgram((playingIndex + 1) % loops.length);
        }
    }

    public void setProgramListVisible(boolean visible) {
        programListShown = visible;
        programList.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            // The checked row marks the program playing, and setSelection scrolls it into view.
            programList.setItemChecked(playingIndex, true);
            programList.setSelection(playingIndex);
        }
    }

    /** Moves the highlighted program by delta, staying inside the list. */
    public void setListPosition(int delta) {
        // Movement stops at both ends instead of wrapping: checked row 0 with delta -1 gives -1,
        // which is ignored.
        int position = programList.getCheckedItemPosition() + delta;
        if (position >= 0 && position < programAdapter.getCount()) {
            programList.setItemChecked(position, true);
            programList.setSelection(position);
        }
    }

    public void playSelectedProgram() {
        int position = programList.getCheckedItemPosition();
        // Hiding the list does not clear the checked row, so the position read before it is still
        // valid.
        setProgramListVisible(false);
        if (position >= 0) {
            playProgram(position);
        }
    }

    /** Retries a failed list; otherwise shows the title of the program playing. */
    public void onCenterKey() {
        if (retryListener != null) {
            // performClick runs the retry listener that setRetryGetListListener attached to the
            // status text.
            statusView.performClick();
        } else if (loops != null && loops.length > 0) {
            titleView.setText(loops[playingIndex].title);
            titleView.setVisibility(VISIBLE);
            uiHandler.removeCallbacks(hideTitleRunnable);
            // Each press restarts the 3000 ms timer, so the title stays up for 3 seconds after the
            // last press.
            uiHandler.postDelayed(hideTitleRunnable, 3000);
        }
    }

    public void volumeUp() {
        adjustVolume(AudioManager.ADJUST_RAISE);
    }

    public void volumeDown() {
        adjustVolume(AudioManager.ADJUST_LOWER);
    }

    private void adjustVolume(int direction) {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Adjusts the media stream, and FLAG_SHOW_UI shows the system volume indicator.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
    }

    public void pause() {
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                player.pause();
            }
        });
    }

    public void stopPlayback() {
        // Cleared at once on the calling thread, so replies that arrive late are rejected even
        // before the posted stop runs.
        playingVideo = null;
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                player.stop();
            }
        });
    }

    public void releasePlayer() {
        eventBus.unregister(this);
        // Drops a pending title hide along with any other main-thread posts made through
        // uiHandler.
        uiHandler.removeCallbacksAndMessages(null);
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Releasing and quitting happen in one Runnable, so the release finishes on the
                // player thread before its looper ends.
                player.releasePlayer(true);
                playerThread.quit();
            }
        });
    }

    /**
     * Fetches the program's video, then its site, then the site script's URLs, and plays them.
     * A reply for a program no longer current is dropped at each step.
     */
    private void playProgram(int index) {
        playingIndex = index;
        // Cleared before the lookup, so onVideoInfo accepts the info for the new program.
        playingVideo = null;
        showLoading();
        stopPlayback();
        // When the cache returns a value it is handled at once; when it returns null, onVideoInfo
        // is reached only through the bus subscription.
        VideoInfo info = VideoInfoCache.getVideoOrFetch(eventBus, loops[index].videoId);
        if (info != null) {
            onVideoInfo(info);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoInfo(VideoInfo info) {
        // A non-null playingVideo means this program's info was already taken, so a duplicate
        // delivery is ignored. So is info for another video.
        if (loops == null || playingVideo != null || info.id != loops[playingIndex].videoId) {
            return;
        }
        playingVideo = info;
        // The episode comes from the current program. A non-null site is handled at once, as with
        // the video info.
        VideoSite site = VideoSiteCache.getSiteAsync(eventBus, info, loops[playingIndex].episodeId, false);
        if (site != null) {
            onVideoSite(site);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoSite(VideoSite site) {
        // The cache holds the current program's site once it has arrived; a late reply for an
        // earlier program is another object.
        if (playingVideo == null || site != VideoSiteCache.getCachedSite(playingVideo.id, loops[playingIndex].episodeId)) {
            return;
        }
        // The extras carry the video id and the program index to the callback, so its reply can be
        // matched against the state at that moment.
        Bundle extras = new Bundle();
        extras.putInt("video_id", playingVideo.id);
        extras.putInt("program_index", playingIndex);
        // Only the first site's script is resolved.
        ScriptUtils.resolveAsync(site.sites[0].script, PlayerPreferences.getInstance().getDefinition() == 1,
                scriptCallback, extras);
    }

    private final ResultCallback scriptCallback = new ResultCallback() {
        @Override
        public boolean onResult(final ScriptResult result, final Bundle extras) {
            // The callback is moved onto the main looper before it reads playingIndex or touches
            // any view.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If program 2 was requested and the user moved to program 3 before the reply
                    // came, the stored index 2 no longer matches and the reply is dropped.
                    if (playingVideo == null || extras.getInt("program_index") != playingIndex
                            || extras.getInt("video_id") != playingVideo.id) {
                        return;
                    }
                    if (result == null || result.urls == null || result.urls.length == 0) {
                        showStatus(getResources().getString(R.string.video_url_error));
                        return;
                    }
                    // Stored on the main thread before the player thread starts, so getSegmentName
                    // sees the URLs of the program about to play.
                    playingResult = result;
                    playerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The part is reset on the player thread, just before the first part
                            // is handed to the player.
                            playingPart = 0;
                            player.setDataSource(0, result.urls, result.durations, playingPart, null, null, 0);
                            player.start();
                        }
                    });
                }
            });
            return true;
        }
    };

    /** The video or its site could not be loaded. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        // This reacts to any RequestError on this bus, without checking which program it belongs
        // to.
        showStatus(getResources().getString(R.string.video_url_error));
    }

    private void showStatus(String text) {
        statusView.setText(text);
        statusView.setVisibility(VISIBLE);
    }

    @Override
    public void onPrepared() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                statusView.setVisibility(GONE);
                // Reuses onCenterKey to show the new program's title for 3 seconds once it is
                // ready.
                onCenterKey();
            }
        });
    }

    @Override
    public boolean onInfo(int what, int extra) {
        return false;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public String getSegmentName(int segmentIndex) {
        // Segment names come from the last stored result, that is, the program now playing.
        return ScriptUtils.getSegmentUrl(playingResult, segmentIndex);
    }

    @Override
    public boolean onError(int what, int extra) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                showStatus(getResources().getString(R.string.video_url_error));
            }
        });
        return true;
    }

    @Override
    public void onBufferingUpdate(int percent) {
    }

    /**
     * The program's next part plays; after its last part the loop goes on with the next program,
     * after the last one with the first.
     */
    @Override
    public void onCompletion() {
        // playingPart is pre-incremented, so after part 0 ends, part 1 is loaded.
        if (player.hasNext()) {
            player.setDataSource(0, playingResult.urls, playingResult.durations, ++playingPart, null, null, 0);
            player.start();
            return;
        }
        // After the last part, nextChannel is posted to the main thread because it reads the loop
        // and changes views. From the last program it wraps to the first.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                nextChannel();
            }
        });
    }

    @Override
    public void onSeekComplete() {
    }
}
