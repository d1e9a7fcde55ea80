/*
 * Runs a full-screen live TV player. It requests the channel list, picks a starting channel,
 * requests that channel's program list, and turns the program into a playlist for the player.
 * Results arrive as broadcasts and EventBus events on the main thread. A program of type "1" plays
 * its url list directly, while a program of type "2" goes from video info to site list to script
 * resolution before its segment urls reach the player. Playback commands go to a Handler on a
 * private looper thread, which alone calls PlayerController play, playFrom and stop. Failures step
 * to the next site or url and then to an error dialog, and a timer message switches to the next
 * scheduled program item at its start time.
 */
package com.sysato.tv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.sysato.service.types.LiveListType;
import com.sysato.service.types.LiveProgramType;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.network.LiveApi;
import com.sysato.tv.util.TimeFormatter;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.VideoInfoCache;
import com.sysato.tv.util.VideoSiteCache;
import com.sysato.tv.view.LiveListView;
import com.sysato.tv.view.LivePlayView;
import com.sysato.tvbox.R;
import com.bravovio.player.PlayerController;
import com.bravovio.player.PlayerPreferences;
import com.bravovio.script.ScriptCallback;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 直播播放.
 */
public class LivePlayActivity extends Activity implements PlayerController.PlayerListener {

    /**
     * Minimum gap in milliseconds between two accepted key-down events; isKeyThrottled consumes
     * any press that comes sooner.
     */
    private static final int THROTTLE_KEY_INTERVAL = 100;
    /**
     * Delay in milliseconds before the program list request is sent. Each channel change within
     * this window replaces the pending request.
     */
    private static final int PROGRESS_CHANGE_MIN_INTERVAL = 600;
    /**
     * Ids passed to showDialog and matched in onCreateDialog. DIALOG_HINT_ID is built by the
     * overload that takes a Bundle.
     */
    private static final int DIALOG_LIVE_CHANNELS_LOAD_ERROR = 0;
    private static final int DIALOG_EXIT_ID = 1;
    private static final int DIALOG_NETWORK_ERROR = 2;
    private static final int DIALOG_HINT_ID = 3;
    private static final int DIALOG_PLAY_ERROR = 4;
    /**
     * Message codes for eventHandler, which runs on the main thread. They are kept apart from the
     * PLAYBACK_MSG codes, which go to playbackHandler.
     */
    private static final int MSG_WHAT_REQUEST_PROGRAM_LIST = 1000;
    private static final int MSG_WHAT_START_PLAY = 1001;
    private static final int MSG_WHAT_PROGRAM_TIMER = 1003;
    /**
     * Milliseconds before the info bar and the channel bar hide again, after showControlsTimed and
     * hideControls.
     */
    private static final int EVENT_LIVE_CONTROLS_SHOW_TIME = 5000;
    private static final int EVENT_LIVE_CONTROLS_HIDE_TIME = 6050;
    /**
     * Commands for PlaybackHandler. PLAY starts the current playlist, PROGRESS_CHANGE restarts at
     * segmentIndex and playOffset, STOP stops the player, and EXIT quits the looper thread.
     */
    private static final int PLAYBACK_MSG_PLAY = 0;
    private static final int PLAYBACK_MSG_PROGRESS_CHANGE = 1;
    private static final int PLAYBACK_MSG_STOP = 2;
    private static final int PLAYBACK_MSG_EXIT = 3;
    /**
     * Created on LooperThread, so it stays null until that thread has run. Every sender checks it
     * for null, and EXIT sets it back to null.
     */
    private PlaybackHandler playbackHandler;
    private EventBus eventBus;
    private PlayerController player;
    /**
     * Current playlist handed to the player: the segment urls, the per-segment durations (null for
     * a single stream), the start segment and the start offset inside that segment.
     */
    private String[] urls;
    /**
     * Alternative urls of a type "1" program. urlIndex points at the one copied into urls, and
     * advanceToNextSite moves to the next one on failure.
     */
    private String[] episodeUrls;
    private int[] durations;
    private int urlIndex;
    private int segmentIndex = 0;
    private int playOffset;
    /**
     * Index into videoSite.sites of the script being resolved. It is also stored in each request's
     * args, so late results for another site are dropped.
     */
    private int siteIndex;
    /**
     * Last video size reported by the player, compared so that repeated onVideoSizeChanged calls
     * with the same size do nothing.
     */
    private int x, y;
    /**
     * Display size computed in onVideoSizeChanged and applied on the main thread by
     * resizeRunnable.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * channelId is the channel whose program list is requested and shown; playingChannelId is the
     * channel actually playing. Focus moves in the list change only channelId, so browsing does
     * not replace playback.
     */
    private String channelId;
    private String playingChannelId;
    /**
     * Numeric id, held as text, of the item being resolved. It is parsed with Integer.parseInt
     * wherever it is compared with the int ids in broadcasts and callback args, so it must hold a
     * decimal integer.
     */
    private String videoId;
    private int episodeId;
    /**
     * Last script result. It is released with ScriptUtils.release when replaced and in onDestroy,
     * and passed back for lazy url resolution in shouldPlaySegment.
     */
    private ScriptResult scriptInfo;
    private VideoInfo videoInfo;
    private VideoSite videoSite;
    private LiveListType channelList;
    /**
     * programList holds the latest received program list; currentProgram is the one being played.
     * currentProgram is copied from programList only in applyProgramSource, and only while
     * resumed.
     */
    private LiveProgramType programList;
    private LiveProgramType currentProgram;
    private LivePlayView liveView;
    /**
     * True between onResume and onPause; applyProgramSource does nothing while it is false.
     */
    private boolean resumed;
    /**
     * Position of the playing channel in channelList.items[groupIndex].channels[channelIndex], and
     * of the playing item in currentProgram.program.items.
     */
    private int groupIndex;
    private int channelIndex;
    private int programIndex;
    /**
     * Holds the entry's channelCode value; liveView.setChannelName displays it.
     */
    private String channelName;
    /**
     * Time of the last key-down that was not throttled.
     */
    private long lastKeyTime;
    /**
     * Persisted hint flag. While it is false, a new channel list picks its starting group by
     * channelLogo before the saved channel is tried.
     */
    private boolean hintShown;
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Receives the results of the channel list, program list, site and video info requests, using
     * the actions registered in registerActionReceiver.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Channel list result. The starting channel is chosen in this order: while the hint is
            // not shown, the first group whose first channel has channelLogo "2"; otherwise the
            // channel saved by a previous onDestroy; otherwise the first channel of the first
            // group.
            if ("com.sysato.tv.intent.action.get_live_channel_list".equals(action)) {
                boolean result = intent.getBooleanExtra("success", false);
                if (result) {
                    channelList = intent.getParcelableExtra("live_channel_list");
                    liveView.resetProgramInfo();
                    liveView.refreshProgramInfo();
                    hintShown = TimeFormatter.getLiveHintFlag(context);
                    if (channelList != null && channelList.items != null) {
                        if (!hintShown) {
                            for (int i = 0, length = channelList.items.length; i < length; i++) {
                                // Only the first channel of each group is tested here, so each
                                // group needs at least one channel.
                                if ("2".equals(channelList.items[i].channels[0].channelLogo)) {
                                    channelId = playingChannelId = channelList.items[i].channels[0].channelName;
                                    liveView.setChannelList(channelList, i);
                                    channelName = channelList.items[i].channels[0].channelCode;
                                    liveView.setChannelName(channelName);
                                    scheduleChannelPlay(PROGRESS_CHANGE_MIN_INTERVAL);
                                    return;
                                }
                            }
                        }
                        // Written in onDestroy from playingChannelId. It is matched against each
                        // channel's channelName across all groups, and the first match sets both
                        // indexes.
                        String savedChannelId = PrefsUtil.getString(context, "record_last_channel_id", null);
                        if (savedChannelId != null) {
                            for (int i = 0, length = channelList.items.length; i < length; i++) {
                                LiveListType.LiveChannelsType[] channels = channelList.items[i].channels;
                                for (int j = 0, count = channels.length; j < count; j++) {
                                    if (savedChannelId.equals(channels[j].channelName)) {
                                        groupIndex = i;
                                        channelIndex = j;
                                        channelId = playingChannelId = savedChannelId;
                                        liveView.setChannelList(channelList, groupIndex, channelIndex);
                                        channelName = channelList.items[groupIndex].channels[channelIndex].channelCode;
                                        liveView.setChannelName(channelName);
                                        scheduleChannelPlay(PROGRESS_CHANGE_MIN_INTERVAL);
                                        return;
                                    }
                                }
                            }
                            // No channel matches the saved id, so the first channel plays.
                            playFirstChannel();
                        } else {
                            playFirstChannel();
                        }
                    } else {
                        // A successful broadcast without items is treated as a load failure. The
                        // dialog then offers a retry or leaves the activity.
                        showDialog(DIALOG_LIVE_CHANNELS_LOAD_ERROR);
                    }
                } else {
                    showDialog(DIALOG_LIVE_CHANNELS_LOAD_ERROR);
                }
            } else if ("com.sysato.tv.intent.action.get_live_program_list".equals(action)) {
                boolean result = intent.getBooleanExtra("success", false);
                if (result) {
                    programList = intent.getParcelableExtra("live_program_list");
                    String id = intent.getStringExtra("live_press_id");
                    // The program is applied only when nothing is playing yet or the list belongs
                    // to a different channel than the current program. A repeated list for the
                    // same channel therefore does not restart playback.
                    if (playingChannelId != null && playingChannelId.equals(id)) {
                        if (currentProgram == null || currentProgram.program == null) {
                            applyProgramSource();
                        } else if (!currentProgram.program.channelId.equals(programList.program.channelId)) {
                            applyProgramSource();
                        }
                    }
                    id = intent.getStringExtra("live_id");
                    // The list and info views are updated only for the channel currently focused.
                    // Which control timers restart depends on whether the live list is open.
                    if (channelId != null && channelId.equals(id) && programList != null) {
                        liveView.setCurrentProgram(currentProgram);
                        liveView.setProgramList(programList);
                        if (liveView.getLiveListVisible()) {
                            liveView.refreshLiveList();
                            showControls();
                        } else {
                            liveView.refreshProgramInfo();
                            hideControls();
                        }
                    }
                } else {
                    hideLoading();
                    showPlayError();
                }
            } else if ("com.sysato.tv.intent.action.get_video_info".equals(action)) {
                boolean result = intent.getBooleanExtra("success", false);
                if (result) {
                    int id = intent.getIntExtra("video_id", -1);
                    // A missing extra yields -1, and 0 is rejected outright.
                    if (id != 0 && videoId != null && id == Integer.parseInt(videoId)) {
                        videoInfo = VideoInfoCache.getCachedVideo(id);
                        if (videoInfo != null) {
                            // Each new video starts from its first site. When getSiteAsync returns
                            // null nothing starts here; the get_site_finish broadcast and the
                            // VideoSite event both call it again and resolve the script once it is
                            // non-null.
                            siteIndex = 0;
                            videoSite = VideoSiteCache.getSiteAsync(eventBus, videoInfo, episodeId, false);
                            if (videoSite != null) {
                                // Player mode 1 selects runner mode for the script. The args
                                // identify the video, episode and site so that scriptCallback can
                                // drop results for anything else.
                                boolean useRunnerMode = PlayerPreferences.getInstance().getPlayerMode() == 1;
                                Bundle args = new Bundle();
                                args.putInt("video_id", id);
                                args.putInt("episode_id", episodeId);
                                args.putInt("site_index", siteIndex);
                                ScriptUtils.resolveAsync(videoSite.sites[siteIndex].script, useRunnerMode, scriptCallback, args);
                            }
                        }
                    }
                } else {
                    showPlayError();
                }
            } else if ("com.sysato.tv.intent.action.get_site_finish".equals(action)) {
                boolean result = intent.getBooleanExtra("success", false);
                if (result) {
                    int id = intent.getIntExtra("video_id", 0);
                    if (id != 0 && videoId != null && id == Integer.parseInt(videoId)) {
                        int eid = intent.getIntExtra("episode_id", -1);
                        if (eid == episodeId) {
                            videoSite = VideoSiteCache.getSiteAsync(eventBus, videoInfo, episodeId, false);
                            if (videoSite != null) {
                                boolean useRunnerMode = PlayerPreferences.getInstance().getPlayerMode() == 1;
                                Bundle args = new Bundle();
                                args.putInt("video_id", id);
                                args.putInt("episode_id", episodeId);
                                args.putInt("site_index", siteIndex);
                                ScriptUtils.resolveAsync(videoSite.sites[siteIndex].script, useRunnerMode, scriptCallback, args);
                            }
                        }
                    }
                } else {
                    showPlayError();
                }
            }
        }
    };
    /**
     * Results of ScriptUtils resolution. Both methods return true only for results matching the
     * current video, the episode (or -1 for any episode) and the site, so stale results are
     * reported as unhandled.
     */
    private ScriptCallback scriptCallback = new ScriptCallback() {
        @Override
        public boolean onScriptResult(ScriptResult result, Bundle args) {
            boolean handled = false;
            if (args != null) {
                int vid = args.getInt("video_id", -1);
                int eid = args.getInt("episode_id", -1);
                int sid = args.getInt("site_index", -1);
                if (videoId != null && Integer.parseInt(videoId) == vid && (eid == -1 || episodeId == eid) && sid == siteIndex) {
                    if (result != null) {
                        // The previous result is released unless the same object came back, and
                        // the new one is kept for lazy url resolution.
                        if (scriptInfo != result) {
                            ScriptUtils.release(scriptInfo);
                        }
                        scriptInfo = result;
                        // matchSiteResult stores the result's urls and durations and returns the
                        // start offset, or a negative value when the item cannot be played now.
                        int offset = matchSiteResult(result, videoId);
                        // Unplayable item. A value below -1 means the item's start time is still
                        // ahead, so the timer is armed. Then the next item in the program is
                        // tried, and past the last item an error is shown.
                        if (offset < 0) {
                            if (offset < -1) {
                                ensureProgramTimer();
                            }
                            resetPlaybackState();
                            programIndex++;
                            if (programIndex < currentProgram.program.items.length) {
                                if (currentProgram.program.items[programIndex].episodeId != null) {
                                    episodeId = Integer.parseInt(currentProgram.program.items[programIndex].episodeId);
                                }
                                videoId = currentProgram.program.items[programIndex].videoId;
                                // Starts the chain again for the next item: video info, then site,
                                // then script.
                                CacheTasks.videoInfoTask(eventBus, Integer.parseInt(videoId));
                            } else {
                                showPlayError();
                            }
                            handled = true;
                        } else {
                            // Offset found. Playback starts at segmentIndex and playOffset on the
                            // playback thread, and the timer for the next scheduled item is armed
                            // if none is pending.
                            playOffset = offset;
                            if (playbackHandler != null) {
                                playbackHandler.sendEmptyMessage(PLAYBACK_MSG_PLAY);
                            }
                            ensureProgramTimer();
                            handled = true;
                        }
                    } else {
                        // A null result means the script failed for this site, so the next site is
                        // tried.
                        advanceToNextSite();
                        handled = true;
                    }
                }
            }
            return handled;
        }

        @Override
        public boolean onUrlResolved(String url, Bundle args) {
            boolean handled = false;
            if (args != null) {
                int vid = args.getInt("video_id", -1);
                int eid = args.getInt("episode_id", -1);
                int sid = args.getInt("site_index", -1);
                if (videoId != null && Integer.parseInt(videoId) == vid && (eid == -1 || episodeId == eid) && sid == siteIndex) {
                    if (playbackHandler != null) {
                        playbackHandler.sendEmptyMessage(PLAYBACK_MSG_PROGRESS_CHANGE);
                    }
                    handled = true;
                }
            }
            return handled;
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent after a delay by scheduleChannelPlay; the answer arrives as the
                // get_live_program_list broadcast.
                case MSG_WHAT_REQUEST_PROGRAM_LIST:
                    LiveApi.requestProgramList(LivePlayActivity.this, channelId);
                    break;
                case MSG_WHAT_START_PLAY:
                    liveView.resetProgramInfo();
                    liveView.refreshPlayInfo();
                    break;
                // Sent by scheduleNextProgram, with arg2 holding the index of the item to start.
                case MSG_WHAT_PROGRAM_TIMER:
                    programIndex = msg.arg2;
                    playProgramItem();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Posted after the last program item completes.
     */
    private Runnable resetPlayerRunnable = new Runnable() {
        @Override
        public void run() {
            liveView.showNoTvSignalView();
            liveView.hideSurfaceView();
        }
    };
    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            liveView.showLoadingView();
        }
    };
    /**
     * Posted from player callbacks so that the site change runs on the main thread.
     */
    private Runnable nextSiteRunnable = new Runnable() {
        @Override
        public void run() {
            advanceToNextSite();
        }
    };
    private Runnable showErrorRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
            liveView.showPlaybackError();
        }
    };
    private Runnable resizeRunnable = new Runnable() {
        @Override
        public void run() {
            layoutVideo(videoWidth, videoHeight);
        }
    };
    /**
     * A channel was chosen in the list. Both ids change, so the program list requested after the
     * delay will be played.
     */
    private LiveListView.OnChannelSelectListener channelSelectListener = new LiveListView.OnChannelSelectListener() {
        @Override
        public void onChannelSelect(String id, int position) {
            channelId = playingChannelId = id;
            liveView.closeLiveList();
            scheduleChannelPlay(PROGRESS_CHANGE_MIN_INTERVAL);
        }
    };
    /**
     * Shows the hint dialog when the title reports show. The position goes into args so that the
     * OK button can select that title.
     */
    private LiveListView.OnTitleSelectListener titleListener = new LiveListView.OnTitleSelectListener() {
        @Override
        public void onTitleSelect(boolean show, int position) {
            if (show) {
                Bundle args = new Bundle(1);
                args.putInt("title_position", position);
                showDialog(DIALOG_HINT_ID, args);
            }
        }
    };

    private LiveViewListener playerListener = new LiveViewListener() {
        @Override
        public void onChannelClick(int groupIndex, int channelIndex, String channelId, String channelName) {
            // A click on a different channel resets all playback state, including the program
            // index and timer, before requesting its program list. A click on the playing channel
            // only shows the controls.
            if (!channelId.equals(playingChannelId)) {
                cancelProgramTimer();
                programIndex = 0;
                LivePlayActivity.this.channelIndex = channelIndex;
                LivePlayActivity.this.groupIndex = groupIndex;
                liveView.showChannelBar();
                liveView.showInfoBar();
                if (liveView.getNoTvSignalViewVisible()) {
                    liveView.hideNoTvSignalView();
                }
                if (!liveView.getSurfaceViewVisible()) {
                    liveView.showSurfaceView();
                }
                // Clearing videoId and the indexes makes late broadcasts and script results for
                // the old channel fail their id checks.
                resetPlaybackState();
                LivePlayActivity.this.channelId = playingChannelId = channelId;
                liveView.showLoadingView();
                liveView.resetProgramInfo();
                LivePlayActivity.this.channelName = channelName;
                liveView.setChannelName(channelName);
                scheduleChannelPlay(PROGRESS_CHANGE_MIN_INTERVAL);
            } else if (playingChannelId.equals(channelId)) {
                showControls();
            }
        }

        @Override
        public void onControlsHidden() {
            hideControls();
        }

        @Override
        public void onChannelFocus(int requestCode, String channelId) {
            playChannelById(channelId);
        }

        @Override
        public void onGroupFocus(int requestCode, String channelId) {
            // A group with no channel to focus clears channelId, so program list broadcasts no
            // longer update the list views.
            if (channelId != null) {
                playChannelById(channelId);
            } else {
                LivePlayActivity.this.channelId = null;
                liveView.closeLiveList();
                liveView.showChannelBar();
                liveView.hideChannelBarDelayed(EVENT_LIVE_CONTROLS_HIDE_TIME);
            }
        }

    };

    /**
     * Computes where to start in the current item. It returns 0 for an item without a start time;
     * otherwise it returns the time elapsed since the start, mapped into a segment when the result
     * has several durations. It returns -1 when programIndex is past the items or videoId is not
     * the current item's.
     */
    private int matchSiteResult(ScriptResult result, String videoId) {
        int offset = -1;
        if (programIndex < currentProgram.program.items.length) {
            urls = result.urls;
            durations = result.durations;
            if (videoId.equals(currentProgram.program.items[programIndex].videoId)) {
                if (currentProgram.program.items[programIndex].startTime != null) {
                    long time = System.currentTimeMillis();
                    // Elapsed time from the item's start to now. It is negative when the start is
                    // still ahead, which yields a negative offset on either path below.
                    int pos = (int) TimeFormatter.getElapsedMillis(currentProgram.program.items[programIndex].startTime, time);
                    if (durations == null || durations.length <= 1) {
                        offset = pos;
                    } else {
                        // Walks the cumulative durations to find the segment that contains pos.
                        // Example: durations 300, 300, 300 and pos 450. The sum first exceeds 450
                        // at i 1 (sum 600), so segmentIndex is 1 and the offset is 300 - (600 -
                        // 450) = 150. If pos is at or beyond the total, offset stays -1.
                        int sum = 0;
                        for (int i = 0, length = durations.length; i < length; i++) {
                            sum += durations[i];
                            if (sum > pos) {
                                segmentIndex = i;
                                offset = durations[i] - (sum - pos);
                                break;
                            }
                        }
                    }
                } else {
                    offset = 0;
                }
            }
        }
        return offset;
    }

    /**
     * Requires channelList.items and the first group's channels to be non-empty.
     */
    private void playFirstChannel() {
        channelId = playingChannelId = channelList.items[0].channels[0].channelName;
        liveView.setChannelList(channelList, 0);
        channelName = channelList.items[0].channels[0].channelCode;
        liveView.setChannelName(channelName);
        scheduleChannelPlay(PROGRESS_CHANGE_MIN_INTERVAL);
    }

    /**
     * The parameter is assigned to the field, so only channelId changes, not playingChannelId.
     */
    private void playChannelById(String channelId) {
        channelId = LivePlayActivity.this.channelId = channelId;
        liveView.closeLiveList();
        scheduleChannelPlay(PROGRESS_CHANGE_MIN_INTERVAL);
    }

    /**
     * Removing the pending request before posting a new one means several calls within the delay
     * send a single request, for whatever channelId holds when it fires. Example: three down
     * presses 200 ms apart request only the third channel.
     */
    private void scheduleChannelPlay(int millis) {
        eventHandler.removeMessages(MSG_WHAT_REQUEST_PROGRAM_LIST);
        eventHandler.sendEmptyMessageDelayed(MSG_WHAT_REQUEST_PROGRAM_LIST, millis);
    }

    private void layoutVideo(int width, int height) {
        liveView.setVideoSize(width, height);
        liveView.requestLayout();
    }

    /**
     * Makes the latest program list current and starts it. Type "2" starts with item 0 through the
     * video info chain, and type "1" plays its urls one at a time from the first. Any other type
     * does nothing.
     */
    private void applyProgramSource() {
        if (resumed) {
            currentProgram = programList;
            if (currentProgram != null && currentProgram.program != null) {
                if ("2".equals(currentProgram.program.type)) {
                    if (currentProgram.program.items[0].episodeId != null) {
                        episodeId = Integer.parseInt(currentProgram.program.items[0].episodeId);
                    }
                    videoId = currentProgram.program.items[0].videoId;
                    // The result arrives as the get_video_info broadcast or as the VideoInfo
                    // event.
                    CacheTasks.videoInfoTask(eventBus, Integer.parseInt(videoId));
                } else if ("1".equals(currentProgram.program.type)) {
                    if (currentProgram.program.urls != null) {
                        episodeUrls = currentProgram.program.urls;
                        urlIndex = 0;
                        urls = new String[]{episodeUrls[urlIndex]};
                        durations = null;
                        segmentIndex = 0;
                        playOffset = 0;
                        if (playbackHandler != null) {
                            playbackHandler.sendEmptyMessage(PLAYBACK_MSG_PLAY);
                        }
                    } else {
                        showPlayError();
                    }
                }
            }
        }
    }

    /**
     * A pending timer is left alone, so repeated successful resolutions do not reschedule it.
     */
    private void ensureProgramTimer() {
        if (!eventHandler.hasMessages(MSG_WHAT_PROGRAM_TIMER)) {
            scheduleNextProgram();
        }
    }

    /**
     * Stops playback on the playback thread, clears the view, then shows the play error dialog,
     * whose buttons decide whether to retry.
     */
    private void showPlayError() {
        hideLoading();
        if (playbackHandler != null) {
            playbackHandler.sendEmptyMessage(PLAYBACK_MSG_STOP);
        }
        liveView.stopPlaybackView();
        showDialog(DIALOG_PLAY_ERROR);
    }

    private void hideLoading() {
        if (liveView.getLoadingViewVisible()) {
            liveView.hideLoadingView();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        eventBus.register(this);
        // The looper thread starts here, so playbackHandler can still be null during the first
        // callbacks.
        new LooperThread().start();
        hintShown = TimeFormatter.getLiveHintFlag(this);
        liveView = new LivePlayView(this, playerListener, titleListener, channelSelectListener);
        setContentView(liveView);
        registerActionReceiver();
        // Results come back through actionReceiver, which is registered just before, so no reply
        // is missed.
        requestChannelList();
        player = new PlayerController();
        // The player draws into the view's surface and reports through this activity's
        // PlayerListener methods.
        player.setSurfaceView(liveView.getPlaySurfaceView());
        player.setPlayerListener(this);
    }

    private void requestChannelList() {
        LiveApi.requestChannelList(this);
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sysato.tv.intent.action.get_live_channel_list");
        filter.addAction("com.sysato.tv.intent.action.get_live_program_list");
        filter.addAction("com.sysato.tv.intent.action.get_site_finish");
        filter.addAction("com.sysato.tv.intent.action.get_video_info");
        // The receiver is registered as not exported on Android 13 and later, so only the app's
        // own broadcasts reach it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(actionReceiver, filter);
        }
    }

    /**
     * Creates the lock once and caches it. Any failure leaves it null, so callers skip keyguard
     * handling.
     */
    private KeyguardManager.KeyguardLock getKeyguardLock() {
        if (keyguardLock == null) {
            try {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                keyguardLock = keyguardManager.newKeyguardLock("SCService");
            } catch (Exception e) {
                keyguardLock = null;
            }
        }
        return keyguardLock;
    }

    /**
     * Re-enables the keyguard that was disabled in onStart. This is done only when
     * DISABLE_KEYGUARD is granted.
     */
    private void releaseKeyguard() {
        if (checkCallingOrSelfPermission(Manifest.permission.DISABLE_KEYGUARD) ==
                PackageManager.PERMISSION_GRANTED) {
            KeyguardManager.KeyguardLock lock = getKeyguardLock();
            if (lock != null) {
                lock.reenableKeyguard();
            }
        }
    }

    private void disableKeyguard() {
        if (checkCallingOrSelfPermission(Manifest.permission.DISABLE_KEYGUARD) ==
                PackageManager.PERMISSION_GRANTED) {
            KeyguardManager.KeyguardLock lock = getKeyguardLock();
            if (lock != null) {
                lock.disableKeyguard();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LIVE_CHANNELS_LOAD_ERROR:
                AlertDialog.Builder channelLoadErrorDialogBuilder = new AlertDialog.Builder(this);
                channelLoadErrorDialogBuilder.setCancelable(false);
                channelLoadErrorDialogBuilder.setTitle(R.string.app_name);
                channelLoadErrorDialogBuilder.setMessage(R.string.dialog_get_live_channel_list_error);
                channelLoadErrorDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // Retry sends a new channel list request, whose result returns through
                        // actionReceiver.
                        requestChannelList();
                    }
                });
                channelLoadErrorDialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        finish();
                    }
                });
                dialog = channelLoadErrorDialogBuilder.create();
                break;
            case DIALOG_EXIT_ID:
                AlertDialog.Builder exitDialogBuilder = new AlertDialog.Builder(this);
                exitDialogBuilder.setCancelable(false);
                exitDialogBuilder.setTitle(R.string.app_name);
                exitDialogBuilder.setMessage(R.string.dialog_exit_message);
                exitDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if (playbackHandler != null) {
                            playbackHandler.sendEmptyMessage(PLAYBACK_MSG_STOP);
                        }
                        finish();
                    }
                });
                exitDialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                });
                dialog = exitDialogBuilder.create();
                // The dialog is made cancelable after it is built, so the back key dismisses it
                // without running either button.
                dialog.setCancelable(true);
                break;
            case DIALOG_NETWORK_ERROR:
                AlertDialog.Builder networkErrorDialogBuilder = new AlertDialog.Builder(this);
                networkErrorDialogBuilder.setCancelable(false);
                networkErrorDialogBuilder.setTitle(R.string.app_name);
                networkErrorDialogBuilder.setMessage(R.string.dialog_network_error_message);
                networkErrorDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if (playbackHandler != null) {
                            playbackHandler.sendEmptyMessage(PLAYBACK_MSG_STOP);
                        }
                        finish();
                    }
                });
                networkErrorDialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                });
                dialog = networkErrorDialogBuilder.create();
                dialog.setCancelable(true);
                break;
            case DIALOG_PLAY_ERROR:
                AlertDialog.Builder playErrorDialogBuilder = new AlertDialog.Builder(this);
                playErrorDialogBuilder.setCancelable(false);
                playErrorDialogBuilder.setTitle(R.string.app_name);
                playErrorDialogBuilder.setMessage(R.string.live_play_error);
                playErrorDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // After clicking OK, the program list will be expired.
                        currentProgram = null;
                        // With currentProgram null, the next program list broadcast for the
                        // playing channel passes the check in actionReceiver and starts playback
                        // again.
                        liveView.resetLiveList();
                        liveView.setChannelList(channelList, groupIndex, channelIndex);
                        liveView.showLoadingView();
                        liveView.resetProgramInfo();
                        liveView.refreshProgramInfo();
                        liveView.setChannelName(channelName);
                        scheduleChannelPlay(PROGRESS_CHANGE_MIN_INTERVAL);
                    }
                });
                playErrorDialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Cancel leaves playback stopped and only restores the list views.
                        d.dismiss();
                        hideLoading();
                        liveView.resetLiveList();
                        liveView.setChannelList(channelList, groupIndex, channelIndex);
                        liveView.resetProgramInfo();
                        liveView.refreshProgramInfo();
                    }
                });
                dialog = playErrorDialogBuilder.create();
                dialog.setCancelable(true);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Deprecated
    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_HINT_ID:
                AlertDialog.Builder hintDialogBuilder = new AlertDialog.Builder(LivePlayActivity.this);
                hintDialogBuilder.setCancelable(false);
                hintDialogBuilder.setTitle(R.string.app_name);
                hintDialogBuilder.setMessage(R.string.live_use_hint_text);
                hintDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // Persisting the flag makes later channel lists skip the channelLogo-based
                        // start.
                        hintShown = true;
                        TimeFormatter.setLiveHintFlag(LivePlayActivity.this, hintShown);
                        int position = args.getInt("title_position", 0);
                        liveView.focusChannelList();
                        liveView.selectTitle(position);
                    }
                });
                hintDialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        showControls();
                    }
                });
                dialog = hintDialogBuilder.create();
                dialog.setCancelable(true);
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Saves the last playing channel for the next channel list, releases the script, and
        // removes the timer. The looper thread is told to exit last.
        super.onDestroy();
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        if (playingChannelId != null) {
            PrefsUtil.putString(this, "record_last_channel_id", playingChannelId);
        }
        resetPlaybackState();
        currentProgram = null;
        ScriptUtils.release(scriptInfo);
        unregisterReceiver(actionReceiver);
        cancelProgramTimer();
        if (playbackHandler != null) {
            playbackHandler.sendEmptyMessage(PLAYBACK_MSG_EXIT);
        }
    }

    /**
     * Follows the same path as the get_video_info broadcast: reset to the first site and resolve
     * its script. Events that arrive after resetPlaybackState cleared videoId are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoRecommends(final VideoInfo info) {
        int vid = info.id;
        if (this.videoId == null) {
            return;
        }
        int videoId = Integer.parseInt(this.videoId);
        if (videoId == vid) {
            videoInfo = VideoInfoCache.getCachedVideo(videoId);
            if (videoInfo != null) {
                siteIndex = 0;
                videoSite = VideoSiteCache.getSiteAsync(eventBus, videoInfo, episodeId, false);
                if (videoSite != null) {
                    boolean useRunnerMode = PlayerPreferences.getInstance().getPlayerMode() == 1;
                    Bundle args = new Bundle();
                    args.putInt("video_id", videoId);
                    args.putInt("episode_id", episodeId);
                    args.putInt("site_index", siteIndex);
                    ScriptUtils.resolveAsync(videoSite.sites[siteIndex].script, useRunnerMode, scriptCallback, args);
                }
            }
        }
    }

    /**
     * Called when a site list is delivered. The event's own object is only checked for null; the
     * site is taken from VideoSiteCache for the current video and episode, keeping siteIndex.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingVideoSiteRecommends(VideoSite videoSite) {
        if (videoSite != null && videoId != null) {
            int videoId = Integer.parseInt(this.videoId);
            this.videoSite = VideoSiteCache.getSiteAsync(eventBus, videoInfo, episodeId, false);
            if (this.videoSite != null) {
                boolean useRunnerMode = PlayerPreferences.getInstance().getPlayerMode() == 1;
                Bundle args = new Bundle();
                args.putInt("video_id", videoId);
                args.putInt("episode_id", episodeId);
                args.putInt("site_index", siteIndex);
                ScriptUtils.resolveAsync(this.videoSite.sites[siteIndex].script, useRunnerMode, scriptCallback, args);
            }
        } else {
            showPlayError();
        }
    }

    @Override
    protected void onPause() {
        // Cleared first so that program lists arriving while paused are stored but not applied;
        // onResume applies them.
        resumed = false;
        // Stopping playback when paused.
        if (playbackHandler != null) {
            playbackHandler.sendEmptyMessage(PLAYBACK_MSG_STOP);
        }
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError requestError) {
        // Error types 1011 and 1012 end in the play error dialog; all other types are ignored
        // here.
        int type = requestError.type;
        switch (type) {
            case 1011:
                showPlayError();
                break;
            case 1012:
                showPlayError();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Applies a list that arrived while paused or before the first resume.
        if (programList != null) {
            applyProgramSource();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the lock screen off while the activity is visible; onStop re-enables it.
        disableKeyguard();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseKeyguard();
    }

    /**
     * Failover after a failed resolution or a player error. Type "2" moves to the next site of the
     * same video, and type "1" to the next url of the same channel. When none is left, the index
     * resets and the error dialog shows.
     */
    private void advanceToNextSite() {
        if (currentProgram != null && currentProgram.program != null) {
            if ("2".equals(currentProgram.program.type)) {
                if (videoId != null && videoId.equals(currentProgram.program.items[programIndex].videoId)) {
                    siteIndex++;
                    // More than one site is needed, so with a single site a failure goes straight
                    // to the error. Example: with 3 sites, siteIndex becomes 1, then 2, and at 3
                    // the error shows.
                    if (videoSite != null && videoSite.sites != null && videoSite.sites.length > 1 && siteIndex < videoSite.sites.length) {
                        int videoId = Integer.parseInt(this.videoId);
                        boolean useRunnerMode = PlayerPreferences.getInstance().getPlayerMode() == 1;
                        Bundle args = new Bundle();
                        args.putInt("video_id", videoId);
                        args.putInt("episode_id", episodeId);
                        args.putInt("site_index", siteIndex);
                        ScriptUtils.resolveAsync(videoSite.sites[siteIndex].script, useRunnerMode, scriptCallback, args);
                    } else {
                        siteIndex = 0;
                        showPlayError();
                    }
                }
            } else if ("1".equals(currentProgram.program.type)) {
                if (playingChannelId != null && playingChannelId.equals(currentProgram.program.channelId)) {
                    urlIndex++;
                    if (episodeUrls != null && urlIndex < episodeUrls.length) {
                        urls = new String[]{episodeUrls[urlIndex]};
                        durations = null;
                        segmentIndex = 0;
                        playOffset = 0;
                        if (playbackHandler != null) {
                            playbackHandler.sendEmptyMessage(PLAYBACK_MSG_PLAY);
                        }
                    } else {
                        urlIndex = 0;
                        showPlayError();
                    }
                }
            }
        }
    }

    /**
     * Clears everything tied to the playing item. Setting the ids to null and 0 makes pending
     * results fail their checks in actionReceiver, scriptCallback and the EventBus handlers.
     */
    private void resetPlaybackState() {
        videoSite = null;
        durations = null;
        urls = null;
        episodeUrls = null;
        urlIndex = 0;
        siteIndex = 0;
        segmentIndex = 0;
        playOffset = 0;
        videoId = null;
        episodeId = 0;
    }

    /**
     * Previous channel, with wrap-around. Example: 3 groups, at group 0 channel 0. channelIndex
     * becomes -1, groupIndex becomes (-1 + 3) % 3 = 2, and channelIndex becomes the last channel
     * of group 2.
     */
    private void previousChannel() {
        if (channelList != null && channelList.items != null) {
            channelIndex--;
            programIndex = 0;
            cancelProgramTimer();
            resetPlaybackState();
            if (channelIndex < 0) {
                groupIndex--;
                groupIndex = (groupIndex + channelList.items.length) % channelList.items.length;
                channelIndex = channelList.items[groupIndex].channels.length - 1;
            }
            // The view shows loading at once, while the program request waits for the debounce
            // delay.
            liveView.showLoadingView();
            channelId = playingChannelId = channelList.items[groupIndex].channels[channelIndex].channelName;
            channelName = channelList.items[groupIndex].channels[channelIndex].channelCode;
            scheduleChannelPlay(PROGRESS_CHANGE_MIN_INTERVAL);
        }
    }

    /**
     * Next channel, with wrap-around. Past the last channel of a group it moves to channel 0 of
     * the next group, and after the last group back to group 0.
     */
    private void nextChannel() {
        if (channelList != null && channelList.items != null) {
            channelIndex++;
            LiveListType.LiveChannelsType[] channels = channelList.items[groupIndex].channels;
            programIndex = 0;
            cancelProgramTimer();
            resetPlaybackState();
            if (channelIndex >= channels.length) {
                groupIndex++;
                groupIndex = groupIndex % channelList.items.length;
                channelIndex = 0;
                channels = channelList.items[groupIndex].channels;
            }
            liveView.showLoadingView();
            channelId = playingChannelId = channels[channelIndex].channelName;
            channelName = channelList.items[groupIndex].channels[channelIndex].channelCode;
            scheduleChannelPlay(PROGRESS_CHANGE_MIN_INTERVAL);
        }
    }

    /**
     * Shows the info bar for 5 s and the channel bar for about 6 s; each call restarts both
     * timers.
     */
    private void showControls() {
        showControlsTimed();
        hideControls();
    }

    private void showControlsTimed() {
        liveView.showInfoBar();
        liveView.hideInfoBarDelayed(EVENT_LIVE_CONTROLS_SHOW_TIME);
    }

    private void hideControls() {
        liveView.showChannelBar();
        liveView.hideChannelBarDelayed(EVENT_LIVE_CONTROLS_HIDE_TIME);
    }

    /**
     * lastKeyTime moves only on accepted keys. Example: presses at 0, 60 and 130 ms. The second
     * comes 60 ms after the first and is throttled; the third comes 130 ms after the last accepted
     * key and is accepted.
     */
    private boolean isKeyThrottled() {
        long currentTime = System.currentTimeMillis();
        long interval = currentTime - lastKeyTime;
        if (interval < THROTTLE_KEY_INTERVAL) {
            return true;
        }
        lastKeyTime = currentTime;
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The channel bar is shown before the throttle check, so even dropped presses keep it
            // visible.
            liveView.showChannelBar();
            if (isKeyThrottled()) {
                // Key code was throttled.
                return true;
            }
            int keyCode = event.getKeyCode();
            // While the live list is open, keys go to the view for navigation. Volume keys only
            // refresh the control timers and return false without being consumed.
            if (liveView != null && liveView.getLiveListVisible()) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    showControls();
                    return false;
                } else {
                    event.dispatch(liveView);
                    return true;
                }
            } else {
                switch (keyCode) {
                    // Back asks for confirmation instead of leaving at once.
                    case KeyEvent.KEYCODE_BACK:
                        showDialog(DIALOG_EXIT_ID);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Ignored until the channel list has loaded.
                        if (channelList == null) {
                            return true;
                        }
                        if (!liveView.getLiveListVisible()) {
                            liveView.resetLiveList();
                            liveView.setChannelList(channelList, groupIndex, channelIndex);
                            liveView.resetProgramInfo();
                            liveView.refreshProgramInfo();
                            liveView.showLiveList();
                            liveView.setChannelName(channelName);
                            // Requests the focused channel's program list so that the open list
                            // shows its current programs.
                            scheduleChannelPlay(PROGRESS_CHANGE_MIN_INTERVAL);
                        }
                        return true;
                    // While the list is closed, up and down switch channels directly.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        previousChannel();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        nextChannel();
                        return true;
                    default:
                        break;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Starts the item at programIndex through the video info chain and is called when the program
     * timer fires. Without a program, only the error dialog is shown.
     */
    private void playProgramItem() {
        if (currentProgram != null && currentProgram.program != null && currentProgram.program.items != null) {
            LiveProgramType.ProgramItem item = currentProgram.program.items[programIndex];
            videoId = item.videoId;
            if (item.episodeId != null) {
                episodeId = Integer.parseInt(item.episodeId);
            }
            CacheTasks.videoInfoTask(eventBus, Integer.parseInt(videoId));
        } else {
            showDialog(DIALOG_PLAY_ERROR);
        }
    }

    private void cancelProgramTimer() {
        eventHandler.removeMessages(MSG_WHAT_PROGRAM_TIMER);
    }

    /**
     * Finds the first item whose start time is still ahead and posts MSG_WHAT_PROGRAM_TIMER for
     * it, carrying its index in arg2. Example: items that started 10 min ago and 5 min ago, and
     * one that starts in 30 s, give index 2 and a delay of 30000 ms.
     */
    private void scheduleNextProgram() {
        String startTime = null;
        int index = 0;
        if (currentProgram != null && currentProgram.program != null && currentProgram.program.items != null) {
            for (LiveProgramType.ProgramItem item : currentProgram.program.items) {
                if (item.startTime != null) {
                    long diff = TimeFormatter.parseTime(item.startTime) - System.currentTimeMillis();
                    if (diff > 0) {
                        startTime = item.startTime;
                        break;
                    }
                }
                // Counted for every item, including those without a start time, so index stays
                // equal to the array position.
                index++;
            }
        }
        // At most one timer is pending at a time; with no future item, none is posted.
        eventHandler.removeMessages(MSG_WHAT_PROGRAM_TIMER);
        if (startTime != null) {
            Message m = eventHandler.obtainMessage();
            m.what = MSG_WHAT_PROGRAM_TIMER;
            m.arg2 = index;
            long time = System.currentTimeMillis();
            // The elapsed time from a future start is negative, so its absolute value is the wait
            // until that start.
            long delayMillis = Math.abs(TimeFormatter.getElapsedMillis(startTime, time));
            eventHandler.sendMessageDelayed(m, delayMillis);
        }
    }

    @Override
    public void onPlaylistSet(String[] urls, int[] durations, int startIndex, int position) {
    }

    @Override
    public void onSegmentStart(int startIndex, boolean forceStart) {
        // Records the segment the player moved to, so a PROGRESS_CHANGE restart resumes from it.
        segmentIndex = startIndex;
    }

    @Override
    public void onBufferingUpdate(int progress) {
    }

    @Override
    public boolean onError(int what, int extra) {
        // Player errors move on to the next site or url on the main thread; returning true reports
        // the error as handled.
        runOnUiThread(nextSiteRunnable);
        return true;
    }

    @Override
    public boolean onInfo(int what, int extra) {
        return false;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // Fits the video into the view while keeping its aspect ratio, comparing ratios by
        // cross-multiplying. Example: a 640x480 video in a 1920x1080 view gives 1920*480 = 921600
        // > 1080*640 = 691200, so the height is 1080 and the width is 1080*640/480 = 1440. A
        // 1920x800 video in the same view gives 1920x800. A zero size falls back to the view size.
        if (width != x || height != y) {
            x = width;
            y = height;
            int viewWidth = liveView.getMeasuredWidth();
            int viewHeight = liveView.getMeasuredHeight();
            if (x == 0 || y == 0) {
                x = viewWidth;
                y = viewHeight;
            }
            // Nothing is resized until the view has been measured.
            if (viewWidth != 0 && viewHeight != 0) {
                int factoredWidth = viewWidth * y;
                int factoredHeight = viewHeight * x;
                if (factoredWidth > factoredHeight) {
                    int resizeWidth = viewHeight * x;
                    int resizeHeight = viewHeight;
                    videoWidth = resizeWidth / y;
                    videoHeight = resizeHeight;
                } else {
                    int resizeWidth = viewWidth;
                    int resizeHeight = viewWidth * y;
                    videoWidth = resizeWidth;
                    videoHeight = resizeHeight / x;
                }
                runOnUiThread(resizeRunnable);
            }
        }
    }

    @Override
    public void onPrepared() {
    }

    /**
     * In a type "2" program, segments whose url is the "{{PENDING}}" placeholder are resolved on
     * demand. The script is asked for that url, and false tells the player not to play the segment
     * yet; onUrlResolved then restarts playback. All other segments play.
     */
    @Override
    public boolean shouldPlaySegment(int index) {
        if (currentProgram != null && currentProgram.program != null  && "2".equals(currentProgram.program.type)) {
            if (urls != null && index >= 0 && index < urls.length && "{{PENDING}}".equals(urls[index])) {
                Bundle args = new Bundle();
                args.putInt("video_id", Integer.parseInt(videoId));
                args.putInt("episode_id", episodeId);
                args.putInt("site_index", siteIndex);
                args.putInt("url_index", index);
                scriptCallback.resolveUrl(scriptInfo, index, args);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPlaybackStalled() {
        // Stalled playback shows the error view on the main thread, without the dialog.
        runOnUiThread(showErrorRunnable);
    }

    @Override
    public void onCompletion() {
        // Play next video.
        if ("2".equals(currentProgram.program.type)) {
            // A type "2" program advances to its next item. After the last item, playback stops
            // and the no-signal view shows. Type "1" programs do nothing here.
            resetPlaybackState();
            programIndex++;
            if (programIndex >= currentProgram.program.items.length) {
                if (playbackHandler != null) {
                    playbackHandler.sendEmptyMessage(PLAYBACK_MSG_STOP);
                }
                runOnUiThread(resetPlayerRunnable);
            } else {
                if (currentProgram != null && currentProgram.program != null && currentProgram.program.items != null) {
                    runOnUiThread(showLoadingRunnable);
                    if (currentProgram.program.items[programIndex].episodeId != null) {
                        episodeId = Integer.parseInt(currentProgram.program.items[programIndex].episodeId);
                    }
                    videoId = currentProgram.program.items[programIndex].videoId;
                    CacheTasks.videoInfoTask(eventBus, Integer.parseInt(videoId));
                }
            }
        }
    }

    /**
     * Runs the looper that PlaybackHandler is bound to. The handler is created after
     * Looper.prepare inside run, so it belongs to this thread.
     */
    private class LooperThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            playbackHandler = new PlaybackHandler();
            Looper.loop();
        }
    }

    /**
     * PlayerController play, playFrom and stop run only here, in the order their messages were
     * sent.
     */
    private class PlaybackHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYBACK_MSG_PLAY:
                    if (player != null) {
                        // Reads the playlist fields that the main thread set just before sending
                        // the message.
                        player.play(urls, durations, segmentIndex, playOffset);
                    }
                    break;
                case PLAYBACK_MSG_PROGRESS_CHANGE:
                    if (player != null) {
                        player.playFrom(segmentIndex, playOffset);
                    }
                    break;
                case PLAYBACK_MSG_STOP:
                    if (player != null) {
                        player.stop();
                    }
                    break;
                case PLAYBACK_MSG_EXIT:
                    // Quits this thread's looper. Clearing playbackHandler makes every sender's
                    // null check skip further messages.
                    Looper looper = Looper.myLooper();
                    looper.quit();
                    playbackHandler = null;
                    break;
                default:
                    break;
            }
        }
    }
}
