/*
 * Plays a live stream on a dedicated looper thread and sizes the video inside a centered
 * container. onAttach starts PlayerThread, whose Handler accepts load, stop, start and quit
 * messages. onCreateView builds the surface and controller and asks VideoPlayLogic to resolve the
 * action URL. onUrlReady stores the result and queues a load, and onPrepared queues a start.
 * Pause, resume, release and detach drive playback through the same queue. Size changes recompute
 * the layout on the main looper, and buffering info goes to the shared static listener.
 */
package com.sysato.tv.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sysato.tv.activity.LiveActivity;
import com.sysato.tv.helper.video.VideoPlayLogic;
import com.sysato.tvbox.R;
import com.bravovio.player.VideoPlayerController;
import com.bravovio.player.view.VideoSurfaceView;
import com.bravovio.player.view.VideoRenderView;
import com.bravovio.util.SafeHandler;

public class LivePlayerFragment extends BaseFragment implements VideoPlayLogic.PlayUrlCallback,
        VideoPlayerController.ControllerCallback {
    private static final String TAG = "b";

    private VideoPlayerController player;

    private int videoWidth, videoHeight;
    private long lastPlayTime;
    private VideoSurfaceView playerView;
    private FrameLayout container;
    /**
     * Holds the single latest stream address. onUrlReady writes it, and setPlayState reads it on
     * the worker thread.
     */
    private String[] urls = new String[1];

    /**
     * Null until PlayerThread has built it; every sender checks for null, so requests made before
     * then are dropped.
     */
    private SafeHandler workerHandler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlayerThread playerThread = new PlayerThread();
    /**
     * Lets onResume tell a return from onPause apart from the first resume.
     */
    private boolean paused;
    /**
     * Static, so every instance shares the listener passed to the latest newInstance call.
     */
    private static LiveActivity.LiveEventListener callback;

    /**
     * The action URL goes into the arguments bundle, where getActionUrl reads it back.
     */
    public static LivePlayerFragment newInstance(String actionUrl, LiveActivity.LiveEventListener listener) {
        LivePlayerFragment fragment = new LivePlayerFragment();
        Bundle args = new Bundle();
        args.putString("action_url", actionUrl);
        fragment.setArguments(args);
        callback = listener;
        return fragment;
    }

    /**
     * Does nothing while detached; registering this fragment as the controller callback routes
     * onPrepared, onInfo and size changes here.
     */
    private void initPlayer(VideoRenderView videoRenderView) {
        if (activity == null) {
            return;
        }
        player = new VideoPlayerController(activity, videoRenderView);
        player.setCallback(this);

    }

    /**
     * Stamps lastPlayTime and hands the stored address to the controller; the worker only calls
     * this with false, so the first argument is 0.
     */
    private void setPlayState(boolean load) {
        if (urls == null)
            return;
        lastPlayTime = System.currentTimeMillis();
        player.setDataSource(load ? 1 : 0,
                urls, null, 0, null, null, 0);
    }

    /**
     * Mode 1 fills the screen, mode 2 uses the video's pixel size, mode 3 fits 4:3, and any other
     * mode keeps the video's aspect ratio.
     */
    private void applyScaleMode(int mode) {
        // Waits until onVideoSizeChanged has supplied a size.
        if (videoWidth == 0 || videoHeight == 0)
            return;

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (screenWidth <= 0 || screenHeight <= 0)
            return;

        int width = videoWidth;
        int height = videoHeight;
        switch (mode) {
            case 1:
                // fit screen
                setLayoutSize(screenWidth, screenHeight);
                return;
            case 2:
                // fit video
                setLayoutSize(width, height);
                return;
        }

        // Comparing screenWidth×height with width×screenHeight compares aspect ratios without
        // division. For a 1920×1080 screen and a 640×480 video, 921600 > 691200, so the height is
        // pinned at 1080 and the width becomes 691200/480 = 1440.
        int tempWidth = screenWidth * height;
        int tempHeight = width * screenHeight;
        int ratioWidth = width;
        int ratioHeight = height;
        switch (mode) {
            default:
                // keep video aspect ratio
                break;
            case 3:
                // 4:3
                tempWidth = screenWidth * 3;
                tempHeight = screenHeight * 4;
                ratioWidth = 4;
                ratioHeight = 3;
                break;
        }
        // A relatively wider screen pins the height and letterboxes the sides; otherwise the width
        // is pinned and the height derived.
        if (tempWidth > tempHeight) {
            setLayoutSize(tempHeight / ratioHeight, screenHeight);
        } else {
            setLayoutSize(screenWidth, tempWidth / ratioWidth);
        }
    }

    /**
     * The container is centered in its parent at the given size.
     */
    private void setLayoutSize(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        container.setLayoutParams(params);
    }

    /**
     * Looper.prepare must come before the SafeHandler so the handler binds to this thread. loop
     * then blocks until message 4 quits it.
     */
    private class PlayerThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            workerHandler = new SafeHandler(workerCallback);
            Looper.loop();
        }
    }

    /**
     * Routes every controller call through the worker thread, away from the main thread.
     */
    private Handler.Callback workerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            // 1 sets the data source, 2 stops the player, 3 starts it, and 4 quits this looper.
            switch (message.what) {
                case 1:
                    setPlayState(false);
                    break;
                case 2:
                    releasePlayer();
                    break;
                case 3:
                    resumePlayer();
                    break;
                case 4:
                    Looper.myLooper().quit();
                    break;
            }
            return false;
        }
    };

    /**
     * Layout work runs on the main looper and always keeps the video's aspect ratio.
     */
    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            applyScaleMode(0);
        }
    };

    private void releasePlayer() {
        if (player != null)
            player.stop();
    }

    private void resumePlayer() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void release(){
        if(workerHandler != null){
            // Dropping any pending stop first leaves at most one stop queued.
            workerHandler.removeMessages(2);
            workerHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {

    }

    @Override
    public void onUrlReady(final String url) {
        // Empty addresses are ignored. Clearing every queued message makes the new load the next
        // thing the worker does.
        if (!TextUtils.isEmpty(url)) {
            urls[0] = url;
            if (workerHandler != null) {
                workerHandler.removeCallbacksAndMessages(null);
                workerHandler.sendEmptyMessage(1);
            }

        }
    }

    @Override
    public boolean onError(int what, int extra) {
        return false;
    }

    public String getActionUrl() {
        return getArguments().getString("action_url");
    }

    protected void showBuffering(int status) {
        switch (status) {
            // Status 1 shows the caching text only while attached; status 2 tells the listener
            // loading has finished.
            case 1:
                if (activity != null) {
                    String text = activity.getString(R.string.player_caching_video);
                    callback.onLoading(text);
                }
                break;
            case 2:
                callback.onLoadingFinished();
                break;
        }
    }

    @Override
    public boolean onInfo(int what, int extra) {
        // 701 turns on the loading prompt, while 3, 702 and 703 clear it; other codes are ignored.
        switch (what) {
            case 701:
                showBuffering(1);
                break;
            case 3:
            case 702:
            case 703:
                showBuffering(2);
                break;
        }
        return true;
    }

    @Override
    public String getSegmentName(int segmentIndex) {
        return "";
    }

    @Override
    public void onCompletion() {

    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // Relayout happens only on a real size change, posted to the main looper.
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            mainHandler.post(layoutRunnable);
        }
    }

    @Override
    public void onPrepared() {
        if (workerHandler != null) {
            // Starts playback on the worker once prepared, with at most one start pending.
            workerHandler.removeMessages(3);
            workerHandler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onSeekComplete() {

    }


    /**
     * ----- LifeCircle -----
     */
    @Override
    public void onAttach(Activity activity) {
        // The host must implement OnPlayStatusListener or attaching fails with a
        // ClassCastException. The worker thread starts here so its handler exists before the URL
        // resolves.
        super.onAttach(activity);
        try {
            listener = (OnPlayStatusListener) activity;
            playerThread.start();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPlayStatusListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Returns no view while detached. Otherwise it builds the surface and controller, stores
        // this fragment with VideoPlayLogic and asks it to play the action URL under the returned
        // token.
        if (activity == null)
            return null;
        container = new FrameLayout(activity.getApplicationContext());
        playerView = new VideoSurfaceView(activity);
        container.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        initPlayer(playerView);
        int token = VideoPlayLogic.storeObject(this);
        VideoPlayLogic.play(getActionUrl(), token);
        return container;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Message 4 quits the worker looper, ending PlayerThread; the thread reference is then
        // dropped.
        if (workerHandler != null) {
            workerHandler.sendEmptyMessage(4);
        }
        playerThread = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the pause and queues a single stop.
        paused = true;
        if (workerHandler != null) {
            workerHandler.removeMessages(2);
            workerHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the stream on the worker thread after a pause.
        if (paused && workerHandler != null && urls[0] != null) {
            // Only reloads when an address has already arrived, and drops any queued load first so
            // only one runs.
            workerHandler.removeMessages(1);
            workerHandler.sendEmptyMessage(1);
        }
        paused = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
