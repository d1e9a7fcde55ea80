/*
 * First-login prompt with a title, a message and two choices, login and skip, driven by a TV
 * remote. onCreate scales the text and margins to the screen width, marks login as selected, and
 * sets up skip to open LauncherActivity. dispatchKeyEvent handles every key event itself: left and
 * right move the selected flag between the two choices, and centre or enter clicks whichever one
 * is selected. The selected flag, not view focus, decides which action runs.
 */
package com.sysato.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.homepage.LauncherActivity;
import com.sysato.tvbox.R;
import com.bravovio.web.Response;
import com.bravovio.web.ResponseCallback;

public class FirstLoginTipActivity extends Activity {
    /**
     * Width of the default display in pixels, read once in onCreate; every size below is scaled
     * from it.
     */
    private int screenWidth = 0;

    private TextView titleView;
    private TextView contentView;
    private TextView loginButton;
    private TextView skipButton;
    private ResponseCallback tipCallback = new ResponseCallback() {

        @Override
        public void onResponse(Response response) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_login_tip);

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        titleView = (TextView) findViewById(R.id.tip_title);
        // Sizes are given for a 960-pixel-wide screen and scaled with integer division; on a
        // 1920-pixel screen the title is 140 px, and the body text, buttons and line spacing are
        // 60 px.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70 * screenWidth / 960);
        contentView = (TextView) findViewById(R.id.tip_content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * screenWidth / 960);
        // setLineSpacing adds this many extra pixels between lines and keeps the multiplier at 1.
        contentView.setLineSpacing(30 * screenWidth / 960, 1);

        loginButton = (TextView) findViewById(R.id.login);
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * screenWidth / 960);
        // Login starts selected, so pressing centre or enter at once goes to login rather than
        // skip.
        loginButton.setSelected(true);
        LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) loginButton
                .getLayoutParams();
        // The button's existing layout params are reused and must be LinearLayout params, or the
        // cast throws ClassCastException.
        btnParams.setMargins(0, 0, 80 * screenWidth / 960, 30 * screenWidth / 960);
        loginButton.setLayoutParams(btnParams);
        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        skipButton = (TextView) findViewById(R.id.skip);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * screenWidth / 960);
        btnParams = (LinearLayout.LayoutParams) skipButton
                .getLayoutParams();
        btnParams.setMargins(0, 0, 30 * screenWidth / 960, 30 * screenWidth / 960);
        skipButton.setLayoutParams(btnParams);
        skipButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FirstLoginTipActivity.this, LauncherActivity.class);
                // The welcome_ad_action extra is passed on to the launcher only when it is present
                // and not empty.
                if (!TextUtils.isEmpty(FirstLoginTipActivity.this.getIntent().getStringExtra(
                        "welcome_ad_action"))) {
                    intent.putExtra("welcome_ad_action", FirstLoginTipActivity.this.getIntent()
                            .getStringExtra("welcome_ad_action"));
                }
                startActivity(intent);
                // Finishing removes this tip from the back stack, so pressing back in the launcher
                // does not return here.
                finish();
            }
        });

        initLayout();
    }

    private void initLayout() {

    }

    /**
     * Only key-down events are acted on. Because true is returned for every event, back included,
     * no key reaches the default handling, and back does not close this screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (loginButton.isSelected()) {
                    loginButton.callOnClick();
                } else {
                    skipButton.callOnClick();
                }
                break;
            // Left moves the selection from login to skip and right moves it back; pressing the
            // same direction again changes nothing.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (loginButton.isSelected()) {
                    loginButton.setSelected(false);
                    skipButton.setSelected(true);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (skipButton.isSelected()) {
                    loginButton.setSelected(true);
                    skipButton.setSelected(false);
                }
                break;
            }
        }
        return true;
    }
}
