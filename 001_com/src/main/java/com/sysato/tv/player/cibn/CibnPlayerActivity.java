/*
 * Player activity that installs a CibnPlayerPresenter as its controller and supplies two blocking
 * error dialogs. Dialog 114 reports a video url error and only lets the user exit; dialog 118
 * reports a decode error and offers exit or switching source. Exiting goes through the presenter's
 * finishPlayer, and other ids fall through to the parent.
 */
package com.sysato.tv.player.cibn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sysato.tv.player.control.BasePlayerActivity;
import com.sysato.tv.player.control.PlaybackController;
import com.sysato.tvbox.R;

public class CibnPlayerActivity extends BasePlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMode(1);
    }

    /**
     * Builds a new presenter on each call; createController returns its result.
     */
    protected CibnPlayerPresenter toggleControls() {
        return new CibnPlayerPresenter(this);
    }

    /**
     * Both dialogs are non-cancelable, so the user must pick a button to leave them.
     */
    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        AlertDialog.Builder builder;
        switch (id) {
            case 114:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.cibn_video_url_error);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.try_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast expects playerController to be a CibnPlayerPresenter, the type
                        // createController returns here.
                        dialog.dismiss();
                        ((CibnPlayerPresenter) playerController).finishPlayer();
                    }
                });
                return builder.create();
            case 118:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.cibn_decode_error);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.try_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((CibnPlayerPresenter) playerController).finishPlayer();
                    }
                });
                // Offers a retry by switching source, next to the exit button.
                builder.setNeutralButton(R.string.try_decode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onSwitchSource();
                    }
                });
                return builder.create();
        }
        // Ids other than 114 and 118 get the parent's dialog.
        return super.onCreateDialog(id, args);
    }

    @Override
    protected PlaybackController createController() {
        return toggleControls();
    }
}
