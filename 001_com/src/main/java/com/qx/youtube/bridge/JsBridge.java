/*
 * Receives player events from JavaScript in a WebView and relays them to one PlayerListener,
 * logging most of them through YoutubeLog. Each @JavascriptInterface method is an entry point the
 * page calls, and each takes the page's value as a string except setBufferingPercent, which takes
 * a float. Besides forwarding, it caches playing state, current time, duration and buffering
 * percent so native code can poll them with the getters. While no listener is set, values are
 * still cached but nothing is forwarded.
 */
package com.qx.youtube.bridge;

import android.webkit.JavascriptInterface;

import com.qx.youtube.YoutubeLog;
import com.qx.youtube.listener.PlayerListener;

public class JsBridge {
	private PlayerListener listener;
	private boolean playing = false;
	private int bufferingPercent;
	private int seconds = 0;
	private int duration = 0;

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	public boolean isPlaying() {
		return playing;
	}

	public int getSeconds() {
		return seconds;
	}

	public int getDuration() {
		return duration;
	}

	@JavascriptInterface
	public void currentSeconds(String data) {
		// A non-numeric string makes parseDouble throw NumberFormatException. The cast truncates,
		// so "12.9" becomes 12, and the listener receives whole seconds.
		double value = Double.parseDouble(data);
		seconds = (int) value;
		if (listener != null) {
			listener.onTimeUpdate(seconds);
		}
	}

	public int getBufferingPercent() {
		return bufferingPercent;
	}

	@JavascriptInterface
	public void logs(String data) {
		YoutubeLog.info("logs(" + data + ")");
		if (listener != null) {
			listener.onLog(data);
		}
	}

	@JavascriptInterface
	public void onApiChange(String data) {
		YoutubeLog.info("onApiChange(" + data + ")");
		if (listener != null) {
			listener.onApiChange(data);
		}
	}

	@JavascriptInterface
	public void onError(String data) {
		YoutubeLog.error("onError(" + data + ")");
		if (listener != null) {
			listener.onPlayerError(data);
		}
	}

	@JavascriptInterface
	public void onPlaybackQualityChange(String data) {
		YoutubeLog.info("onPlaybackQualityChange(" + data + ")");

		if (listener != null) {
			listener.onQualityChange(data);
		}
	}

	@JavascriptInterface
	public void onPlaybackRateChange(String data) {
		YoutubeLog.info("onPlaybackRateChange(" + data + ")");
		if (listener != null) {
			listener.onRateChange(data);
		}
	}

	@JavascriptInterface
	public void onReady(String data) {
		YoutubeLog.info("onReady(" + data + ")");
		if (listener != null) {
			listener.onReady(data);
		}
	}

	@JavascriptInterface
	public void onStateChange(String data) {
		YoutubeLog.info("onStateChange(" + data + ")");
		// This is set before the listener check, so isPlaying stays accurate with no listener, and
		// any state other than PLAYING clears it.
		playing = "PLAYING".equalsIgnoreCase(data);
		if (listener != null) {
			// Matching ignores case but always forwards the upper-case name. Values outside these
			// six are not forwarded.
			if ("UNSTARTED".equalsIgnoreCase(data)) {
				listener.onStateChange("UNSTARTED");

			} else if ("ENDED".equalsIgnoreCase(data)) {
				listener.onStateChange("ENDED");

			} else if ("PLAYING".equalsIgnoreCase(data)) {
				listener.onStateChange("PLAYING");

			} else if ("PAUSED".equalsIgnoreCase(data)) {
				listener.onStateChange("PAUSED");

			} else if ("BUFFERING".equalsIgnoreCase(data)) {
				listener.onStateChange("BUFFERING");

			} else if ("CUED".equalsIgnoreCase(data)) {
				listener.onStateChange("CUED");

			}
		}
	}

	@JavascriptInterface
	public void setBufferingPercent(float data) {
		// Expects a fraction: 0.456 becomes 45, truncated toward zero.
		bufferingPercent = (int) (data * 100);
	}

	@JavascriptInterface
	public void setDuration(String data) {
		double value = Double.parseDouble(data);
		duration = (int) value;
	}
}
