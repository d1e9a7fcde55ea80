/*
 * Bound service that places a small floating overlay view in the bottom-right corner of the
 * screen. onCreate reads the screen size once. showFloatView uses that size to place and size the
 * overlay, so it must be called after onCreate, usually through the binder. onDestroy removes the
 * overlay if one was added.
 */
package com.sysato.remote.sdk.help;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import com.sysato.remote.sdk.widget.FloatView;

public class ProgressService extends Service {

	public FloatView floatView;
	WindowManager.LayoutParams layoutParams = null;
	public WindowManager windowManager = null;
	/**
	 * LocalBinder is given this service so bound clients can reach it and call showFloatView.
	 */
	private final IBinder binder = new LocalBinder(this);
	int screenWidth = 0;
	int screenHeight = 0;
	WindowManager systemWindowManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// The screen size is captured only here, so later rotations do not change the overlay's
		// size or margin.
		this.systemWindowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
		this.screenWidth = this.systemWindowManager.getDefaultDisplay()
				.getWidth();
		this.screenHeight = this.systemWindowManager.getDefaultDisplay()
				.getHeight();

	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	public void showFloatView(String appName) {
		this.windowManager = ((WindowManager) getApplication()
				.getSystemService(WINDOW_SERVICE));
		this.layoutParams = new WindowManager.LayoutParams();
		// A TYPE_PHONE overlay needs the overlay permission. FLAG_NOT_FOCUSABLE keeps key input
		// going to the windows behind it.
		this.layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		this.layoutParams.format = PixelFormat.RGBA_8888;
		this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		this.layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		// Margin is 2% of screen width from the right and bottom edges. For example, a width of
		// 1920 gives 20 * 1.92 = 38.4, truncated to 38 pixels.
		this.layoutParams.x = ((int) (20.0F * (this.screenWidth / 1000.0F)));
		this.layoutParams.y = this.layoutParams.x;
		// The overlay is a square one quarter of the shorter side; a 1920x1080 screen gives
		// 270x270.
		if(this.screenWidth < this.screenHeight){
			this.layoutParams.width = this.screenWidth / 4;
			this.layoutParams.height = this.screenWidth / 4;
		}else{
			this.layoutParams.width = this.screenHeight / 4;
			this.layoutParams.height = this.screenHeight / 4;
		}
		this.floatView = new FloatView(
				getApplicationContext());
		this.floatView.setmAppName(appName);
		// floatView holds the most recently added view, and that is the one onDestroy removes.
		this.windowManager.addView(this.floatView, this.layoutParams);
	}

	@Override
	public void onDestroy() {
		
		if (this.floatView != null) {
			this.windowManager.removeView(this.floatView);
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
