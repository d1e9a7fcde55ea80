/*
 * Inflates a row with a title and an icon, exposes both views for the owner to fill, and sizes the
 * title at 40/1080 of BaseItemView.screenHeight, so 26 px on a 720 px high screen.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tvbox.R;

public class ShortNewsLeftItem extends LinearLayout {
    public TextView titleView;
    public ImageView iconView;

    public ShortNewsLeftItem(Context context) {
        this(context, null);
    }

    public ShortNewsLeftItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.short_news_item_left, this);
        titleView = (TextView) findViewById(R.id.item_left_tab);
        iconView = (ImageView) findViewById(R.id.item_left_icon);

        titleView.setIncludeFontPadding(false);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseItemView.screenHeight * 40 / 1080);
    }
}
