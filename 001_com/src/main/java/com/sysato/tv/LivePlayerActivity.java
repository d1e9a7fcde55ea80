/*
 * Full-screen live video player for a TV remote. onCreate registers a network receiver, finds the
 * views, shows the loading page, builds a PlayerController on a VideoSurfaceView, and picks a
 * control view from the "live" intent extra. The public playUrl, adjustVideoAspect and show
 * methods serve callers such as that control view. Every visible state change is posted to
 * mainHandler, so these methods can be called from any thread. The control overlay appears on each
 * key or click and hides 8 seconds after the last one.
 */
package com.sysato.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.tv.view.NetPlayerControlView;
import com.sysato.tv.view.PlayerControlView;
import com.sysato.tvbox.R;
import com.bravovio.player.PlayerController;
import com.bravovio.player.view.VideoSurfaceView;
import com.sysato.tv.activity.base.PlayerBaseActivity;

public class LivePlayerActivity extends PlayerBaseActivity {

    public RelativeLayout livePlayerLayout;
    private FrameLayout surfaceContainer;
    private LinearLayout loadingPageLayout;
    private TextView loadingTextView;

    private ProgressBar progressBar;
    private VideoSurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    public ConnectivityManager connectivityManager;

    public PlayerController mediaPlayer;
    private PlayerControlView playerControlView;

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public int networkState = 0; // 0: not yet known, 1: wifi unavailable, 2: wifi connected

    public int screenWidth;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or
     * unregisterReceiver throws IllegalArgumentException.
     */
    private NetworkConnectChangedReceiver networkReceiver = new NetworkConnectChangedReceiver();

