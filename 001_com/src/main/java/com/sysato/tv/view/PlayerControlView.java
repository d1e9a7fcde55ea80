/*
 * Builds the live player's control bar and attaches it to the bottom of the screen's player layout
 * in its constructor; destroy removes it again. Subclasses add buttons through addButton and
 * override replay, which the retry prompt calls. One index field holds the selection, and select
 * copies it onto the buttons' selected state, so the key methods and onShow only move that index.
 * The player listener maps playback events to the screen's buffering, video, retry and error
 * views.
 */
package com.sysato.tv.view;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravovio.player.PlayerController;
import com.sysato.tv.LivePlayerActivity;
import com.sysato.tvbox.R;

/**
 * The control bar of the live player screen: a title and a row of buttons at the bottom of the
 * player layout. Left and right move the selection along the row; the player's events go to the
 * screen's loading, video, retry and error states.
 */
public class PlayerControlView extends LinearLayout {

    /**
     * Shared with subclasses, which use it to play, to show errors and to post to the main thread.
     */
    protected final LivePlayerActivity activity;
    protected final TextView titleView;
    private final LinearLayout buttonRow;
    /**
     * Index of the highlighted button in buttonRow. It starts at 0, and KeyLeft and KeyRight keep
     * it inside the row.
     */
    private int selected;

    public PlayerControlView(LivePlayerActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(0xcc000000);
        // Sizes follow a 1920-wide design: on a 1280-wide screen this gives 24-pixel text and
        // 16-pixel padding.
        int textSize = 36 * activity.screenWidth / 1920;
        int padding = 24 * activity.screenWidth / 1920;
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        addView(titleView);
        buttonRow = new LinearLayout(activity);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(buttonRow);
        // RelativeLayout params because the parent is the screen's player layout; the rule pins
        // the bar to its bottom edge.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The bar is attached here, so a subclass constructor runs with the bar already in the
        // layout.
        activity.livePlayerLayout.addView(this, lp);
    }

    protected void addButton(int textId, OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(textId);
        button.setTextColor(Color.WHITE);
        // Buttons reuse the title's text size, with padding of half that size, doubled at the
        // sides: 24-pixel text gives 12 pixels above and below and 24 at each side.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize());
        button.setBackgroundResource(R.drawable.live_player_button);
        int padding = (int) titleView.getTextSize() / 2;
        button.setPadding(padding * 2, padding, padding * 2, padding);
        button.setOnClickListener(listener);
        buttonRow.addView(button);
        // Re-applies the current index so the new button gets the right state; while the index is
        // 0 the first button stays highlighted.
        select(selected);
    }

    private void select(int index) {
        selected = index;
        for (int i = 0; i < buttonRow.getChildCount(); i++) {
            buttonRow.getChildAt(i).setSelected(i == index);
        }
    }

    /**
     * Returns null while no button has been added, because getChildAt returns null for an index
     * out of range.
     */
    public View getCurrentView() {
        return buttonRow.getChildAt(selected);
    }

    public void KeyLeft() {
        if (selected > 0) {
            select(selected - 1);
        }
    }

    public void KeyRight() {
        // Stops at the last button; with no buttons the bound is -1, so nothing moves.
        if (selected < buttonRow.getChildCount() - 1) {
            select(selected + 1);
        }
    }

    /** The bar has one row: up and down move nothing. */
    public void KeyTop() {
    }

    public void KeyBottom() {
    }

    /** Keys while the bar is hidden: a stream has nothing to step through. */
    public void onHiddenKeyLeft() {
    }

    public void onHiddenKeyRight() {
    }

    public void onHiddenKeyUp() {
    }

    public void onHiddenKeyDown() {
    }

    public void onMenuKey() {
    }

    /**
     * Re-applies the kept index so the highlight is right when the bar reappears.
     */
    public void onShow() {
        select(selected);
    }

    public void onHide() {
    }

    public void destroy() {
        activity.livePlayerLayout.removeView(this);
    }

    /** Plays the stream again; the retry prompt and the replay button use it. */
    protected void replay() {
    }

    public PlayerController.PlayerListener getPlayerListener() {
        return listener;
    }

    /**
     * A single listener serves both the error path and the completion path; each click calls
     * replay.
     */
    private final OnClickListener retry = new OnClickListener() {
        @Override
        public void onClick(View v) {
            replay();
        }
    };

    /** Called on the player's thread: the screen's show methods post to the main thread. */
    private final PlayerController.PlayerListener listener = new PlayerController.PlayerListener() {
        @Override
        public void onBufferingUpdate(int percent) {
        }

        @Override
        public boolean onError(int what, int extra) {
            // An error offers the retry prompt instead of stopping.
            activity.showRetry(retry);
            return true;
        }

        @Override
        public boolean onInfo(int what, int extra) {
            // Buffering start shows the loading view and buffering end shows the video again; any
            // other info code changes nothing.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                activity.showBufferingView();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                activity.showVideoView();
            }
            return false;
        }

        @Override
        public void onVideoSizeChanged(final int width, final int height) {
            // The aspect change is posted here itself because adjustVideoAspect is not one of the
            // screen's show methods.
            activity.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.adjustVideoAspect(width, height);
                }
            });
        }

        @Override
        public void onPrepared() {
            activity.showVideoView();
        }

        @Override
        public boolean shouldPlaySegment(int index) {
            // Every segment is allowed to play.
            return true;
        }

        @Override
        public void onPlaybackStalled() {
            // A stall reports the same unknown-address message used when there is no stream
            // address.
            activity.showError(activity.getString(R.string.url_unkown));
        }

        @Override
        public void onCompletion() {
            // The end of the stream also offers a retry.
            activity.showRetry(retry);
        }

        @Override
        public void onPlaylistSet(String[] urls, int[] durations, int startIndex, int position) {
        }

        @Override
        public void onSegmentStart(int index, boolean forceStart) {
        }
    };
}
