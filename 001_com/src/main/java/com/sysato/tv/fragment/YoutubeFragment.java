/*
 * Plays a YouTube video, named by the action URL stored in its arguments, in a YoutubePlayerView.
 * onCreateView builds the view and parses the URL. For a YoutubeAction it initializes the player
 * with the video id, the saved quality and the listener, and reports a load message to the host.
 * The listener clears the loading state and starts playback when ready, and reloads one second
 * after any error. The retry handler is emptied when the view is destroyed.
 */
package com.sysato.tv.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.tv.action.ActionParser;
import com.sysato.tv.action.BaseAction;
import com.sysato.tv.action.YoutubeAction;
import com.sysato.tv.activity.LiveActivity;
import com.sysato.tv.settings.Preferences;
import com.sysato.tvbox.R;
import com.qx.youtube.listener.PlayerListener;
import com.qx.youtube.view.YoutubePlayerView;

public class YoutubeFragment extends BaseFragment {
    private YoutubePlayerView playerView;
    /**
     * Static, so all instances share the listener from the latest newInstance call.
     */
    private static LiveActivity.LiveEventListener callback;
    /**
     * Bound to the looper of the thread that creates the fragment; used only for error retries.
     */
    private Handler handler = new Handler();
    /**
     * Holds the video id from the parsed action; it stays null unless the action is a
     * YoutubeAction.
     */
    private String videoUrl;

    private PlayerListener playerListener = new PlayerListener() {
        @Override
        public void onReady(String data) {
            callback.onLoadingFinished();
            playerView.play();
        }

        @Override
        public void onTimeUpdate(double percent) {

        }

        @Override
        public void onPlayerError(String error) {
            // 加载失败
            handler.removeCallbacksAndMessages(null);
            // Clearing first keeps at most one retry pending; each further error schedules another
            // reload from position 0 after 1000 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerView.loadVideo(videoUrl, 0.0F);
                }
            }, 1000);
        }

        @Override
        public void onStateChange(String state) {

        }

        @Override
        public void onQualityChange(String quality) {

        }

        @Override
        public void onRateChange(String rate) {

        }

        @Override
        public void onApiChange(String api) {

        }

        @Override
        public void onLog(String title) {

        }

        @Override
        public void onPlayerRestart() {

        }

    };

    public static YoutubeFragment newInstance(String actionUrl, LiveActivity.LiveEventListener listener) {
        YoutubeFragment fragment = new YoutubeFragment();
        Bundle args = new Bundle();
        args.putString("action_url", actionUrl);
        fragment.setArguments(args);
        callback = listener;
        return fragment;
    }

    @Override
    public void onAttach(//绑定fragment通信接口
                         Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnPlayStatusListener; loadVideo uses it to report
            // the load.
            listener = (OnPlayStatusListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPlayStatusListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        playerView = new YoutubePlayerView(getContext());
        playerView.setBackgroundColor(Color.BLACK);
        // Keeps key focus off the player view.
        playerView.setFocusable(false);
        loadVideo();
        return playerView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Both pause and stop are called, so returning to the fragment does not continue the
        // paused video.
        if (playerView != null) {
            playerView.pause();
            playerView.stop();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending retry before the view goes away, so loadVideo is not called on a
        // discarded player.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void loadVideo() {
        BaseAction action = ActionParser.parse(getActionUrl());
        // Actions of any other kind load nothing, and the host is not told.
        if (action != null && action instanceof YoutubeAction) {
            videoUrl = ((YoutubeAction) action).videoId;
            Log.e("youtube", "doPlay: " + videoUrl);
            playerView.initialize(videoUrl, Preferences.getYoutubeQuality(getContext()), playerListener);//加载视频
            listener.onPlayUrl(getResources().getString(R.string.live_youtube_tv_load_success));
        }
    }

    public String getActionUrl() {
        return getArguments().getString("action_url");
    }
}
