/*
 * Stacks a full-screen video surface, several overlay texts and a hidden LiveListView in one
 * FrameLayout, where later children are drawn above earlier ones. Callers get show, hide and query
 * methods for each part. It keeps its own copies of the channel and program lists so it can
 * rebuild the info bar text, and passes the same lists on to the list view. The two bars hide
 * after a delay through posted Runnables. Each Runnable is removed before it is posted again or
 * before its bar is shown, so only the latest request takes effect.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravovio.player.view.VideoSurfaceView;
import com.sysato.service.types.LiveListType;
import com.sysato.service.types.LiveProgramType;
import com.sysato.tv.LiveViewListener;
import com.sysato.tvbox.R;

/**
 * The live screen: the video surface, the channel bar (channel name, top), the info bar (program
 * info, bottom), the loading, no-signal and error texts, and the embedded channel list.
 */
public class LivePlayView extends FrameLayout {

    private final VideoSurfaceView surfaceView;
    private final TextView channelBar;
    private final TextView infoBar;
    private final TextView loadingView;
    private final TextView noTvSignalView;
    private final TextView errorView;
    private final LiveListView liveList;
    /**
     * Held here as well as in the list view, so refreshProgramInfo can read the group's category
     * name.
     */
    private LiveListType channelList;
    private LiveProgramType programList;
    /**
     * Set only by setCurrentProgram and read only by refreshPlayInfo. resetProgramInfo leaves it
     * untouched.
     */
    private LiveProgramType currentProgram;

    /**
     * A single instance, so removeCallbacks can find and cancel the pending hide.
     */
    private final Runnable hideChannelBar = new Runnable() {
        @Override
        public void run() {
            channelBar.setVisibility(GONE);
        }
    };

    private final Runnable hideInfoBar = new Runnable() {
        @Override
        public void run() {
            infoBar.setVisibility(GONE);
        }
    };

