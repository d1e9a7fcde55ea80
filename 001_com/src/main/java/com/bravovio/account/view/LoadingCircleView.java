/*
 * Spins itself while attached to a window: a Runnable adds 10 degrees to the rotation and reposts
 * itself every 30 ms, so one turn takes 36 steps, at least about 1.1 s.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 自动旋转的加载动画
 */
public class LoadingCircleView extends AppCompatImageView {

    private int angle = 0;

    public LoadingCircleView(Context context) {
        this(context, null);
    }

    public LoadingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a repeated attach from starting a second loop.
        removeCallbacks(rotateTask);
        postDelayed(rotateTask, 30);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop so no callbacks run once the view is detached.
        removeCallbacks(rotateTask);
    }

    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            angle += 10;
            setRotation(angle);
            removeCallbacks(rotateTask);
            postDelayed(rotateTask, 30);
        }
    };
}
