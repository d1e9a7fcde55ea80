/*
 * Hosts an AppManagerView and routes remote keys to it: the D-pad moves its focus, Enter or center
 * clicks its focused view, Menu opens its menu and Back finishes. The intent extra
 * "type_select_item" is passed to the view as its initial focus, with 0 when the extra is absent.
 */
package com.sysato.tv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.view.layout.AppManagerView;

public class SettingAndDownloadActivity extends BaseVideoActivity {

    private AppManagerView contentLayout;

    @Override
    protected View createContentView(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int defaultFocus = intent.getIntExtra("type_select_item", 0);
        contentLayout = new AppManagerView(this, defaultFocus);
        return contentLayout;
    }

    @Override
    protected boolean handleKeyEvent(KeyEvent event) {
        // Runs before the action check, so key-up and key-down events alike restart the idle
        // timer.
        super.resetIdleTimer();
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if(action == KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    View v = contentLayout.getCurrentView();
                    // Nothing is clicked when the view reports no current view.
                    if(v != null) v.performClick();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    contentLayout.KeyTop();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    contentLayout.KeyBottom();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    contentLayout.KeyLeft();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    contentLayout.KeyRight();
                    break;
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    break;
                case KeyEvent.KEYCODE_MENU:
                    contentLayout.showMenu();
                    break;
            }
        }
        // Every event is reported as handled, including key-up events and keys not listed above.
        return true;
    }

    /**
     * Nothing to release; this activity registers no receivers or handlers.
     */
    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
