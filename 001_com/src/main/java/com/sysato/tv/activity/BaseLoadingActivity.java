/*
 * Shows a blocking "loading" dialog while a URL is handled through ActionLauncher, and forces the
 * dialog closed after five seconds. Subclasses call loadWithTimeout. The launcher receives
 * loadingCallback to show and hide the dialog, and a delayed message on timeoutHandler calls the
 * same stop path.
 */
package com.sysato.tv.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.sysato.tv.action.ActionHandler;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tvbox.R;

public abstract class BaseLoadingActivity extends FragmentActivity {

    /**
     * Created lazily by start and set back to null by stop, so a non-null value means a dialog is
     * showing.
     */
    private ProgressDialog loadingDialog;

    private ActionHandler loadingCallback = new ActionHandler() {
        @Override
        public void start(Context context, Bundle arguments) {
            // Reusing an existing dialog means a second start before stop re-shows the same dialog
            // rather than stacking a new one.
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(BaseLoadingActivity.this);
            }
            loadingDialog.setMessage(getString(R.string.loading_data));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        public void stop(Context context, Bundle arguments) {
            // The null check makes a repeated stop harmless, which matters because both the
            // launcher and the timeout may call it.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    };

    // dismisses the loading dialog once the timeout has passed
    private Handler timeoutHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (loadingCallback != null) {
                loadingCallback.stop(getApplicationContext(), null);
            }
        }
    };

    public final void loadWithTimeout(String url) {
        ActionLauncher.handleUri(this, url, loadingCallback);
        // The timeout is armed regardless of how the launch goes, so the dialog can stay up for at
        // most 5000 ms.
        timeoutHandler.sendEmptyMessageDelayed(0, 5000);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timeout so stop is not run against a destroyed activity.
        timeoutHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