    public class NetworkConnectChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the "android.net.wifi.STATE_CHANGE" action updates the state; any other
            // registered broadcast is ignored.
            if ("android.net.wifi.STATE_CHANGE".equals(action)) {
                NetworkInfo mWifiInfo = connectivityManager.getNetworkInfo(1);
                // The state becomes 2 only when the network info is both connected and available,
                // and 1 otherwise.
                networkState = (mWifiInfo.isConnected() && mWifiInfo.isAvailable()) ? 2 : 1;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_room_play);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
        mFilter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, mFilter);

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        livePlayerLayout = (RelativeLayout) findViewById(R.id.live_player);
        livePlayerLayout.setGravity(Gravity.CENTER);

        // Clicks on the layout, the surface container and the surface itself all show the controls
        // and restart their hide timer.
        livePlayerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlsDelayed();
            }
        });

        surfaceContainer = (FrameLayout) findViewById(R.id.live_surface_container);
        surfaceContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlsDelayed();
            }
        });

        loadingTextView = (TextView) findViewById(R.id.live_loading);
        // The loading text size is scaled relative to a 1920-pixel width, so a 1280-pixel screen
        // gives 45 * 1280 / 1920 = 30 px.
        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * screenWidth / 1920);
        progressBar = (ProgressBar) findViewById(R.id.live_progress);
        loadingPageLayout = (LinearLayout) findViewById(R.id.live_loading_page);
        // The views must be found before this posted task runs, and surfaceContainer must exist
        // before setupPlayer adds the surface to it.
        showLoadingView();

        setupPlayer();
        initPlayerByType();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is stopped before the receiver is unregistered and the control view
        // destroyed; onPause may already have stopped it if the activity was finishing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        unregisterReceiver(networkReceiver);
        if (playerControlView != null) {
            playerControlView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping on a pause while finishing ends playback as the screen leaves, before onDestroy
        // runs.
        if (isFinishing() && mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupPlayer() {
        mediaPlayer = new PlayerController();
        mediaPlayer.setDecodeMode(0);

        surfaceView = new VideoSurfaceView(this);
        // The surface first fills its container; adjustVideoAspect later replaces these params
        // with a centred size that keeps the aspect ratio.
        surfaceContainer.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlsDelayed();
            }
        });
        surfaceHolder = surfaceView.getHolder();
        // Keeps the screen on while this surface is shown.
        surfaceHolder.setKeepScreenOn(true);
        mediaPlayer.setSurfaceView(surfaceView);
    }

    private void initPlayerByType() {
        // A missing extra defaults to 0, which selects NetPlayerControlView. Any other value shows
        // the unknown-URL error and leaves playerControlView null, which showControls and
        // dispatchKeyEvent both check for.
        int type = getIntent().getIntExtra("live", 0);
        switch (type) {
        case 0:
            playerControlView = new NetPlayerControlView(this);
            break;
        default:
            showError(getResources().getString(R.string.url_unkown));
            break;
        }
        // Posted rather than called directly, so the first showing runs after the current
        // main-thread work, including the rest of onCreate.
        mainHandler.post(showControlsTask);
    }

    public long lastPlayTime = 0;

    public void playUrl(String url) {
        // The old stream is stopped and its listener cleared before the control view's listener is
        // attached and the single URL is played.
        lastPlayTime = System.currentTimeMillis();
        showLoadingView();

        mediaPlayer.stop();
        mediaPlayer.setPlayerListener((PlayerController.PlayerListener) null);

        mediaPlayer.setPlayerListener(playerControlView.getPlayerListener());
        mediaPlayer.play(new String[] {
            url
        }, new int[] {
            Integer.MAX_VALUE
        }, 0, 0);

    }

    /**
     * Fits the video inside the display while keeping its aspect ratio, and compares ratios by
     * cross-multiplying ints. On 1920x1080, a 640x480 video gives 640*1080 < 1920*480, so the
     * height stays 1080 and the width becomes 1080*640/480 = 1440; a 1280x720 video matches
     * exactly and fills the screen.
     */
    public void adjustVideoAspect(int videoWidth, int videoHeight) {
        int surfaceWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        int surfaceHeight = this.getWindowManager().getDefaultDisplay().getHeight();

        int finalWidth;
        int finalHeight;
        // If either display dimension is zero, no resize is done.
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            if (videoWidth * surfaceHeight > surfaceWidth * videoHeight) {
                finalWidth = surfaceWidth;
                finalHeight = surfaceWidth * videoHeight / videoWidth;
            } else if (videoWidth * surfaceHeight < surfaceWidth * videoHeight) {
                finalHeight = surfaceHeight;
                finalWidth = surfaceHeight * videoWidth / videoHeight;
            } else {
                finalWidth = surfaceWidth;
                finalHeight = surfaceHeight;
            }
            // Layout params are replaced only when the measured size differs, which avoids a
            // relayout on every call.
            if (surfaceView.getMeasuredHeight() != finalHeight
                    || surfaceView.getMeasuredWidth() != finalWidth) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(finalWidth, finalHeight,
                        Gravity.CENTER);
                surfaceView.setLayoutParams(lp);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // With no control view, as after an unknown type, keys get the default handling.
        if (playerControlView == null) {
            return super.dispatchKeyEvent(event);
        }
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Centre, enter and play/pause click the current control only if the overlay is
                // already visible; in every case the overlay is then shown and its 8-second timer
                // restarted.
                if (playerControlView.isShown()) {
                    View currentView = playerControlView.getCurrentView();
                    if (currentView != null) {
                        currentView.performClick();
                    }
                }
                showControlsDelayed();
                return true;
            // While the overlay is shown, arrows move through it and restart the timer; while it
            // is hidden, they go to the onHidden handlers. Left and right break out and return
            // false, while up and down return true.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (playerControlView.isShown()) {
                    playerControlView.KeyLeft();
                    showControlsDelayed();
                } else {
                    playerControlView.onHiddenKeyLeft();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (playerControlView.isShown()) {
                    playerControlView.KeyRight();
                    showControlsDelayed();
                } else {
                    playerControlView.onHiddenKeyRight();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (playerControlView.isShown()) {
                    playerControlView.KeyTop();
                    showControlsDelayed();
                } else {
                    playerControlView.onHiddenKeyUp();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (playerControlView.isShown()) {
                    playerControlView.KeyBottom();
                    showControlsDelayed();
                } else {
                    playerControlView.onHiddenKeyDown();
                }
                return true;
            // Volume keys return false, so this method does not consume them.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return false;
            case KeyEvent.KEYCODE_MENU:
                if (playerControlView.isShown()) {
                    playerControlView.onMenuKey();
                    showControlsDelayed();
                }
                return true;
            // Back first hides a visible overlay, and finishes the activity only when the overlay
            // is already hidden.
            case KeyEvent.KEYCODE_BACK:
                if (playerControlView.isShown()) {
                    hideControlsDelayed();
                } else {
                    finish();
                }
                return true;
            // All other key-down events are consumed, and non-down events return false.
            default:
                return true;
            }
        }
        return false;
    }

    public void showControlsDelayed() {
        mainHandler.post(showControlsTask);
    }

    public void hideControlsDelayed() {
        mainHandler.post(hideControlsTask);
    }

    private Runnable showControlsTask = new Runnable() {
        @Override
        public void run() {
            showControls();
        }
    };

    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Both queued tasks are removed first, so repeated shows merge into one and the 8000 ms
     * auto-hide counts from the latest call.
     */
    private void showControls() {
        mainHandler.removeCallbacks(hideControlsTask);
        mainHandler.removeCallbacks(showControlsTask);
        if (playerControlView == null) {
            return;
        }

        playerControlView.setVisibility(View.VISIBLE);
        playerControlView.onShow();
        playerControlView.setSelected(true);
        mainHandler.postDelayed(hideControlsTask, 8000);
    }

    private void hideControls() {
        // Clears both queued tasks, so no auto-hide timer is left after an explicit hide.
        mainHandler.removeCallbacks(hideControlsTask);
        mainHandler.removeCallbacks(showControlsTask);

        playerControlView.setVisibility(View.GONE);
        playerControlView.onHide();
    }

    /**
     * The public show methods post to mainHandler, so the view changes run on the main thread
     * whichever thread calls them.
     */
    public void showRetry(final View.OnClickListener onClickListener) {
        mainHandler.post(new Runnable() {
            public void run() {
                showRetryPrompt(onClickListener);
            }
        });
    }

    public void showLoadingView() {
        mainHandler.post(new Runnable() {
            public void run() {
                showLoadingState();
            }
        });
    }

    public void showBufferingView() {
        mainHandler.post(new Runnable() {
            public void run() {
                showBufferingState();
            }
        });
    }

    public void showVideoView() {
        mainHandler.post(new Runnable() {
            public void run() {
                showVideoState();
            }
        });

    }

    public void showError(final String errorMsg) {
        mainHandler.post(new Runnable() {
            public void run() {
                showErrorMessage(errorMsg);
            }
        });
    }

    /**
     * Stops playback, shows the retry text in place of the spinner and, after 3000 ms, clicks that
     * text itself so the given listener runs without user input. If showErrorMessage has cleared
     * the listener by then, the delayed click does nothing.
     */
    private void showRetryPrompt(View.OnClickListener onClickListener) {
        mediaPlayer.stop();
        surfaceContainer.setVisibility(View.INVISIBLE);
        loadingPageLayout.setVisibility(View.VISIBLE);
        loadingTextView.setVisibility(View.VISIBLE);
        loadingTextView.setText(getString(R.string.click_retry_data));
        progressBar.setVisibility(View.GONE);

        loadingTextView.setSelected(true);
        loadingTextView.setOnClickListener(onClickListener);

        Toast.makeText(this, getResources().getString(R.string.auto_retry_after_three_seconds),
                Toast.LENGTH_SHORT).show();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                loadingTextView.callOnClick();
            }
        }, 3000);
    }

    private void showLoadingState() {
        surfaceContainer.setVisibility(View.INVISIBLE);
        loadingTextView.setVisibility(View.VISIBLE);
        loadingTextView.setText(getString(R.string.loading));
        loadingPageLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the loading state, buffering does not hide the surface container.
     */
    private void showBufferingState() {
        loadingTextView.setVisibility(View.VISIBLE);
        loadingTextView.setText(getString(R.string.bufferring));
        loadingPageLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every part of the loading page and shows the video surface.
     */
    private void showVideoState() {
        surfaceContainer.setVisibility(View.VISIBLE);
        loadingPageLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        loadingTextView.setVisibility(View.INVISIBLE);
    }

    private void showErrorMessage(final String errorMsg) {
        surfaceContainer.setVisibility(View.INVISIBLE);
        loadingTextView.setVisibility(View.VISIBLE);
        loadingTextView.setText(errorMsg);
        // Clearing the listener keeps a retry listener left by showRetryPrompt from firing, either
        // on a click or on its pending automatic click.
        loadingTextView.setOnClickListener(null);
        loadingPageLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
}
