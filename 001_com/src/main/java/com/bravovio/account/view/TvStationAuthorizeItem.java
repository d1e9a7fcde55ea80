/*
 * An item view that inflates an icon and a text; its text size follows the screen height, and the
 * text gains a drop shadow while the item is selected.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovio.account.R;

public class TvStationAuthorizeItem extends LinearLayout {

    private ImageView iconView;
    private TextView textView;

    public TvStationAuthorizeItem(Context context) {
        this(context, null);
    }

    public TvStationAuthorizeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.tvstation_authorize_item_layout, this);
        iconView = (ImageView) findViewById(R.id.item_icon);
        textView = (TextView) findViewById(R.id.item_text);
        // Text size in pixels is 30/1080 of the display height: a 720-pixel-high display gives 20
        // px, and 1080 gives 30 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDisplayMetrics().heightPixels * 30/1080);

    }

    public void setIconAndText(int iconSrc, String text) {
        iconView.setImageResource(iconSrc);
        textView.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selected adds a shadow of radius 5 offset by 10,10 in the
        // tv_station_authorize_item_text_shadow_color colour; radius 0 with a transparent colour
        // removes it.
        if (selected) {
            textView.setShadowLayer(5, 10, 10,
                    getResources().getColor(R.color.tv_station_authorize_item_text_shadow_color));
        } else {
            textView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
    }
}
