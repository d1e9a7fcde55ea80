/*
 * Keeps three text columns in step with one catalogue, one group index and one channel index, and
 * rebuilds every line from scratch on each refresh. Callers load the catalogue with setChannelList
 * and the browsed channel's programs with setProgramList. selectTitle and the key handler move the
 * indexes, and every change ends in refresh. The d-pad wraps around at both ends of the groups and
 * of the channels. Key presses are passed on to the LiveViewListener and to the two listener
 * interfaces declared here.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.service.types.LiveListType;
import com.sysato.service.types.LiveProgramType;
import com.sysato.tv.LiveViewListener;

/**
 * Channel list of the live screen: the group titles, the channels of the selected group and the
 * program list of the browsed channel, one text line each. Left/right change the group, up/down
 * the channel (reported to the channel-select listener), OK plays the selected channel, menu asks
 * for the use hint, back closes the list.
 */
public class LiveListView extends LinearLayout {

    /**
     * Called after up or down moves the channel: the first argument receives that channel's
     * channelName, and position receives the new channel index.
     */
    public interface OnChannelSelectListener {
        void onChannelSelect(String id, int position);
    }

    /**
     * Called from the menu key, with show true and the current group index.
     */
    public interface OnTitleSelectListener {
        void onTitleSelect(boolean show, int position);
    }

    private final LiveViewListener listener;
    private final OnTitleSelectListener titleListener;
    private final OnChannelSelectListener channelSelectListener;
    private final LinearLayout titles;
    private final LinearLayout channels;
    private final LinearLayout programs;
    private LiveListType channelList;
    private LiveProgramType programList;
    /**
     * Index into channelList.items. refresh reads items[groupIndex] without a bound check, so it
     * must be in range whenever the catalogue is non-empty.
     */
    private int groupIndex;
    /**
     * Index into the current group's channels. It is reset to 0 whenever selectTitle changes the
     * group.
     */
    private int channelIndex;

    public LiveListView(Context context, LiveViewListener listener, OnTitleSelectListener titleListener,
                        OnChannelSelectListener channelSelectListener) {
        super(context);
        this.listener = listener;
        this.titleListener = titleListener;
        this.channelSelectListener = channelSelectListener;
        // ARGB black with alpha 0xCC (204 of 255), about 80% opaque.
        setBackgroundColor(0xCC000000);
        // The columns are added in call order, so titles sit on the left, channels in the middle
        // and programs on the right.
        titles = column(context);
        channels = column(context);
        programs = column(context);
    }

    private LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        // Width 0 with weight 1 splits the row's width equally among the three columns.
        addView(column, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return column;
    }

    public void setChannelList(LiveListType channelList, int groupIndex, int channelIndex) {
        this.channelList = channelList;
        this.groupIndex = groupIndex;
        this.channelIndex = channelIndex;
        // The old program list belongs to the previously browsed channel, so it stays empty until
        // setProgramList delivers the new one.
        programList = null;
        refresh();
    }

    public void setProgramList(LiveProgramType programList) {
        this.programList = programList;
        refresh();
    }

    public void selectTitle(int position) {
        // An out-of-range position, or a missing or empty catalogue, is ignored and both indexes
        // stay as they were.
        if (channelList != null && channelList.items != null && position >= 0 && position < channelList.items.length) {
            groupIndex = position;
            channelIndex = 0;
            refresh();
        }
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void reset() {
        channelList = null;
        programList = null;
        groupIndex = 0;
        channelIndex = 0;
        refresh();
    }

    public void refresh() {
        // No line view is reused, so the work grows with the number of groups, channels and
        // programs.
        titles.removeAllViews();
        channels.removeAllViews();
        programs.removeAllViews();
        if (channelList == null || channelList.items == null || channelList.items.length == 0) {
            return;
        }
        for (int i = 0; i < channelList.items.length; i++) {
            addLine(titles, channelList.items[i].categoryName, i == groupIndex);
        }
        LiveListType.LiveChannelsType[] list = channelList.items[groupIndex].channels;
        for (int i = 0; list != null && i < list.length; i++) {
            addLine(channels, list[i].channelCode, i == channelIndex);
        }
        // Program lines show only their startTime and are never highlighted.
        if (programList != null && programList.program != null && programList.program.items != null) {
            for (LiveProgramType.ProgramItem item : programList.program.items) {
                addLine(programs, item.startTime, false);
            }
        }
    }

    private void addLine(LinearLayout column, String text, boolean selected) {
        TextView line = new TextView(getContext());
        line.setText(text);
        line.setTextColor(selected ? Color.YELLOW : Color.WHITE);
        column.addView(line);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a catalogue, every key, including back, falls through to LinearLayout's default
        // handling, so the list does not hide itself.
        if (channelList == null || channelList.items == null || channelList.items.length == 0) {
            return super.onKeyDown(keyCode, event);
        }
        int groups = channelList.items.length;
        LiveListType.LiveChannelsType[] list = channelList.items[groupIndex].channels;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Adding groups before subtracting keeps the operand non-negative. With 5 groups
                // and groupIndex 0, (0 + 5 - 1) % 5 = 4, the last group.
                selectTitle((groupIndex + groups - 1) % groups);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                selectTitle((groupIndex + 1) % groups);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (list != null && list.length > 0) {
                    // Wraps the same way: with 3 channels, index 0 moves to 2.
                    channelIndex = (channelIndex + list.length - 1) % list.length;
                    refresh();
                    // The listener is called after refresh, so the highlight already shows the new
                    // channel.
                    channelSelectListener.onChannelSelect(list[channelIndex].channelName, channelIndex);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (list != null && list.length > 0) {
                    channelIndex = (channelIndex + 1) % list.length;
                    refresh();
                    channelSelectListener.onChannelSelect(list[channelIndex].channelName, channelIndex);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The index is checked against the current group's length before the channel is
                // read.
                if (list != null && channelIndex < list.length) {
                    listener.onChannelClick(groupIndex, channelIndex, list[channelIndex].channelName, list[channelIndex].channelCode);
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                titleListener.onTitleSelect(true, groupIndex);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back hides the list itself first, then tells the listener, and consumes the key.
                setVisibility(GONE);
                listener.onControlsHidden();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
