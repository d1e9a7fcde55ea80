/*
 * Lays out a launcher tile made of a background view, an icon and a text label, and picks sizes
 * and positions by layoutType. measureChildren computes the child sizes into fields, and
 * layoutChildren turns them into the rects built by createRects. onMeasure and onLayout then apply
 * those sizes and rects to the three children, so the fields must be filled before those two run.
 * Selection plays a grow or shrink view animation that keeps its end state, and layoutType 1 also
 * raises the tile above its siblings.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tvbox.R;

public class TopAssistantItemView extends BaseTvItemView {
    private ImageView iconView;

    private TextView labelView;
    private View bgView;
    private int iconWidth, iconHeight;
    private int labelWidth, labelHeight;
    private int contentWidth, contentHeight;

    /**
     * Grid position of this tile, stored and returned as-is by the setters and getters.
     */
    private int column, raw;

    /**
     * Selects the branch in measureChildren, layoutChildren and setSelected. Any value other than
     * 0 and 1 matches no case, so sizes and rects keep their previous values and setSelected does
     * nothing, not even calling super.
     */
    private int layoutType;

    private Rect boundsRect, iconRect, labelRect;

    /**
     * When true, the next deselection skips the shrink animation; setSelected clears it on every
     * call, so it affects one call only.
     */
    private boolean ignoreUnselect;

    /**
     * Left padding of the selection background drawable, applied on all four sides so the children
     * sit inside the drawable's padded area.
     */
    private int padding;

    public TopAssistantItemView(Context context) {
        this(context, null);
    }

    public TopAssistantItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bgView = new View(context);
        addView(bgView);

        iconView = new ImageView(context);
        addView(iconView);

        labelView = new TextView(context);
        addView(labelView);

        this.setBackgroundResource(R.drawable.launcher_item_select_bg);


        // Reads the padding of the drawable set just above, so the background must be assigned
        // first or getBackground returns nothing to read.
        Rect padding = new Rect();
        getBackground().getPadding(padding);
        this.padding = padding.left;
        this.setPadding(this.padding, this.padding, this.padding, this.padding);
    }

    @Override
    public void measureChildren() {
        switch (layoutType) {
            case 0:
                contentHeight = viewHeight;
                contentWidth = viewWidth;

                // Square icon at 43% of the content height: a viewHeight of 200 gives an 86 by 86
                // icon after truncation.
                iconHeight = (int) (contentHeight * 0.43f);
                iconWidth = iconHeight;

                // Label height scales from a 1080-line reference: 38 px on a 1080 screen, and 25
                // on a 720 screen (27360/1080, truncated).
                labelHeight = screenHeight * 38 / 1080;

                // Width is left unspecified so the label reports the width its text needs, which
                // layoutChildren uses to center it.
                labelView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(labelHeight,
                                MeasureSpec.EXACTLY));
                labelWidth = labelView.getMeasuredWidth();

                break;

            case 1:
                contentHeight = viewHeight;
                // In this layout the content box is widened by the background padding.
                contentWidth = viewWidth + padding;

                // The icon takes its natural size here instead of a fraction of the tile height.
                iconView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                iconWidth = iconView.getMeasuredWidth();
                iconHeight = iconView.getMeasuredHeight();

                labelHeight = screenHeight * 40 / 1080;

                labelView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(labelHeight,
                                MeasureSpec.EXACTLY));
                labelWidth = labelView.getMeasuredWidth();

                break;
        }
    }

    @Override
    public void setupViews(Context context) {
    }

    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        // Needs createRects to have run, or these rect fields are null.
        boundsRect.left = 0;
        boundsRect.right = boundsRect.left + contentWidth;
        boundsRect.top = 0;
        boundsRect.bottom = boundsRect.top + contentHeight;

        switch (layoutType) {
            case 0:
                iconRect.left = (contentWidth - iconWidth) / 2;
                iconRect.right = iconRect.left + iconWidth;
                // Centers the stack of icon, gap and label vertically: viewHeight 200, icon 86,
                // label 38 and spacing 10 give a top of 33, so the label spans 129 to 167.
                iconRect.top = (viewHeight - iconHeight - labelHeight - spacing) / 2;
                iconRect.bottom = iconRect.top + iconHeight;

                // Horizontal centering within the content width: contentWidth 300 and labelWidth
                // 100 give a left of 100.
                labelRect.left = (contentWidth - labelWidth) / 2;
                labelRect.right = labelRect.left + labelWidth;
                labelRect.top = iconRect.bottom + spacing;
                labelRect.bottom = labelRect.top + labelHeight;

                break;

            case 1:
                iconRect.left = (contentWidth - iconWidth) / 2;
                iconRect.right = iconRect.left + iconWidth;
                // Same stacking as layout 0, but innerPadding is the gap.
                iconRect.top = (viewHeight - iconHeight - labelHeight - innerPadding) / 2;
                iconRect.bottom = iconRect.top + iconHeight;

                labelRect.left = (contentWidth - labelWidth) / 2;
                labelRect.right = labelRect.left + labelWidth;
                labelRect.top = iconRect.bottom + innerPadding;
                labelRect.bottom = labelRect.top + labelHeight;
                break;
        }
    }

    @Override
    public void createRects() {
        boundsRect = new Rect();
        iconRect = new Rect();
        labelRect = new Rect();
    }

    @Override
    public void onRelease(Context context) {
    }

    @Override
    public void onDetach() {
    }

    public int getColumn() {
        return column;
    }

    public int getRaw() {
        return raw;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        layoutChild(bgView, boundsRect);
        layoutChild(iconView, iconRect);
        layoutChild(labelView, labelRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the sizes measureChildren stored, so it must already have run for this pass.
        measureChildSize(bgView, contentWidth, contentHeight);
        measureChildSize(iconView, iconWidth, iconHeight);
        measureChildSize(labelView, labelWidth, labelHeight);
        // The view reports viewWidth by viewHeight whatever the incoming specs ask for.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void setRaw(int raw) {
        this.raw = raw;
    }

    @Override
    public void setSelected(boolean selected) {
        switch (layoutType) {
            case 0:
                if (selected) {
                    // setFillAfter keeps the tile at the animation's end state instead of snapping
                    // back when it finishes.
                    Animation startAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.select_item);
                    startAnimation.setFillAfter(true);
                    startAnimation(startAnimation);
                } else {
                    if(!ignoreUnselect) {
                        Animation startAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.unselect_item);
                        startAnimation.setFillAfter(true);
                        startAnimation(startAnimation);
                    }
                }
                ignoreUnselect = false;
                super.setSelected(selected);
                break;
            case 1:
                if (selected) {
                    Animation startAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.select_item);
                    startAnimation.setFillAfter(true);
                    startAnimation(startAnimation);
                    // Moves this tile last in the parent's drawing order so the animated tile is
                    // not covered by neighbours.
                    bringToFront();
                } else {
                    if(!ignoreUnselect) {
                        Animation startAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.unselect_item);
                        startAnimation.setFillAfter(true);
                        startAnimation(startAnimation);
                    }
                }
                ignoreUnselect = false;
                super.setSelected(selected);
                break;
        }
    }

}
