/*
 * Shows a full-screen video ad layout and closes itself when no ad is available, when either
 * view's listener reports finish, or on any key press. closeAd is the single exit: it stops
 * whichever view is active and finishes with a fade.
 */
package com.sysato.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.tv.view.VideoAdLayout;
import com.bravovio.ad.AdListener;
import com.bravovio.ad.AdPreCinemaView;

//视频广告
public class VideoAdActivity extends Activity {

	VideoAdLayout adContainer;
	boolean backPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adContainer = new VideoAdLayout(this);

		AdPreCinemaView adView = adContainer.adView;
		adView.setListener(adListener);
		adView.setIsCanAnyTimeSkip(true);

		adContainer.stationView.setListener(stationListener);

		setContentView(adContainer);

		// 没有可播放的视频广告时直接关闭
		adView.start();
		if (!adView.hasAdView()) {
			closeAd();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		backPressed = true;
		closeAd();
		// The activity closes on any key, not only back, and returning false reports the key as
		// unhandled.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The ad view's visibility picks the active view, and onResume and closeAd use the same
		// test, so pause, resume and stop reach the same view.
		if(adContainer.adView.getVisibility() == View.VISIBLE){
			adContainer.adView.pause();
		}else{
			adContainer.stationView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(adContainer.adView.getVisibility() == View.VISIBLE){
			adContainer.adView.resume();
		}else{
			adContainer.stationView.resume();
		}
	}

	final void closeAd() {
		if(adContainer.adView.getVisibility() == View.VISIBLE){
			adContainer.adView.stop();
		}else{
			adContainer.stationView.stop();
		}
		finish();
		// Swaps the default exit animation for a fade.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private AdListener adListener = new AdListener() {
		public void onFinish() {
			closeAd();
		}
	};

	private AdListener stationListener = new AdListener() {
		public void onFinish() {
			closeAd();
		}
	};
}
