/*
 * Builds a list row entirely in code. A horizontal row holds a 16:9 picture and a one-line title,
 * and a full-size frame view is stacked over that row. Every size comes from the screen width
 * measured against a 1920-pixel design. The three child views are public fields, so the owner
 * fills the picture and title and toggles the frame.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tvbox.R;

/**
 * A row of the ad loop list: the ad's picture and title, under a frame that shows while selected.
 */
public class AdItemView extends FrameLayout {
    public ImageView imageView;
    public TextView titleView;
    public View focusView;

    public AdItemView(Context context) {
        super(context);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The row is 120 design pixels high, scaled and truncated: on a screen 1280 pixels wide,
        // 120*1280/1920 = 80 px.
        int height = 120 * screenWidth / 1920;
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The picture is 16/9 of the row height, so an 80 px row gives 80*16/9 = 142 px wide after
        // truncation.
        row.addView(imageView, new LinearLayout.LayoutParams(height * 16 / 9, height));

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * screenWidth / 1920);
        titleView.setTextColor(getResources().getColor(R.color.white));
        titleView.setPadding(20 * screenWidth / 1920, 0, 0, 0);
        row.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        focusView = new View(context);
        focusView.setBackgroundResource(R.drawable.launcher_item_select_bg);
        // Added after the row, so it draws on top of the picture and the title.
        addView(focusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
