/*
 * Account screen shown while logged in: a MenuView fills the window and is driven by remote keys
 * in dispatchKeyEvent. Its logout entry opens a confirmation dialog, and confirming asks
 * AccountManager to log out with this activity as the listener, then closes the screen. As an
 * AccountListener it clears the stored session and login state when clearLoginData is called, and
 * does nothing on status and message callbacks.
 */
package com.sysato.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.tv.account.AccountManager;
import com.sysato.tv.account.AccountSession;
import com.sysato.tv.account.LoginStateHelper;
import com.sysato.tv.view.MenuView;
import com.sysato.tvbox.R;

public class HasLoginedActivity extends Activity implements AccountManager.AccountListener {

    /**
     * Outer activity reference for use inside the nested dialog listener, where this refers to the
     * listener.
     */
    private final Activity activity = this;
    private MenuView menuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuView = new MenuView(this);
        setContentView(menuView);
        menuView.setLogoutListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HasLoginedActivity.this);
                builder.setMessage(HasLoginedActivity.this.getString(R.string.logout_prompt));
                // A null listener on the cancel button just closes the dialog.
                builder.setNegativeButton(HasLoginedActivity.this.getString(R.string.dialog_cancel),
                        null);
                builder.setPositiveButton(
                        HasLoginedActivity.this.getString(R.string.dialog_accept),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AccountManager.getInstance(activity).logout(activity, HasLoginedActivity.this);
                                finish();
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * The key first goes to the default handling and is then handled again here; key-down events
     * for the listed keys return true, and all other events return false.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        super.dispatchKeyEvent(event);
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Centre or enter clicks whichever menu item MenuView reports as current, if there
                // is one.
                View currentView = menuView.getCurrentView();
                if (currentView != null) {
                    currentView.performClick();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                menuView.KeyLeft();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                menuView.KeyRight();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                menuView.KeyTop();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                menuView.KeyBottom();
                return true;
            // Play/pause and volume key-downs are reported as handled but take no action of their
            // own.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_MENU:
            // Menu and back both close the screen.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void clearLoginData() {
        AccountSession.clear(this);
        LoginStateHelper.clear(this);
    }
}
