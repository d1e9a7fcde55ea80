/*
 * Holds a single TextView and forwards tags and animations to it, so code that tags or animates
 * the item reaches the text as well. setShadowHeight reserves bottom padding of that height, which
 * shortens the text area.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShadowTextItem extends LinearLayout {

    public TextView textView;

    public ShadowTextItem(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setIncludeFontPadding(false);
        // The text fills the item less its padding.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    public void setShadowHeight(int h){
        setPadding(0, 0, 0, h);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        textView.setTag(tag);
    }

    @Override
    public void startAnimation(Animation animation) {
        super.startAnimation(animation);
        textView.startAnimation(animation);
    }
}
