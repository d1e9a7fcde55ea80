/*
 * Replaces every scroll duration a caller passes with one fixed value, so animated page changes
 * always run for the same time.
 */
package com.sysato.tv.view.pager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose page scrolls always take the same duration, set with setScrollDuration.
 */
public class FixedSpeedScroller extends Scroller {
    /**
     * In milliseconds, as Scroller expects; 800 until setScrollDuration changes it.
     */
    private int duration = 800;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is ignored and the stored one is used instead.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
