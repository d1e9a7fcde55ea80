/*
 * Shows details of one app, chosen by the "apk_id" intent extra, in an ApkDetailView built in
 * code. onCreate shows a non-cancellable loading dialog and requests the details through
 * TvApi.loadAppDetail. When the response carries an app, it fills the view with that app and the
 * "apk_update" flag; any other response closes the screen. A receiver registered in onCreate and
 * unregistered in onDestroy switches the view to its install state on a download-finish broadcast,
 * and resuming after a pause refreshes download info. Remote keys go to the view's own navigation
 * methods.
 */
package com.sysato.tv.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.models.api.AppDetailResult;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.view.layout.ApkDetailView;
import com.sysato.tvbox.R;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class ApkDetailActivity extends PlayerBaseActivity {

    private ApkDetailView contentLayout;
    private ProgressDialog loadingDialog2;
    private int apkId;
    private IntentFilter intentFilter;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Every event, whether up or down and whatever the key, restarts the base class's idle
        // timer before it is handled.
        super.resetIdleTimer();
        boolean handled = false;
        int keycode = event.getKeyCode();
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keycode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back closes the screen but leaves handled false, so the method returns false
                    // for it.
                    closeWithAnimation();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    contentLayout.KeyTop();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    contentLayout.KeyBottom();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    contentLayout.KeyLeft();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    contentLayout.KeyRight();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MENU:
                    contentLayout.onBackPressed();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Enter clicks the view the layout reports as current. With none, the key is
                    // still reported as handled.
                    View currentView = contentLayout.getCurrentView();
                    if (currentView != null) {
                        currentView.performClick();
                    }
                    handled = true;
                    break;
            }
        }

        // super.dispatchKeyEvent is never called, so views never receive key events directly;
        // navigation happens only through the ApkDetailView calls above.
        return handled;
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.sysato.tv.intent.action.download_finish")) {
                contentLayout.showInstallState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentLayout = new ApkDetailView(this);
        setContentView(contentLayout);
        // 初始化正在加载的对话框
        loadingDialog2 = new ProgressDialog(ApkDetailActivity.this);
        loadingDialog2.setMessage(getString(R.string.loading_data));
        loadingDialog2.setCancelable(false);
        loadingDialog2.show();

        // A missing extra yields -1, which is still sent to the API as the string "-1".
        apkId = getIntent().getIntExtra("apk_id", -1);
        TvApi.loadAppDetail(String.valueOf(apkId), new WebCallback() {

            @Override
            public void onResponse(WebResponse response) {
                // The dialog is dismissed before the response is checked, so it also goes away on
                // failure. The back view gets its click listener only after data arrives.
                loadingDialog2.dismiss();
                if (response != null && response.data != null) {
                    AppDetailResult.AppItem app = ((AppDetailResult) response.data).app;
                    if (app != null) {
                        contentLayout.setData(app, getIntent().getBooleanExtra("apk_update", false));
                        contentLayout.backView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                closeWithAnimation();
                            }
                        });
                        return;
                    }
                }

                // Reached for a null response, null data or a result without an app.
                closeWithAnimation();
            }
        });

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.sysato.tv.intent.action.download_finish");
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
    }

    private void closeWithAnimation() {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Stays false through the first onResume after onCreate, so the refresh there is skipped. Once
     * any pause sets it, it stays true, and every later resume reloads the download info.
     */
    private boolean paused = false;

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            contentLayout.getDownLoadInfo();
        }
    }
}
