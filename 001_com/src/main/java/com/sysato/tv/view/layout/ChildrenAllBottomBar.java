/*
 * Builds a horizontal bar of a VIP state text and a pay button, sized from the screen height
 * against a 1080 base. The whole bar acts as the button: its selected state and its clicks are
 * passed on to the button.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tvbox.R;

/**
 * The bar under a paid catalogue: the VIP state and the button that opens the purchase.
 */
public class ChildrenAllBottomBar extends LinearLayout {
    public TextView vipStateText;
    public TextView payButton;

    public ChildrenAllBottomBar(Context context) {
        super(context);
        int h = context.getResources().getDisplayMetrics().heightPixels;
        setGravity(Gravity.CENTER_VERTICAL);
        // At h = 720 the bar is padded 60 px at the sides and 13 px above and below, and both
        // texts are 18 px.
        setPadding(h * 90 / 1080, h * 20 / 1080, h * 90 / 1080, h * 20 / 1080);
        vipStateText = new TextView(context);
        vipStateText.setTextColor(Color.WHITE);
        vipStateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 28 / 1080);
        addView(vipStateText);
        payButton = new TextView(context);
        payButton.setText(R.string.children_bar_pay);
        payButton.setTextColor(Color.WHITE);
        payButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 28 / 1080);
        payButton.setGravity(Gravity.CENTER);
        payButton.setBackgroundResource(R.drawable.video_detail_btn_item_bg_selector);
        payButton.setPadding(h * 30 / 1080, h * 10 / 1080, h * 30 / 1080, h * 10 / 1080);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = h * 30 / 1080;
        addView(payButton, params);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        payButton.setSelected(selected);
    }

    /**
     * Shows the button's highlight again after the VIP state has changed.
     */
    public void refreshState() {
        payButton.setSelected(isSelected());
    }

    @Override
    public boolean performClick() {
        // A click on the bar runs the button's click listener and returns whether the button had
        // one.
        return payButton.performClick();
    }
}