    public LivePlayView(Context context, LiveViewListener listener, LiveListView.OnTitleSelectListener titleListener,
                        LiveListView.OnChannelSelectListener channelSelectListener) {
        super(context);
        setBackgroundColor(Color.BLACK);
        surfaceView = new VideoSurfaceView(context);
        // Added first, so every overlay added later is drawn above the video.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        channelBar = addText(context, Gravity.TOP | Gravity.END);
        infoBar = addText(context, Gravity.BOTTOM);
        loadingView = addText(context, Gravity.CENTER);
        // The loading text is visible from construction, while the no-signal and error texts start
        // hidden.
        loadingView.setText(R.string.loading);
        noTvSignalView = addText(context, Gravity.CENTER);
        noTvSignalView.setText(R.string.live_no_signal);
        noTvSignalView.setVisibility(GONE);
        errorView = addText(context, Gravity.CENTER);
        errorView.setText(R.string.live_play_error);
        errorView.setVisibility(GONE);
        // Added last, so when it is shown the list covers the video and every overlay.
        liveList = new LiveListView(context, listener, titleListener, channelSelectListener);
        liveList.setVisibility(GONE);
        addView(liveList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private TextView addText(Context context, int gravity) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        // Translucent black with alpha 0x99 (153 of 255), about 60% opaque.
        text.setBackgroundColor(0x99000000);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return text;
    }

    public VideoSurfaceView getPlaySurfaceView() {
        return surfaceView;
    }

    /**
     * Sizes the surface to width by height, centred; 0 fills the view. A known video size means
     * the video shows, so the loading text goes.
     */
    public void setVideoSize(int width, int height) {
        hideLoadingView();
        // The cast holds because the surface was added with FrameLayout.LayoutParams.
        LayoutParams params = (LayoutParams) surfaceView.getLayoutParams();
        // setVideoSize(1280, 720) gives a 1280 by 720 surface, centred by its Gravity.CENTER.
        // setVideoSize(0, 0) turns both dimensions into MATCH_PARENT.
        params.width = width > 0 ? width : LayoutParams.MATCH_PARENT;
        params.height = height > 0 ? height : LayoutParams.MATCH_PARENT;
        surfaceView.setLayoutParams(params);
    }

    public void setChannelList(LiveListType channelList, int groupIndex) {
        // A group given without a channel starts at its first channel.
        setChannelList(channelList, groupIndex, 0);
    }

    public void setChannelList(LiveListType channelList, int groupIndex, int channelIndex) {
        this.channelList = channelList;
        liveList.setChannelList(channelList, groupIndex, channelIndex);
    }

    public void setChannelName(String name) {
        channelBar.setText(name);
    }

    public void setProgramList(LiveProgramType programList) {
        this.programList = programList;
        liveList.setProgramList(programList);
    }

    public void setCurrentProgram(LiveProgramType currentProgram) {
        this.currentProgram = currentProgram;
    }

    public void resetProgramInfo() {
        programList = null;
        // Only the text is cleared; the info bar's visibility is left as it was.
        infoBar.setText(null);
    }

    /**
     * The info bar names the group and the first program start of the browsed channel.
     */
    public void refreshProgramInfo() {
        StringBuilder info = new StringBuilder();
        int groupIndex = liveList.getGroupIndex();
        // The index is bound-checked only from above, against the current catalogue.
        if (channelList != null && channelList.items != null && groupIndex < channelList.items.length) {
            info.append(channelList.items[groupIndex].categoryName);
        }
        if (programList != null && programList.program != null && programList.program.items != null
                && programList.program.items.length > 0) {
            // Only the first program's start time is used. With a category and programs, the text
            // is the name, a space, then the time; with no programs it is just the name; with
            // neither it is empty.
            info.append(' ').append(programList.program.items[0].startTime);
        }
        infoBar.setText(info);
    }

    /**
     * The info bar names the program that is playing.
     */
    public void refreshPlayInfo() {
        if (currentProgram != null && currentProgram.program != null) {
            // The bar shows the program's channelId field. When there is no current program, the
            // bar keeps its previous text.
            infoBar.setText(currentProgram.program.channelId);
        }
    }

    public void showChannelBar() {
        // Cancels a pending hide, so a bar shown again is not hidden by an older timer.
        removeCallbacks(hideChannelBar);
        channelBar.setVisibility(VISIBLE);
    }

    public void hideChannelBarDelayed(int millis) {
        removeCallbacks(hideChannelBar);
        // Reposting restarts the delay. Calls at 0 ms and 2000 ms with 3000 hide the bar at 5000
        // ms, not 3000.
        postDelayed(hideChannelBar, millis);
    }

    public void showInfoBar() {
        removeCallbacks(hideInfoBar);
        infoBar.setVisibility(VISIBLE);
    }

    public void hideInfoBarDelayed(int millis) {
        removeCallbacks(hideInfoBar);
        postDelayed(hideInfoBar, millis);
    }

    public void showLiveList() {
        liveList.setVisibility(VISIBLE);
    }

    public void closeLiveList() {
        liveList.setVisibility(GONE);
    }

    public boolean getLiveListVisible() {
        return liveList.getVisibility() == VISIBLE;
    }

    public void resetLiveList() {
        liveList.reset();
    }

    public void refreshLiveList() {
        liveList.refresh();
    }

    public void focusChannelList() {
        showLiveList();
        // The list is made visible first, because a view that is gone cannot take focus.
        liveList.requestFocus();
    }

    public void selectTitle(int position) {
        liveList.selectTitle(position);
    }

    public void showLoadingView() {
        // A new load hides any earlier error text but leaves the no-signal text as it is.
        errorView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
    }

    public void hideLoadingView() {
        loadingView.setVisibility(GONE);
    }

    public boolean getLoadingViewVisible() {
        return loadingView.getVisibility() == VISIBLE;
    }

    public void showNoTvSignalView() {
        noTvSignalView.setVisibility(VISIBLE);
    }

    public void hideNoTvSignalView() {
        noTvSignalView.setVisibility(GONE);
    }

    public boolean getNoTvSignalViewVisible() {
        return noTvSignalView.getVisibility() == VISIBLE;
    }

    public void showSurfaceView() {
        surfaceView.setVisibility(VISIBLE);
    }

    public void hideSurfaceView() {
        surfaceView.setVisibility(GONE);
    }

    public boolean getSurfaceViewVisible() {
        return surfaceView.getVisibility() == VISIBLE;
    }

    public void showPlaybackError() {
        errorView.setVisibility(VISIBLE);
    }

    /**
     * Playback has stopped: the surface is cleared of its last frame by hiding and showing it.
     */
    public void stopPlaybackView() {
        surfaceView.setVisibility(GONE);
        surfaceView.setVisibility(VISIBLE);
    }

    /**
     * Keys the screen hands on while the list is open go to the list.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // liveList.onKeyDown runs first on every key, whether the list is shown or not. The
        // frame's own handling is reached only when the list returns false.
        return liveList.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
