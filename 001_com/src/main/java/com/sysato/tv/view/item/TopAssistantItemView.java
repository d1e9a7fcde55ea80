/*
 * Lays out an icon above a text label, centered over a frame view, in one of two sizing modes.
 * calculateSizes works out the frame, icon and label sizes for the current mode. computeLayout
 * turns those sizes into rects, centering the icon and label as one block. onMeasure and onLayout
 * apply the sizes and rects to the three children after the base class's own pass. setSelected
 * scales the item up or down with animations, and it updates the selected state only in modes 0
 * and 1.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tvbox.R;

public class TopAssistantItemView extends BaseItemView {
    private Rect frameRect;
    private View frameView;
    private Rect labelRect;
    private int labelHeight;
    private int labelWidth;
    private TextView labelView;
    private Rect iconRect;
    private ImageView iconView;
    private int iconWidth;
    private int iconHeight;
    private int raw;
    private int column;
    private int itemWidth;
    private int itemHeight;
    private int padding;
    private int mode;
    /**
     * When true, the next unselect skips its shrink animation; every setSelected call that reaches
     * a handled mode clears it.
     */
    private boolean skipNextAnimation;

    public TopAssistantItemView(Context context) {
        this(context, null);
    }

    public TopAssistantItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameView = new View(context);
        // The children are added frame, icon, label, so the frame draws below the other two.
        addView(frameView);
        iconView = new ImageView(context);
        addView(iconView);
        labelView = new TextView(context);
        addView(labelView);

        this.setBackgroundResource(R.drawable.launcher_item_select_bg);
        Rect outPadding = new Rect();
        // The selection background's left inset is applied as padding on all four sides, so the
        // content sits inside the drawn border.
        getBackground().getPadding(outPadding);
        padding = outPadding.left;
        setPadding(padding, padding, padding, padding);
    }

    @Override
    public void initRects() {
        frameRect = new Rect();
        iconRect = new Rect();
        labelRect = new Rect();
    }

    @Override
    public void calculateSizes() {
        switch (mode) {
            case 0:
                itemWidth = viewWidth;
                itemHeight = viewHeight;

                // Mode 0 makes the icon a square 43% of the item height; a height of 300 gives 129
                // after truncation.
                iconHeight = (int) (itemHeight * 0.43f);
                iconWidth = iconHeight;

                // The label height scales with the screen height (38 at 1080, 25 at 720), and the
                // label keeps the natural width of its text at that height.
                labelHeight = screenHeight * 38 / 1080;
                labelView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));
                labelWidth = labelView.getMeasuredWidth();
                break;
            case 1:
                // Mode 1 widens the item by the padding and keeps the icon at its natural drawable
                // size.
                itemWidth = viewWidth + padding;
                itemHeight = viewHeight;

                iconView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                iconWidth = iconView.getMeasuredWidth();
                iconHeight = iconView.getMeasuredHeight();

                labelHeight = screenHeight * 40 / 1080;
                labelView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));
                labelWidth = labelView.getMeasuredWidth();
                break;
        }
    }

    @Override
    public void prepareContext(Context context) {

    }

    @Override
    public void releaseContext(Context context) {

    }

    @Override
    public void computeLayout(boolean changed, int l, int t, int r, int b) {
        frameRect.left = 0;
        frameRect.right = frameRect.left + itemWidth;
        frameRect.top = 0;
        frameRect.bottom = frameRect.top + itemHeight;

        switch (mode) {
            case 0:
                // The icon, the spacing and the label are centered as one block within viewHeight:
                // with viewHeight 300, icon 129, label 38 and spacing 20, the top is (300-187)/2 =
                // 56, the icon spans 56-185 and the label spans 205-243.
                iconRect.left = (itemWidth - iconWidth) / 2;
                iconRect.right = iconRect.left + iconWidth;
                iconRect.top = (viewHeight - iconHeight - labelHeight - bigIconTextSpacing) / 2;
                iconRect.bottom = iconRect.top + iconHeight;

                labelRect.left = (itemWidth - labelWidth) / 2;
                labelRect.right = labelRect.left + labelWidth;
                labelRect.top = iconRect.bottom + bigIconTextSpacing;
                labelRect.bottom = labelRect.top + labelHeight;
                break;
            case 1:
                // This is the same centering as mode 0 but with iconTextSpacing; the horizontal
                // centering uses itemWidth, which in this mode includes the extra padding.
                iconRect.left = (itemWidth - iconWidth) / 2;
                iconRect.right = iconRect.left + iconWidth;
                iconRect.top = (viewHeight - iconHeight - labelHeight - iconTextSpacing) / 2;
                iconRect.bottom = iconRect.top + iconHeight;

                labelRect.left = (itemWidth - labelWidth) / 2;
                labelRect.right = labelRect.left + labelWidth;
                labelRect.top = iconRect.bottom + iconTextSpacing;
                labelRect.bottom = labelRect.top + labelHeight;
                break;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The base pass runs first, and then the children are placed from the rects that
        // computeLayout filled.
        super.onLayout(changed, l, t, r, b);

        layoutView(frameView, frameRect);
        layoutView(iconView, iconRect);
        layoutView(labelView, labelRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the base measure, the children get exact sizes from the values calculateSizes
        // stored, and the view reports viewWidth x viewHeight even though mode 1 makes the frame
        // wider.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureView(frameView, itemWidth, itemHeight);
        measureView(iconView, iconWidth, iconHeight);
        measureView(labelView, labelWidth, labelHeight);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public void reset() {

    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRaw() {
        return raw;
    }

    public void setRaw(int raw) {
        this.raw = raw;
    }

    @Override
    public void setSelected(boolean selected) {
        switch (mode) {
            case 0:
                if (selected) {
                    Animation scaleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.select_item);
                    scaleAnim.setFillAfter(true);
                    startAnimation(scaleAnim);
                } else if (skipNextAnimation){
                    //skip
                } else {
                    Animation scaleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.unselect_item);
                    scaleAnim.setFillAfter(true);
                    startAnimation(scaleAnim);
                }
                break;
            case 1:
                if (selected) {
                    Animation scaleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.select_item);
                    scaleAnim.setFillAfter(true);
                    startAnimation(scaleAnim);
                    // Only mode 1 raises the selected item above its siblings, so its scaled form
                    // is not covered by them.
                    bringToFront();
                } else if (skipNextAnimation) {
                    //skip
                } else {
                    Animation scaleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.unselect_item);
                    scaleAnim.setFillAfter(true);
                    startAnimation(scaleAnim);
                }
                break;
            default:
                // Any other mode returns before super.setSelected, so neither an animation nor the
                // selected state changes.
                return;
        }
        skipNextAnimation = false;
        super.setSelected(selected);
    }
}
