/*
 * A detail-page button with an icon and a label. The text size scales with screen height, 32 px at
 * 1080 high or 21 px at 720, and the background is a selector drawable, so the focus look comes
 * from its state.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;

        describeView.setIncludeFontPadding(false);
        describeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * height / 1080);
        setBackgroundResource(R.drawable.video_detail_btn_item_bg_selector);
    }

    /**
     * id is a string resource id for the label and resId is a drawable resource id for the icon.
     */
    public void setContent(int id, int resId) {
        iconView.setImageResource(resId);
        describeView.setText(id);
    }
}
