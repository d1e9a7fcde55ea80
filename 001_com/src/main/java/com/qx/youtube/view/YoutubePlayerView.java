/*
 * Loads a bundled HTML page into the WebView, with the video id and quality filled into it, then
 * controls playback by running JavaScript functions on that page. State such as playing, duration
 * and position is read back from the JsBridge that the page calls. initialize must run before the
 * control methods, because it enables JavaScript, installs the bridge and loads the page. destroy
 * detaches the listener and the bridge before the WebView is torn down.
 */
package com.qx.youtube.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.qx.youtube.bridge.JsBridge;
import com.qx.youtube.listener.PlayerListener;
import com.sysato.tvbox.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * YouTube player in a WebView: res/raw/players.html runs the IFrame API and reports through
 * JsBridge, which the page reaches as "bridge".
 */
public class YoutubePlayerView extends WebView {

    private final JsBridge bridge = new JsBridge();

    public YoutubePlayerView(Context context) {
        super(context);
    }

    public YoutubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initialize(String videoId, String quality, PlayerListener listener) {
        bridge.setListener(listener);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets the page start playback without a tap from the user.
        settings.setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(new WebChromeClient());
        addJavascriptInterface(bridge, "bridge");
        String html = readPage()
                .replace("[VIDEO_ID]", videoId == null ? "" : videoId)
                .replace("[QUALITY]", quality == null ? "" : quality);
        loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "utf-8", null);
    }

    /**
     * Reads the whole raw page as UTF-8 in 4096-byte chunks. On a read error it returns an empty
     * string, so initialize then loads an empty page.
     */
    private String readPage() {
        InputStream in = getResources().openRawResource(R.raw.players);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Runs the script on the page by loading a javascript: URL. No value comes back to Java, so
     * state is read from the bridge instead.
     */
    private void callJs(String script) {
        loadUrl("javascript:" + script);
    }

    public void loadVideo(String videoId, String quality) {
        callJs("loadVideoWithQuality('" + videoId + "','" + quality + "')");
    }

    /**
     * startSeconds goes into the script in Java's float form, so 12.5f is written as 12.5.
     */
    public void loadVideo(String videoId, float startSeconds) {
        callJs("loadVideo('" + videoId + "'," + startSeconds + ")");
    }

    public void play() {
        callJs("playVideo()");
    }

    public void pause() {
        callJs("pauseVideo()");
    }

    public void stop() {
        callJs("stopVideo()");
    }

    public void seekTo(int seconds) {
        callJs("seekTo(" + seconds + ")");
    }

    public boolean isPlaying() {
        return bridge.isPlaying();
    }

    public int getDuration() {
        return bridge.getDuration();
    }

    public int getCurrentPosition() {
        return bridge.getSeconds();
    }

    @Override
    public void destroy() {
        bridge.setListener(null);
        removeJavascriptInterface("bridge");
        super.destroy();
    }
}
