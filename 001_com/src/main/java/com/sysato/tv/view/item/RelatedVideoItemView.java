/*
 * Lays out a fixed-size cover with a one-line centred title under it, both sized from the screen
 * height against a 1080 base. The item's selected state is passed on to the cover so that the
 * cover's selector background shows it.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tvbox.R;

/**
 * A related video on the detail page: its cover above its title. Clicks go to the cover.
 */
public class RelatedVideoItemView extends LinearLayout {
    public ImageView coverView;
    public TextView titleView;

    public RelatedVideoItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Sizes scale as h * n / 1080, with the integer division after the multiply; at h = 720
        // the cover is 133 by 186 with 4 px padding.
        int h = context.getResources().getDisplayMetrics().heightPixels;
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setBackgroundResource(R.drawable.video_detail_btn_item_bg_selector);
        coverView.setPadding(h * 6 / 1080, h * 6 / 1080, h * 6 / 1080, h * 6 / 1080);
        addView(coverView, new LayoutParams(h * 200 / 1080, h * 280 / 1080));
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(h * 200 / 1080, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        coverView.setSelected(selected);
    }
}
