/*
 * Shows the DLNA player screen on BasePlayerActivity with a DlnaPresenter. A static flag is true
 * from onCreate until onDestroy, so other code can check whether a player is open. Renderer events
 * that arrive as new intents to the running activity go to the presenter. Dialog id 114 shows an
 * error that cannot be cancelled and whose button closes the player.
 */
package com.sysato.tv.player.dlna;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.sysato.tv.player.control.BasePlayerActivity;
import com.sysato.tvbox.R;

public class DlnaPlayerActivity extends BasePlayerActivity<DlnaPresenter>{

	private static boolean showing;

	/**
	 * Whether a DLNA player is open, to which the renderer's events then go.
	 */
	public static boolean isShowing() {
		return showing;
	}

	@Override
	protected DlnaPresenter createController() {
		return new DlnaPresenter(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showing = true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents without extras are ignored, as are events that arrive before the presenter
		// exists.
		if (playerController != null && intent.getExtras() != null) {
			playerController.onDlnaEvent(intent.getExtras());
		}
	}
	
	@Override
	protected void onDestroy() {
		showing = false;
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		// video url error dialog
		case 114:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.cibn_video_url_error);
			// Because the dialog cannot be cancelled, the only way out is the button, which closes
			// the player through the presenter.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.try_exit, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					playerController.finishPlayer();
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}
}
