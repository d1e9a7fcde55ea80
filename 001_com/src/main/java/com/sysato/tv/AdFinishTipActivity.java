/*
 * Shows a tip after a video ad ends, with replay and next buttons and a countdown. It reports the
 * choice by broadcasting an action-only intent, "ad_replay" or "ad_next", and then finishes.
 * FinishHandler ticks once a second from 5. When the count drops below zero, it broadcasts
 * "ad_next" by itself. Which button is selected decides what Enter does, and the D-pad moves that
 * selection. onDestroy clears any pending tick.
 */
package com.sysato.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.AdFinishView;
import com.sysato.tvbox.R;

import java.lang.ref.WeakReference;

/**
 * 视频广告播放结束的提示窗口
 */
public class AdFinishTipActivity extends Activity {

    private int screenHeight;
    private int screenWidth;

    private TextView titleView;
    private TextView countdownView;

    private ImageView replayButton;
    private ImageView nextButton;

    /**
     * Countdown start value. With 5, the numbers 5 to 0 are shown, and the sixth tick, about six
     * seconds in, triggers "ad_next".
     */
    private int secondsLeft = 5;

    /**
     * Holds the activity weakly so that a queued delayed message does not keep a finished activity
     * in memory. Ticks after the activity is collected are simply dropped.
     */
    private static class FinishHandler extends Handler {

        WeakReference<AdFinishTipActivity> activityRef;

        private FinishHandler(AdFinishTipActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AdFinishTipActivity activity = activityRef.get();
            if (null != activity) {
                --activity.secondsLeft;
                // Running out of time acts like pressing next.
                if (activity.secondsLeft < 0) {
                    activity.countdownView.setVisibility(View.GONE);
                    activity.sendAdAction("ad_next");

                    activity.finish();
                }
                else {
                    activity.countdownView.setVisibility(View.VISIBLE);
                    activity.countdownView.setText(String.valueOf(activity.secondsLeft));

                    // Each tick schedules the next one, so at most one tick is pending at a time.
                    activity.scheduleTick();
                }
            }
        }
    }

    private final FinishHandler tipHandler = new FinishHandler(this);

    private View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendAdAction("ad_replay");
            finish();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendAdAction("ad_next");
            finish();
        }
    };

    private void setupViews() {
        countdownView.setText(String.valueOf(secondsLeft));

        // Replay starts out selected, so Enter defaults to replay until the user presses right.
        replayButton.setSelected(true);
        replayButton.setOnClickListener(replayClickListener);
        nextButton.setOnClickListener(nextClickListener);

        titleView.setText(getString(R.string.ad_video_finish_tip));

        scheduleTick();
    }

    /**
     * The intent carries only the action string, with no extras or target. Receivers have to match
     * on the action.
     */
    private void sendAdAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    private void scheduleTick() {
        tipHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        boolean handled = false;

        if (KeyEvent.ACTION_DOWN == action) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Enter is not marked handled here, so the event still goes on to
                    // super.dispatchKeyEvent.
                    if (replayButton.isSelected()) {
                        replayButton.callOnClick();
                    }
                    else if (nextButton.isSelected()) {
                        nextButton.callOnClick();
                    }

                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (replayButton.isSelected()) {
                        replayButton.setSelected(false);
                        nextButton.setSelected(true);
                    }

                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (nextButton.isSelected()) {
                        nextButton.setSelected(false);
                        replayButton.setSelected(true);
                    }

                    break;

                // Back finishes with RESULT_OK and broadcasts nothing, so neither replay nor next
                // is signalled.
                case KeyEvent.KEYCODE_BACK:
                    setResult(RESULT_OK);
                    finish();
                    handled = true;

                    break;
            }
        }

        return handled ? handled : super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.color.half_black);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        AdFinishView adView = new AdFinishView(this);
        setContentView(adView);
        // Gets the display size in pixels, read in onCreate, after it becomes the content view.
        adView.layout(screenWidth, screenHeight);

        titleView = adView.titleView;
        countdownView = adView.countdownView;
        replayButton = adView.replayButton;
        nextButton = adView.nextButton;

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the pending tick so a destroyed but still reachable activity cannot broadcast
        // "ad_next" or call finish again.
        tipHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
