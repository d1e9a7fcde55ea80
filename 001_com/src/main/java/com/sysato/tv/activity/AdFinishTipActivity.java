/*
 * Shows a half-transparent prompt after an ad video ends, offering replay or next while counting
 * down from five seconds. onCreate builds AdFinishTipLayout in code and copies its four views into
 * fields before calling initViews, which preselects replay and starts the countdown. TimerHandler
 * ticks once a second through scheduleTick. When the count drops below zero it broadcasts
 * "ad_next" and closes, just as pressing next would. Remote keys move the selection between the
 * two buttons and Enter clicks the selected one, while back closes with RESULT_OK and sends no
 * broadcast.
 */
package com.sysato.tv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.layout.AdFinishTipLayout;
import com.sysato.tvbox.R;

import java.lang.ref.WeakReference;

public class AdFinishTipActivity extends Activity {
    private int screenWidth;// 屏幕宽
    private int screenHeight;// 屏幕高
    private TextView tipView;
    private TextView countdownView;
    private ImageView replayButton;
    private ImageView nextButton;
    /**
     * Seconds left. The value is shown before the first tick and decremented once per tick, so 5
     * appears first and 0 stays on screen for a full second before the value -1 triggers the
     * automatic next.
     */
    private int countdown = 5; //倒计时时长, 单位:秒
    private final TimerHandler timerHandler = new TimerHandler(this);

    /**
     * Requires the view fields that onCreate assigns. Replay starts selected, so an immediate
     * Enter replays, and the first tick is queued here.
     */
    private void initViews() {
        countdownView.setText(String.valueOf(countdown));
        replayButton.setSelected(true);
        replayButton.setOnClickListener(replayListener);
        nextButton.setOnClickListener(nextListener);
        tipView.setText(getString(R.string.ad_video_finish_tip));
        scheduleTick();
    }

    private View.OnClickListener replayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendAdBroadcast("ad_replay");
            finish();
        }
    };

    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendAdBroadcast("ad_next");
            finish();
        }
    };

    /**
     * Sends an implicit broadcast carrying only the action string; the receivers registered for
     * "ad_replay" or "ad_next" decide what follows.
     */
    private void sendAdBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    /**
     * initViews queues one tick and each tick queues at most one more, so no more than one tick
     * message is pending at a time.
     */
    private void scheduleTick() {
        timerHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * 处理遥控事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keycode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keycode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // The two buttons keep exactly one selection between them. Left only moves it
                    // from next to replay, and pressing left while replay is selected does
                    // nothing.
                    if (nextButton.isSelected()) {
                        nextButton.setSelected(false);
                        replayButton.setSelected(true);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (replayButton.isSelected()) {
                        replayButton.setSelected(false);
                        nextButton.setSelected(true);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // callOnClick runs the same listener as a click, so Enter broadcasts the
                    // selected action and finishes.
                    if (replayButton.isSelected()) {
                        replayButton.callOnClick();
                    } else if (nextButton.isSelected()) {
                        nextButton.callOnClick();
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // Back closes without any broadcast, and returning true keeps the default back
                    // handling from running as well.
                    setResult(RESULT_OK);
                    finish();
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.half_black);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        AdFinishTipLayout layout = new AdFinishTipLayout(this);
        setContentView(layout);
        layout.layoutViews(screenWidth, screenHeight);
        tipView = layout.tipView;
        countdownView = layout.timerView;
        replayButton = layout.replayView;
        nextButton = layout.nextView;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 删除hanler引用对象和所有的message
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Static, with a weak reference, so a queued tick does not keep a finished activity alive. If
     * the activity has been collected, the tick does nothing and the chain of ticks stops.
     */
    private static class TimerHandler extends Handler {
        WeakReference<AdFinishTipActivity> activityRef;

        private TimerHandler(AdFinishTipActivity activity) {
            activityRef = new WeakReference<AdFinishTipActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AdFinishTipActivity activity = activityRef.get();
            if (activity != null) {
                // Example: six ticks after the start at 5 the count reaches -1, so the view is
                // hidden, "ad_next" is sent and the activity finishes without scheduling another
                // tick.
                activity.countdown--;
                if (activity.countdown < 0) {
                    // 倒计时结束时，先隐藏,再执行下一步动作
                    activity.countdownView.setVisibility(View.GONE);
                    activity.sendAdBroadcast("ad_next");
                    activity.finish();
                } else {
                    activity.countdownView.setVisibility(View.VISIBLE);
                    activity.countdownView.setText(String.valueOf(activity.countdown));
                    activity.scheduleTick();
                }
            }
        }
    }
}
