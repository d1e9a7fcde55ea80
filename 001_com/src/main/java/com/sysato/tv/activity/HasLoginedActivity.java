/*
 * Logged-in account screen built from a UserInfoLayout created in code. A logout click asks for
 * confirmation. On accept, it cancels the profile sync with this activity as listener and then
 * finishes. dispatchKeyEvent turns D-pad keys into moves inside the layout and clicks its current
 * view on Enter or centre. The onSuccess and onFailed callbacks do nothing.
 */
package com.sysato.tv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.tv.helper.ProfileSyncManager;
import com.sysato.tv.helper.UserInfoSyncService;
import com.sysato.tv.helper.VideoRepository;
import com.sysato.tv.view.layout.UserInfoLayout;
import com.sysato.tvbox.R;

/**
 * Account screen for a logged-in user. Keys are routed to UserInfoLayout, and onComplete clears
 * cached videos and user state.
 */
public class HasLoginedActivity extends Activity implements ProfileSyncManager.ProfileSyncListener {

	private UserInfoLayout accountLayout;
	/**
	 * Holds this activity for use inside the dialog listener, where this refers to the listener
	 * instead.
	 */
	private final Activity activity = this;

	@Override
	protected void  onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accountLayout = new UserInfoLayout(this);
		setContentView(accountLayout);

		accountLayout.setLogoutListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(HasLoginedActivity.this);
		        builder.setMessage(getString(R.string.logout_prompt));
		        // A null listener makes Cancel just dismiss the dialog.
		        builder.setNegativeButton(getString(R.string.dialog_cancel), null);
		        builder.setPositiveButton(getString(R.string.dialog_accept), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                ProfileSyncManager.create(activity).cancelSync(activity, HasLoginedActivity.this);

						HasLoginedActivity.this.finish();
		            }
		        });
		        builder.show();
			}
		});
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
        // The event first goes through normal dispatch to the views and window. That result is
        // discarded, and the return value comes only from the switch below.
        super.dispatchKeyEvent(event);

        int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
                accountLayout.KeyTop();
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
                accountLayout.KeyBottom();
				return  true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
                accountLayout.KeyLeft();
				return  true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
                accountLayout.KeyRight();
				return  true;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER: {
                // The layout may have no current view, in which case Enter or centre is consumed
                // without a click.
                View view = accountLayout.getCurrentView();
                if (view != null) {
                    view.performClick();
                }
            }
			return true;
            case  KeyEvent.KEYCODE_BACK:{
                finish();
            }
            return true;
			case KeyEvent.KEYCODE_MENU:
                 finish();
				return true;
			// Play/pause and the volume keys return true on key down without further action here.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				return  true;
			case KeyEvent.KEYCODE_VOLUME_UP:
			return  true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			return  true;
			default:
				return false;
			}
		}
		// Key-up and other actions report the event as unhandled, although super has already
		// dispatched it above.
		return false;
	}

	@Override
	public void onSuccess(int code) {

	}

	@Override
	public void onFailed(String message) {

	}

	@Override
	public void onComplete() {
		VideoRepository.clearVideoCache(this);
    	UserInfoSyncService.clearUserState(this);
	}

}
