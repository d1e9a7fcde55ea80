/*
 * Base activity for the player screens, tying each screen to TVPlayerService and to process-wide
 * static state. onCreate registers a receiver for new-version and too-many-login broadcasts, then
 * starts and binds the service; on connection, playerCallback is installed on the binder so
 * service events reach the static playerListener. The static fields (current activity, listener,
 * dialog and check timestamps) are shared by every instance. onResume restarts the idle timer, may
 * show the update dialog, throttles the hourly startup refresh and registers the download-error
 * receiver, which onPause removes again.
 */
package com.sysato.tv.activity.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sysato.tv.activity.BaseLoadingActivity;
import com.sysato.tv.activity.ScreenProtectionActivity;
import com.sysato.tv.models.api.VersionInfo;
import com.sysato.tv.player.qx.QxPlayerActivity;
import com.sysato.tv.services.TVPlayerService;
import com.sysato.tv.services.TVPlayerService.PlayerBinder;
import com.sysato.tv.services.TVPlayerService.PlayerListener;
import com.sysato.tv.util.AppUpdater;
import com.sysato.tv.util.DomainConfig;
import com.sysato.tv.util.IdleTimer;
import com.sysato.tv.util.IdleTimer.TimeoutListener;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.util.WebLinesConfLoader;
import com.sysato.tvbox.R;

public abstract class PlayerBaseActivity extends BaseLoadingActivity implements TimeoutListener {
    /**
     * Set in onStart and cleared in onStop only while it still points to this activity. If B has
     * started before A stops, A finds currentActivity == B and leaves it in place.
     */
    private static PlayerBaseActivity currentActivity;
    /**
     * Only one listener exists per process. Null means no player is active (see isPlayerActive),
     * and startPlayer and playerCallback.onPlayVideo then launch QxPlayerActivity instead.
     */
    private static TVPlayerService.PlayerListener playerListener;
    /**
     * Set true whenever the dialog is requested, and set false only by the dialog's buttons. While
     * it is true, new_version broadcasts and onResume do not request the dialog again.
     */
    private static boolean updateDialogShown = false;
    /**
     * Timestamps are whole seconds since the epoch, stored as int. -1 means never, so the first
     * check always passes because now > -1 + 3600 holds for any current time.
     */
    private static int lastCheckTime = -1, lastDialogTime = -1;
    protected IdleTimer idleTimer;
    public PlayerBinder playerBinder;

    /**
     * Its action is added in onCreate. The filter is then reused on every onResume to register
     * downloadErrorReceiver.
     */
    private IntentFilter downloadFilter = new IntentFilter();
    private boolean resumePending = false;

    /**
     * Registered only between onResume and onPause, so download errors appear as toasts only in
     * the foreground activity. A missing or empty message falls back to the generic string
     * formatted with the name; otherwise the toast reads "name: error".
     */
    private BroadcastReceiver downloadErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent
                    .getStringExtra("download_error_msg"),
                    name = intent
                            .getStringExtra("download_name");

