/*
 * Lays out a full-screen picture with a horizontally scrolling row of items along its bottom, plus
 * loading and error overlays, and switches between these three states. Children are added in
 * drawing order, so the loading view covers the error view, and the error view covers the row.
 * Sideways keys go to itemContainer, which is tied to the scroller so it can scroll it; up and
 * down are never used.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.sysato.tv.view.StateErrorView;
import com.sysato.tv.view.StateLoadingView;

/**
 * A special list page: a background picture with one scrolling row of videos over it.
 */
public class SpecialPageLayout extends FrameLayout {
    public ImageView backgroundView;
    public HorizontalScrollView scrollView;
    public DirectionLinearLayout itemContainer;
    private final StateLoadingView loadingView;
    private final StateErrorView errorView;

    public SpecialPageLayout(Context context) {
        super(context);
        int h = context.getResources().getDisplayMetrics().heightPixels;
        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        itemContainer = new DirectionLinearLayout(context);
        // Linked so the container can scroll its scroller as its focus moves.
        itemContainer.setHorizontalScrollView(scrollView);
        scrollView.addView(itemContainer);
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        rowParams.setMargins(h * 90 / 1080, 0, h * 90 / 1080, h * 80 / 1080);
        addView(scrollView, rowParams);

        errorView = new StateErrorView(context);
        errorView.setVisibility(GONE);
        // Added after the row and before the loading view, so it covers the row and is covered by
        // the loading view.
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingView = new StateLoadingView(context);
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showLoading() {
        errorView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
    }

    /**
     * Hides only the loading view; the error view and the row keep whatever visibility they had.
     */
    public void hideLoading() {
        loadingView.setVisibility(GONE);
    }

    public void showContent() {
        loadingView.setVisibility(GONE);
        errorView.setVisibility(GONE);
        scrollView.setVisibility(VISIBLE);
    }

    public void showError() {
        loadingView.setVisibility(GONE);
        // INVISIBLE keeps the row's space in the layout while it is hidden behind the error view.
        scrollView.setVisibility(INVISIBLE);
        errorView.setVisibility(VISIBLE);
        // Selected so the error view shows as highlighted, since it becomes the focus target in
        // getCurrentFocusView.
        errorView.setSelected(true);
    }

    public View getCurrentFocusView() {
        // While the error view is visible, it takes the focus; otherwise the container reports its
        // own focused item.
        return errorView.getVisibility() == VISIBLE ? errorView : itemContainer.getCurrentFocusView();
    }

    public boolean KeyTop() {
        // This page has a single row, so vertical keys are left to the caller.
        return false;
    }

    public boolean KeyBottom() {
        return false;
    }

    public boolean KeyLeft() {
        return itemContainer.KeyLeft();
    }

    public boolean KeyRight() {
        return itemContainer.KeyRight();
    }
}
