/*
 * Shows a countdown label over a splash ad and gates clicks on it by elapsed seconds. start resets
 * the count and runs tick at once. tick reposts itself every second on the main looper and hides
 * the view once elapsed reaches duration. The wrapping click listener set in the constructor
 * forwards to the caller's listener only when elapsed is greater than skipInterval.
 */
package com.sysato.tv.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The splash ad's skip tip: hidden until start(), then a per-second countdown of the duration
 * beside the tip text. A click is passed on only once the skip interval has run out.
 */
public class SkipView extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String skipString = "";
    private int skipInterval;
    private int duration;
    /**
     * Number of ticks already run; start runs the first tick at once, so it is 1 as soon as the
     * countdown appears.
     */
    private int elapsed;
    private View.OnClickListener clickListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (elapsed >= duration) {
                setVisibility(GONE);
                return;
            }
            // With duration 5, the label shows 5, 4, 3, 2, 1 a second apart, and the next tick
            // hides it.
            setText(skipString + " " + (duration - elapsed));
            elapsed++;
            handler.postDelayed(this, 1000);
        }
    };

    public SkipView(Context context) {
        super(context);
        setVisibility(GONE);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x99000000);
        setPadding(24, 12, 24, 12);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        // super is called so this internal listener is installed; the override below only stores
        // the caller's listener.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With skipInterval 3, elapsed reaches 4 three seconds after start, and only then
                // does a click pass through.
                if (clickListener != null && elapsed > skipInterval) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setSkipString(String skipString) {
        this.skipString = skipString;
    }

    public void setSkipInterval(int seconds) {
        this.skipInterval = seconds;
    }

    public void setDuration(int seconds) {
        this.duration = seconds;
    }

    public void start() {
        // Removing any pending tick stops a restart from running two countdowns at once.
        handler.removeCallbacks(tick);
        elapsed = 0;
        setVisibility(VISIBLE);
        setFocusable(true);
        tick.run();
    }
}
