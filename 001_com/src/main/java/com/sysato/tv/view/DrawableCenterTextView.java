/*
 * Centres a TextView's text together with its compound drawables by recomputing equal padding on
 * opposite sides during every layout. onLayout adds up the text width and the left and right
 * drawables with their gaps, and separately the text height and the top and bottom drawables with
 * theirs. It then sets each side's padding to half the space left over. setTextSize forces a new
 * layout, so the padding follows the new text size.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class DrawableCenterTextView extends TextView {
    public DrawableCenterTextView(Context context) {
        super(context);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        Drawable[] drawables = this.getCompoundDrawables();
        Drawable drawableLeft = drawables[0];
        Drawable drawableTop = drawables[1];
        Drawable drawableRight = drawables[2];
        Drawable drawableBottom = drawables[3];

        float bodyWidth = 0;
        float bodyHeight = 0;
        // Width measures the whole string in one run; height multiplies the line height by the
        // laid-out line count.
        String drawableText = this.getText().toString();
        float textWidth = this.getPaint().measureText(drawableText,
                0, drawableText.length());
        float textHeight = this.getLineHeight() * this.getLineCount();
        float drawableLeftWidth = 0;
        float drawableLeftPadding = 0;
        // Each side drawable adds its intrinsic width, the compound padding and 20 px more.
        // Example: text 100, left icon 40 and drawable padding 10 give a body 40 + 100 + 10 + 20 =
        // 170 px wide.
        float textPadding = 20;
        if (drawableLeft != null) {
            drawableLeftWidth += drawableLeft.getIntrinsicWidth();
            drawableLeftPadding += this.getCompoundDrawablePadding()
                    + textPadding;
        }
        float drawableRightWidth = 0;
        float drawableRightPadding = 0;

        if (drawableRight != null) {
            drawableRightWidth += drawableRight.getIntrinsicWidth() + 0;
            drawableRightPadding += this.getCompoundDrawablePadding()
                    + textPadding;
        }

        float bodyViewWidth = drawableLeftWidth;
        bodyViewWidth += drawableRightWidth;
        bodyViewWidth += textWidth;
        bodyViewWidth += drawableLeftPadding;
        bodyViewWidth += drawableRightPadding;

        bodyWidth = bodyViewWidth;

        // 获取Top Bottom Drawable的高度

        float drawableTopHeight = 0;
        float drawableBottomHeight = 0;
        float drawableTopPadding = 0;
        float drawableBottomPadding = 0;

        // Top and bottom drawables add their intrinsic height and the compound padding, without
        // the extra 20 px.
        if (drawableTop != null) {
            drawableTopHeight += drawableTop.getIntrinsicHeight() + 0;
            drawableTopPadding += this.getCompoundDrawablePadding();
        }

        if (drawableBottom != null) {
            drawableBottomHeight += drawableBottom.getIntrinsicHeight() + 0;
            drawableBottomPadding += this
                    .getCompoundDrawablePadding();
        }

        bodyHeight = textHeight;
        bodyHeight += drawableTopHeight;
        bodyHeight += drawableBottomHeight;
        bodyHeight += drawableTopPadding;
        bodyHeight += drawableBottomPadding;

        // The int cast applies to the difference before dividing. Example: in a 300 px wide view,
        // (300 - 170) / 2 = 65 px on each side; a body wider than the view gives negative padding.
        int leftPadding = (int) (this.getWidth() - bodyWidth) / 2;
        int toppadding = (int) (this.getHeight() - bodyHeight) / 2;

        // Left and right get the same value, as do top and bottom, so the content sits in the
        // middle of the view.
        this.setPadding(leftPadding, toppadding, leftPadding, toppadding);
    }

    /**
     * Requests layout so onLayout recomputes the centring padding for the new text size.
     */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        this.requestLayout();
    }


}
