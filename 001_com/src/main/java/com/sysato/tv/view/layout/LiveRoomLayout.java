/*
 * Builds a paged-grid screen in code and routes remote-control keys between its back button and
 * its pager. Sizes are scaled from the screen height against a 1080-pixel reference. One flag,
 * backFocused, decides which of the two children shows the highlight, and every key handler and
 * updateFocus read it. The highlight only appears while the layout itself is selected. Key methods
 * return true when they used the key and false to let the caller act.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;

/**
 * A paged grid screen: back button and title on top, the pager in the middle with an arrow on
 * each side. Up from the pager focuses the back button; down returns to the pager.
 */
public class LiveRoomLayout extends FrameLayout {
    public View backButton;
    public TextView titleView;
    public ImageView leftArrow, rightArrow;
    public DirectionViewPager viewPager;
    private boolean backFocused;

    public LiveRoomLayout(Context context) {
        super(context);
        // Every size is h times a 1080-based value; for h = 720, top is 120*720/1080 = 80 and side
        // is 60, so a lower-resolution screen keeps the same proportions.
        int h = context.getResources().getDisplayMetrics().heightPixels;
        int top = h * 120 / 1080;
        int side = h * 90 / 1080;

        ImageView back = new ImageView(context);
        back.setImageResource(R.drawable.page_back);
        back.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams backParams = new LayoutParams(h * 60 / 1080, h * 60 / 1080);
        backParams.leftMargin = side;
        backParams.topMargin = h * 30 / 1080;
        addView(back, backParams);
        backButton = back;

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 44 / 1080);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        titleParams.topMargin = h * 30 / 1080;
        addView(titleView, titleParams);

        viewPager = new DirectionViewPager(context, null);
        LayoutParams pagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The pager is inset by side on both edges, which leaves room for the arrows in those
        // margins, and by top, which clears the back button and title.
        pagerParams.setMargins(side, top, side, h * 40 / 1080);
        addView(viewPager, pagerParams);

        leftArrow = addArrow(context, R.drawable.page_arrow_left, Gravity.LEFT | Gravity.CENTER_VERTICAL, h);
        rightArrow = addArrow(context, R.drawable.page_arrow_right, Gravity.RIGHT | Gravity.CENTER_VERTICAL, h);
        leftArrow.setVisibility(GONE);
    }

    private ImageView addArrow(Context context, int image, int gravity, int h) {
        ImageView arrow = new ImageView(context);
        arrow.setImageResource(image);
        LayoutParams params = new LayoutParams(h * 40 / 1080, h * 80 / 1080, gravity);
        params.leftMargin = params.rightMargin = h * 20 / 1080;
        addView(arrow, params);
        return arrow;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateFocus();
    }

    private void updateFocus() {
        // Both children follow the layout's own selection, so deselecting the layout clears the
        // highlight from both, whatever backFocused holds.
        backButton.setSelected(isSelected() && backFocused);
        viewPager.setSelected(isSelected() && !backFocused);
    }

    /**
     * Puts the highlight back where the focus was, after another screen has been on top.
     */
    public void onActivityResume() {
        updateFocus();
    }

    public void refresh() {
        updateFocus();
    }

    public View getCurrentView() {
        return backFocused ? backButton : viewPager.getCurrentView();
    }

    /**
     * The pager is asked first. Only when it cannot move up itself does focus jump to the back
     * button, and the key still counts as used. When the back button already has focus, false
     * hands the key to the caller.
     */
    public boolean KeyTop() {
        if (backFocused) {
            return false;
        }
        if (!viewPager.KeyTop()) {
            backFocused = true;
            updateFocus();
        }
        return true;
    }

    /**
     * From the back button, down returns to the pager without moving inside it; otherwise the
     * pager decides.
     */
    public boolean KeyBottom() {
        if (backFocused) {
            backFocused = false;
            updateFocus();
            return true;
        }
        return viewPager.KeyBottom();
    }

    public boolean KeyLeft() {
        // Sideways keys do nothing while the back button has focus or before the pager has an
        // adapter; the order of the checks keeps viewPager.KeyLeft from running in those cases.
        return !backFocused && viewPager.getAdapter() != null && viewPager.KeyLeft();
    }

    public boolean KeyRight() {
        return !backFocused && viewPager.getAdapter() != null && viewPager.KeyRight();
    }
}