            if (TextUtils.isEmpty(error)) {
                ToastUtil.showText(PlayerBaseActivity.this, getString(
                        R.string.downloading_error, name), Toast.LENGTH_SHORT);
            } else {
                ToastUtil.showText(PlayerBaseActivity.this, name + ": "
                        + error, Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * Registered from onCreate to onDestroy, so it works even while the activity is paused. A
     * new_version broadcast shows the dialog only after the update has been downloaded and while
     * no dialog is pending. A too_many_login broadcast shows a toast and then calls the
     * onTooManyLogin hook.
     */
    private BroadcastReceiver versionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.sysato.tv.intent.action.new_version".equals(action)) { // 新版本
                if (AppUpdater.updateDownloaded && !updateDialogShown) {
                    VersionInfo info = AppUpdater.latestVersion;
                    if (info != null) {
                        showUpdateDialog(PlayerBaseActivity.this, info.forceUpdate);
                    }
                }
            } else if ("com.sysato.tv.intent.action.too_many_login".equals(action)) { // 同一账号登录设备过多，提示用户
                ToastUtil.showText(PlayerBaseActivity.this, getString(
                        R.string.login_too_many), Toast.LENGTH_SHORT);
                onTooManyLogin();
            }
        }
    };

    /**
     * Pushes values straight to the registered listener and does nothing when no listener is
     * registered. A negative state, buffering, tvState, volume or network skips that callback;
     * progress is always sent. Volume is multiplied by 255 and truncated before going to onError,
     * so 0.5f gives 127. A network value of 0 becomes onNetworkChanged(true).
     */
    public static void applyPlayerSettings(int state, int progress, int buffering, int tvState, float volume, int network) {
        if (playerListener == null)
            return;
        if (state >= 0)
            playerListener.onPageChanged(state);
        playerListener.onProgress(progress);
        if (buffering >= 0)
            playerListener.onBuffering(buffering);
        if (tvState >= 0)
            playerListener.onStateChanged(tvState);
        if (volume >= 0f)
            playerListener.onError((int) (volume * 255f));
        if (network >= 0)
            playerListener.onNetworkChanged(network == 0);
    }

    /**
     * A non-forced request is dropped within 7200 s of the last one. If lastDialogTime is 1000,
     * calls up to now = 8200 return early. A forced request bypasses this check and leaves
     * lastDialogTime unchanged. Activity.showDialog(0) builds the dialog through onCreateDialog
     * the first time for this id, then reuses it.
     */
    public static void showUpdateDialog(Activity activity, boolean force) {
        if (!force) {
            // Don't show if already shown in 2 hrs
            int now = (int) (System.currentTimeMillis() / 1000);
            if (now <= lastDialogTime + 7200)
                return;
            lastDialogTime = now;
        }
        updateDialogShown = true;
        activity.showDialog(0);
    }

    /**
     * The hourly throttle is static and therefore shared by every activity instance. lastCheckTime
     * is stored before the three refresh calls start, so a second activity resuming within the
     * hour skips the refresh.
     */
    public static void refreshStartupData(Context context) {
        // Check for update and refresh server domain every hour
        int now = (int) (System.currentTimeMillis() / 1000);
        if (now > lastCheckTime + 3600) {
            lastCheckTime = now;
            AppUpdater.checkUpdate(context);
            DomainConfig.refreshDomainAsync(context);
            WebLinesConfLoader.fetchRemoteWebLines();
        }
    }

    /**
     * Uses the same extras keys as playerCallback.onPlayVideo, so the player activity reads
     * identical data whichever path launched it.
     */
    public static void startPlayer(Context context, int vid, int sid,
                                   String site, int curPosition, int videoType) {
        if (playerListener != null) {
            playerListener.onPlayVideo(vid, sid, site, curPosition, videoType);
        } else {
            Intent intent = new Intent(context, QxPlayerActivity.class);

            Bundle bundle = new Bundle();
            bundle.putInt("video_id", vid);
            bundle.putInt("episode_id", sid);
            bundle.putString("site_type", site);
            bundle.putInt("cur_position", curPosition);
            bundle.putInt("definition", videoType);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    public static void setPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }

    public static PlayerBaseActivity getCurrent() {
        return currentActivity;
    }

    public static boolean isPlayerActive() {
        return playerListener != null;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Swallowing it lets onPause and onDestroy call this without tracking registration state.
     */
    protected void unregisterSafely(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Hook called after the too-many-login toast; empty by default.
     */
    public void onTooManyLogin() {
    }

    /**
     * Called by IdleTimer when it expires, which opens the screen-protection activity.
     */
    @Override
    public void onTimeout() {
        Intent intent = new Intent(this, ScreenProtectionActivity.class);
        startActivity(intent);
    }

    /**
     * Depends on onCreate having already created idleTimer.
     */
    public void resetIdleTimer() {
        idleTimer.restart();
    }

    /**
     * Only a PlayerBinder is accepted. playerBinder is null before connection and after
     * disconnection, so callers must check it before use.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof PlayerBinder) {
                playerBinder = (PlayerBinder) binder;
                playerBinder.setListener(playerCallback);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBinder = null;
        }
    };

    /**
     * Relays every service event to the static playerListener and drops the event when none is
     * registered. The exception is onPlayVideo, which falls back to launching QxPlayerActivity
     * from this activity.
     */
    private PlayerListener playerCallback = new PlayerListener() {
        @Override
        public void onPageChanged(int state) {
            if (playerListener != null)
                playerListener.onPageChanged(state);
        }

        @Override
        public void onPlayVideo(int vid, int sid, String site, int curPosition, int videoType) {
            if (playerListener != null) {
                playerListener.onPlayVideo(vid, sid, site, curPosition, videoType);
            } else {
                Intent intent = new Intent(PlayerBaseActivity.this,
                        QxPlayerActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("video_id", vid);
                bundle.putInt("episode_id", sid);
                bundle.putString("site_type", site);
                bundle.putInt("cur_position", curPosition);
                bundle.putInt("definition", videoType);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        }

        @Override
        public void onNetworkChanged(boolean wifi) {
            if (playerListener != null)
                playerListener.onNetworkChanged(wifi);
        }

        @Override
        public void onStateChanged(int state) {
            if (playerListener != null)
                playerListener.onStateChanged(state);
        }

        @Override
        public void onProgress(int progress) {
            if (playerListener != null)
                playerListener.onProgress(progress);
        }

        @Override
        public void onBuffering(int percent) {
            if (playerListener != null)
                playerListener.onBuffering(percent);
        }

        @Override
        public void onError(int volume) {
            if (playerListener != null)
                playerListener.onError(volume);
        }
    };


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timer must exist before onResume, onKeyDown or resetIdleTimer call restart on it.
        idleTimer = new IdleTimer(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sysato.tv.intent.action.new_version");
        filter.addAction("com.sysato.tv.intent.action.too_many_login");
        registerReceiver(versionReceiver, filter);
        downloadFilter.addAction("com.sysato.tv.intent.action.download_error");

        // Start the player service
        Intent serviceIntent = new Intent(this, TVPlayerService.class);
        // Starting the service before binding keeps it running after onDestroy unbinds. Binding
        // alone would let it stop with the last unbind.
        startService(serviceIntent);

        serviceIntent = new Intent(this, TVPlayerService.class);
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 0)
            return super.onCreateDialog(id);

        VersionInfo info = AppUpdater.latestVersion;
        // With no version info, no dialog is created for id 0.
        if (info == null)
            return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        // A forced update cannot be cancelled and gets no negative button, so only OK, which opens
        // the update link, closes it.
        builder.setCancelable(!info.forceUpdate);
        builder.setTitle(R.string.whether_update);
        builder.setMessage(String.format("%s\n\n%s", info.version,
                info.whatIsNew));
        builder.setPositiveButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Clearing the flag lets a later broadcast or resume request the dialog
                        // again.
                        updateDialogShown = false;
                        AppUpdater.openUpdateLink(PlayerBaseActivity.this,
                                AppUpdater.latestVersion);
                    }
                });
        if (!info.forceUpdate) {
            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            updateDialogShown = false;
                        }
                    });
        }
        return builder.create();
    }

    @Override
    protected void onDestroy() {
        // versionReceiver is registered once in onCreate, so it is unregistered here rather than
        // in onPause.
        unbindService(playerConnection);
        unregisterSafely(versionReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press resets the idle timer
        idleTimer.restart();
        // Returns true without calling super, so every key press is treated as consumed here after
        // the idle timer is reset.
        return true;
    }

    @Override
    protected void onPause() {
        idleTimer.cancel();
        unregisterSafely(downloadErrorReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (resumePending) {
            resumePending = false;
        }
        idleTimer.restart();
        super.onResume();
        // Covers the case where the download finished while this activity was not receiving
        // broadcasts in the foreground; showUpdateDialog still applies the two-hour throttle to
        // non-forced updates.
        if (AppUpdater.updateDownloaded && !updateDialogShown
                && AppUpdater.latestVersion != null) {
            showUpdateDialog(this, AppUpdater.latestVersion.forceUpdate);
        }
        refreshStartupData(this);
        // Paired with the unregister in onPause, so registrations do not pile up across resume
        // cycles.
        registerReceiver(downloadErrorReceiver, downloadFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        currentActivity = this;
    }

    @Override
    protected void onStop() {
        idleTimer.cancel();
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onStop();
    }

    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
