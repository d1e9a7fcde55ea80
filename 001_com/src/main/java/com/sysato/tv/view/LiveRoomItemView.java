/*
 * Builds, in code, a horizontal row with an index text and a single-line title text. Every size is
 * scaled from a 1920-pixel-wide design to the actual screen width. Callers fill indexView and
 * titleView directly.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tvbox.R;

/**
 * A row of the live room list: the room's number and its title; the frame shows while selected.
 */
public class LiveRoomItemView extends LinearLayout {
    public TextView indexView;
    public TextView titleView;

    public LiveRoomItemView(Context context) {
        super(context);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.launcher_item_select_bg);
        // Multiplying before dividing keeps integer precision. On a 1280-pixel screen the row is
        // 100 * 1280 / 1920 = 66 pixels, because the division truncates 66.67.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 100 * screenWidth / 1920));

        indexView = new TextView(context);
        indexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * screenWidth / 1920);
        indexView.setTextColor(getResources().getColor(R.color.white));
        // 40 design pixels on the left and 30 on the right, scaled like the height.
        indexView.setPadding(40 * screenWidth / 1920, 0, 30 * screenWidth / 1920, 0);
        addView(indexView);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * screenWidth / 1920);
        titleView.setTextColor(getResources().getColor(R.color.white));
        addView(titleView);
    }
}
