/*
 * Builds a detail-page button from an inflated layout that holds an icon and a description text.
 * The constructor sizes the text to the screen height and sets a selector background, and
 * setContent fills both views from resource ids.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tvbox.R;

public class VideoDetailBtnItem extends ConstraintLayout {

    private TextView describeView;
    private ImageView iconView;

    public VideoDetailBtnItem(Context context) {
        this(context, null);
    }

    public VideoDetailBtnItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.video_detail_btn_layout, this);
        describeView = (TextView) findViewById(R.id.detail_btn_describe);
        iconView = (ImageView) findViewById(R.id.detail_btn_icon);

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        //32px on a 1080-pixel-high screen
        describeView.setIncludeFontPadding(false);
        describeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 32 / 1080);

        setBackgroundResource(R.drawable.video_detail_btn_item_bg_selector);
    }


    public void setContent(@StringRes int text, @DrawableRes int icon) {
        // Both arguments are resource ids rather than loaded values, so the icon and text resolve
        // against the current resources.
        iconView.setImageResource(icon);
        describeView.setText(text);
    }
}
