/*
 * Drives the on-screen side of a video player. It builds the player views, gets a controller from
 * createController, and turns touches, remote keys, seek-bar drags and option-panel picks into
 * calls on that controller. The controller reports back through the public methods here (progress,
 * titles, icons, navigation state, video size, dialogs); most of them post Runnables to a
 * main-looper Handler, so view changes run on the UI thread. Control panels hide three seconds
 * after being shown unless pauseAutoHide has locked them. A positive trySeeTime turns on trial
 * mode: seek-bar drags are clamped, key seeks are ignored, and Enter opens a purchase screen whose
 * result onActivityResult checks, possibly leading to a re-check dialog.
 */
package com.sysato.tv.player.control;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysato.tv.PlayerOptionPanel;
import com.sysato.tv.helper.FavouriteSyncHelper;
import com.sysato.tv.helper.UserInfoSyncService;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.view.PlayerFanView;
import com.sysato.tv.vip.purchaseservice.BuyTipsActivity;
import com.sysato.tvbox.R;
import com.bravovio.ClientInfo;
import com.bravovio.account.AccountHelper;
import com.bravovio.ad.AdPreCinemaView;
import com.bravovio.imagecache.ImageLoader;
import com.bravovio.player.view.VideoSurfaceView;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * T is the controller type a subclass returns from createController. Apart from onCreate and the
 * user-info callback, handlers call playerController without a null check, so in practice the
 * controller has to be non-null.
 */
public abstract class BasePlayerActivity<T extends PlaybackController> extends com.sysato.tv.player.base.BasePlayerActivity {

	protected View loadingBackground;
	protected TextView loadingText;
	protected TextView netSpeedText;
	protected PlayerOptionPanel optionPanel;
	/**
	 * Once posted, this task reschedules itself every second to refresh netSpeedText, and
	 * removeDelayedTasks in onStop cancels it.
	 */
	private Runnable netSpeedTask;
	/**
	 * Returns a copy of a BitmapDrawable's bitmap drawn onto a new ARGB_8888 bitmap of the same
	 * size, using the requested alpha clamped to 0..255. Any other Drawable type yields null. With
	 * 127, the value createStateDrawable passes, each pixel comes out at about half its own
	 * opacity.
	 */
	private static Drawable withAlpha(Resources res, Drawable img,
			final int requestedAlpha) {
		if (!(img instanceof BitmapDrawable))
			return null;
		int alpha = requestedAlpha;
		if (alpha < 0)
			alpha = 0;
		if (alpha > 255)
			alpha = 255;
		final Paint paint = new Paint();
		paint.setAlpha(alpha);
		Bitmap source = ((BitmapDrawable) img).getBitmap();
		final Bitmap faded = Bitmap.createBitmap(source.getWidth(),
				source.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(faded).drawBitmap(source, 0.0F, 0.0F,
				paint);
		return new BitmapDrawable(res, faded);
	}
	/**
	 * Created lazily by getKeyguardLock and shared by disableKeyguard and reenableKeyguard, so
	 * both act on the same lock.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	private FrameLayout surfaceContainer;
	private FrameLayout mainLayout;
	/**
	 * Video dimensions in pixels as reported by setVideoSize. They stay zero until then, and while
	 * either is zero applyAspectMode does nothing.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * Service type of the pending purchase, copied from the pay bundle by the startBuyTips
	 * methods. It selects which expiry getUserTypeExpiry reads once the purchase screen returns.
	 */
	private String serviceType;
	/**
	 * Text for the loading page. It is read only when showTitleTask runs, and hideLoading sets it
	 * to null.
	 */
	private String titleText;
	private VideoSurfaceView videoView;
	private View controlPanel;
	private View infoPanel;
	protected T playerController;
	protected boolean resumeHandled;
	private Handler handler;
	private Context context;
	protected TextView systemTimeView;
	private View.OnClickListener playClickListener;
	private View.OnClickListener prevClickListener;
	private View.OnClickListener nextClickListener;
	private View.OnClickListener siteClickListener;
	protected ImageView playButton;
	protected ImageView prevButton;
	protected ImageView nextButton;
	protected ImageView siteIcon;
	protected TextView videoSiteText;
	protected TextView currentTimeView;
	protected TextView durationView;

	protected TextView sectionView;

	/**
	 * Trial limit in seconds, the same unit as seek-bar progress. Any positive value turns on
	 * trial behaviour: drags are clamped, key seeks are ignored and Enter opens purchase.
	 * hideTipsTask resets it to 0.
	 */
	protected int trySeeTime;

	protected SeekBar seekBar;

	private GestureDetector gestureDetector;

	protected TextView videoNameView;
	private View volumePanel;
	private PlayerFanView volumeIndicator;
	private View brightnessPanel;
	private PlayerFanView brightnessIndicator;
	private WindowManager.LayoutParams windowParams;
	/**
	 * Optional receiver for option and playback-finished events; each forwarding method checks it
	 * for null first.
	 */
	PlayerCallback callback;

	private Runnable showTitleTask;

	protected View tipsGroup;

	private GestureDetector.SimpleOnGestureListener gestureListener;
	/**
	 * Screen width in pixels, captured in onCreate. onScroll splits it into quarters to find the
	 * brightness and volume zones.
	 */
	private int screenWidth;
	protected View loadingPage;
	/**
	 * Chooses RESULT_OK over RESULT_CANCELED when a dialog button ends the activity.
	 */
	private boolean loginSuccess;

	private Animation topOutAnim;
	private Animation.AnimationListener animListener;
	private Animation topInAnim;
	private Animation bottomOutAnim;
	private Animation bottomInAnim;
	/**
	 * Starts at -1 so that the first setMode(0) in onCreate differs from it and is applied.
	 */
	private int currentMode = -1;
	private Runnable applyAspectTask;
	private Runnable clearTitleTask;
	private Runnable showPlayIconTask;
	private Runnable showPauseIconTask;
	private Runnable updateNavTask;
	/**
	 * Written by setNavEnabled and setNextEnabled, then copied to the buttons on the UI thread by
	 * updateNavTask.
	 */
	private boolean prevEnabled;
	private boolean nextEnabled;
	private Runnable updatePlayTask;
	/**
	 * Set through setPlayEnabled. The play button, the media play/pause keys and Enter all pass it
	 * to controller.onForegroundChanged.
	 */
	private boolean playing;
	private Runnable volumeHideTask;
	private Runnable brightnessHideTask;
	/**
	 * Seconds left before the volume or brightness panel hides. Each adjustment resets it to 3,
	 * and the hide tasks decrement it once a second.
	 */
	private int volumeHideCountdown;
	private int brightnessHideCountdown;
	/**
	 * Kept as a float so that small swipe deltas add up; the stream gets the truncated int, so 7.8
	 * sets volume 7.
	 */
	private float volumeLevel;
	private AudioManager audioManager;
	private int maxVolume;
	/**
	 * Window brightness, kept within 0.01..1.0 by both brightness setters.
	 */
	private float brightnessLevel;
	private Runnable showControlsTask;
	private Runnable resumeTask;
	private Runnable hideControlsTask;
	private Runnable showTipsTask;
	private Runnable hideTipsTask;
	/**
	 * Pay bundle and link taken from the launch intent. resumeTask does nothing while payBundle is
	 * null, and setResumeBundle can replace it later.
	 */
	private Bundle payBundle;
	private String payLink;
	private PlayerOptionPanel.PlayerOptionListener optionListener;
	private SeekBar.OnSeekBarChangeListener seekListener;
	/**
	 * True while an up/down navigation key is held. Once the controller reports finished, repeated
	 * ACTION_DOWN events are swallowed until key-up clears this flag.
	 */
	private boolean keyPressed;
	private UserInfoSyncService.UserInfoCallback userInfoListener;
	/**
	 * Request code for BuyTipsActivity; onActivityResult acts only on results that carry this
	 * code.
	 */
	private final int requestCode = 16;
	/**
	 * Zero means no sample has been taken yet, so the first computeRxDelta call reports 0 rather
	 * than the device's whole received-byte total.
	 */
	private long lastRxBytes = 0;
	/**
	 * Set by pauseAutoHide and cleared by resumeAutoHide. While it is true, showControls and
	 * hideControls return at once, so no auto-hide takes effect.
	 */
	private boolean controlsLocked = false;

	/**
	 * Every listener and Runnable is built once here. Each Runnable is therefore a single object
	 * that handler.removeCallbacks can cancel before it is reposted.
	 */
	public BasePlayerActivity() {
		this.handler = new Handler(Looper.getMainLooper());
		this.playClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				// Passes the current playing flag to the controller, which decides whether to play
				// or pause.
				playerController.onForegroundChanged(playing);
			}
		};
		this.prevClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				playerController.skipPrev();
			}
		};
		this.nextClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				playerController.skipNext();
			}
		};
		this.siteClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				onSwitchSource();
			}
		};
		this.showTitleTask = new Runnable() {
			public void run() {
				loadingText.setText(titleText);
				loadingPage.setVisibility(View.VISIBLE);
				loadingBackground.setVisibility(View.VISIBLE);
			}
		};
		// Apart from the pass-through overrides, each handler here ignores the gesture while an ad
		// is playing or seeking is locked, and still returns true.
		this.gestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				// A double tap toggles play and pause.
				if (!playerController.isAdPlaying()
						&& !playerController.isSeekLocked()) {
					playerController.togglePlayPause();
				}
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent event) {
				return super.onDoubleTapEvent(event);
			}

			@Override
			public boolean onDown(MotionEvent event) {
				return super.onDown(event);
			}

			@Override
			public boolean onFling(MotionEvent downEvent,
					MotionEvent moveEvent,
					float velocityX, float velocityY) {
				if (!playerController.isAdPlaying()
						&& !playerController.isSeekLocked()) {
					// Only a mostly horizontal fling faster than 200 px/s seeks. For example,
					// velocityX -800 with velocityY 100 is a leftward fling, which sets forward to
					// true.
					if ((Math.abs(velocityX) > Math
							.abs(velocityY))
							&& (Math.abs(velocityX) > 200.0F)) {
						boolean forward = false;
						if (velocityX <= 0.0F)
							forward = true;
						playerController.seekByStep(forward);
						return true;
					}
					return super.onScroll(downEvent,
							moveEvent, velocityX,
							velocityY);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {
				super.onLongPress(event);
			}

			@Override
			public boolean onScroll(MotionEvent downEvent,
					MotionEvent moveEvent,
					float distanceX, float distanceY) {
				if (!playerController.isAdPlaying()
						&& !playerController.isSeekLocked()) {
					// Distance since the last scroll callback, previous minus current position, so
					// swiping up gives a positive offsetY and raises the level.
					float offsetX = distanceX;
					// The division below is in float: a purely vertical scroll (offsetX 0) gives
					// infinity and counts as vertical, while zero on both axes gives NaN and is
					// ignored.
					float offsetY = distanceY;

					// Vertical swipes: left quarter changes brightness, right quarter changes volume
					if (Math.abs(offsetY / offsetX) > 1.0F) {
						// Both bounds use integer division first. On a 1920-wide screen they are
						// 480 and 1440, and scrolls between them change nothing.
						final float minX = screenWidth / 4;
						float maxX = 3 * screenWidth / 4;
						if (moveEvent.getX() < minX) {
							// Scale example: a 100 px upward scroll adds 0.02 brightness here,
							// while the same scroll adds 0.5 volume steps below.
							adjustBrightness(offsetY / 5000.0F);
						} else if (moveEvent.getX() > maxX) {
							adjustVolume(offsetY / 200.0F);
						}
					}
					return super.onFling(downEvent,
							moveEvent, distanceX,
							distanceY);
				}
				return true;
			}

			@Override
			public void onShowPress(MotionEvent event) {
				super.onShowPress(event);
			}

			@Override
			public boolean onSingleTapConfirmed(
					MotionEvent event) {
				if (!playerController.isAdPlaying()
						&& !playerController.isSeekLocked()) {
					// A single tap, confirmed not to be part of a double tap, shows or hides the
					// panels.
					toggleControls();
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				return super.onSingleTapUp(event);
			}
		};
		// Out-animations end by setting GONE and in-animations by setting VISIBLE. Because
		// toggleControls tests controlPanel for GONE, the panel counts as shown until its
		// out-animation finishes.
		this.animListener = new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (animation == bottomInAnim) {
					controlPanel.setVisibility(View.VISIBLE);
				} else if (animation == bottomOutAnim) {
					controlPanel.setVisibility(View.GONE);
				} else if (animation == topInAnim) {
					infoPanel.setVisibility(View.VISIBLE);
				} else if (animation == topOutAnim) {
					infoPanel.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		};
		this.applyAspectTask = new Runnable() {
			public void run() {
				applyAspectMode(currentMode);
			}
		};
		this.clearTitleTask = new Runnable() {
			public void run() {
				loadingPage.setVisibility(View.GONE);
				loadingBackground.setVisibility(View.GONE);
			}
		};
		this.showPlayIconTask = new Runnable() {
			public void run() {
				playButton.setImageResource(R.drawable.pause_btn);
			}
		};
		this.showPauseIconTask = new Runnable() {
			public void run() {
				playButton.setImageResource(R.drawable.play_btn);
			}
		};
		this.updateNavTask = new Runnable() {
			public void run() {
				prevButton.setEnabled(prevEnabled);
				nextButton.setEnabled(nextEnabled);
			}
		};
		this.updatePlayTask = new Runnable() {
			public void run() {
				playButton.setEnabled(playing);
			}
		};
		// Removing the task before reposting it keeps at most one copy pending.
		this.netSpeedTask = new Runnable() {
			public void run() {
				netSpeedText.setText(formatNetSpeed());
				handler.removeCallbacks(netSpeedTask);
				handler.postDelayed(netSpeedTask, 1000L);

			}
		};
		// Decrements volumeHideCountdown once a second and hides the panel at zero. Combined with
		// the reset to 3 in adjustVolume, the panel disappears about three seconds after the last
		// change.
		this.volumeHideTask = new Runnable() {
			public void run() {
				handler.removeCallbacks(volumeHideTask);
				--volumeHideCountdown;
				if (volumeHideCountdown <= 0) {
					volumePanel.setVisibility(View.GONE);
				} else {
					handler.postDelayed(this, 1000L);
				}
			}
		};
		this.brightnessHideTask = new Runnable() {
			public void run() {
				handler.removeCallbacks(brightnessHideTask);
				--brightnessHideCountdown;
				if (brightnessHideCountdown <= 0) {
					brightnessPanel.setVisibility(View.GONE);
				} else {
					handler.postDelayed(this, 1000L);
				}
			}
		};
		// Starts an in-animation only for a panel that is GONE, then restarts the three-second
		// hide timer.
		this.showControlsTask = new Runnable() {
			public void run() {
				if (controlPanel.getVisibility() == View.GONE) {
					controlPanel.setVisibility(View.VISIBLE);
					controlPanel.startAnimation(bottomInAnim);
				}
				if (infoPanel.getVisibility() == View.GONE) {
					infoPanel.setVisibility(View.VISIBLE);
					infoPanel.startAnimation(topInAnim);
				}
				handler.removeCallbacks(hideControlsTask);
				handler.postDelayed(hideControlsTask, 3000L);
			}
		};
		// Opens the purchase screen for the pending pay bundle, picking the variant by login
		// state. It sets resumeHandled so that the onResume after the purchase screen returns
		// skips controller.onResume once.
		this.resumeTask = new Runnable() {
			public void run() {
				if (payBundle == null)
					return;


				if (Preferences.isLoggedIn(BasePlayerActivity.this))
					startBuyTipsSecond(payBundle);
				else 
					startBuyTipsFirst(payBundle);

				resumeHandled = true;
			}
		};
		this.hideControlsTask = new Runnable() {
			public void run() {
				hideControls();
			}
		};
		this.showTipsTask = new Runnable() {
			public void run() {
				tipsGroup.setVisibility(View.VISIBLE);
			}
		};
		// Hiding the tips also ends trial mode, since trySeeTime 0 switches off every trial check.
		this.hideTipsTask = new Runnable() {
			public void run() {
				tipsGroup.setVisibility(View.GONE);
				trySeeTime = 0;
			}
		};
		// Clicks go to the controller and focus events are ignored. Closing the panel clears
		// optionPanel, which re-enables key dispatch and onSwitchSource, and restarts auto-hide.
		this.optionListener = new PlayerOptionPanel.PlayerOptionListener() {
			public void onDecodingClicked(int index) {
				playerController.changeDecoder(index);
			}

			public void onDecodingFocused(int index) {
			}

			public void onDefinitionClicked(int definition) {
				playerController.changeDefinition(definition);
			}

			public void onDefinitionFocused(int definition) {
			}

			public void onEpisodeClicked(int index) {
				playerController.selectEpisode(index);
			}

			public void onEpisodeFocused(int index) {
			}

			public void onPanelClosed() {
				optionPanel = null;
				resumeAutoHide();
			}

			public void onSourceClicked(int index) {
				playerController.changeSite(index);
			}

			public void onSourceFocused(int index) {
			}
		};
		// Progress values are whole seconds, because updateProgress sets max to duration/1000;
		// seekTo receives milliseconds.
		this.seekListener = new SeekBar.OnSeekBarChangeListener() {

			private int seekValue = 0;

			public void onProgressChanged(SeekBar paramAnonymousSeekBar,
					int paramAnonymousInt, boolean paramAnonymousBoolean) {

				// Trial playback cannot seek past the trial limit
				if (trySeeTime > 0 && paramAnonymousInt > trySeeTime) {
					// For example, with trySeeTime 360 a drag to 500 keeps seekValue at 360, so
					// releasing the thumb seeks to 360000 ms.
					seekValue = trySeeTime;
				} else {

					seekValue = paramAnonymousInt;
				}
				String str = DeviceAppUtils.formatDuration(seekValue * 1000);
				currentTimeView.setText(str);

			}

			public void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
				// Locks the panels while the thumb is held, so auto-hide does not fire in the
				// middle of a drag.
				pauseAutoHide();
			}

			public void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
				playerController.seekTo(seekValue * 1000);
				// resumeAutoHide has to come before showControls, because showControls returns
				// early while controlsLocked is still true.
				resumeAutoHide();
				showControls();
			}
		};
		this.resumeHandled = false;
		this.loginSuccess = false;
		// Handles the profile fetched after a purchase or login. On success it syncs favourites
		// and saves the account with the stored token, then restarts the pay check only if the
		// service type's expiry is still valid. A failed fetch or an expired service shows dialog
		// 117.
		this.userInfoListener = new UserInfoSyncService.UserInfoCallback() {
			public void onFailed(String message) {
				showDialogSafely(117, null);
			}

			public void onSuccess(ApiUserProfile.UserInfo userInfo) {
				FavouriteSyncHelper.syncFavourites(context);
				String token = Preferences.getUserToken(context);
				AccountHelper.saveAccount(context, userInfo.userId, userInfo.nickname, userInfo.imageUrl, token);
				if (DeviceAppUtils
						.isNotExpired(getUserTypeExpiry(serviceType, userInfo))) {
					if (playerController != null)
						playerController.startPayCheck();
				} else {
					showDialogSafely(117,null);
				}
			}
		};
	}

	/**
	 * Builds the lock lazily. A missing service or an exception leaves it null, and then both
	 * callers do nothing.
	 */
	private KeyguardManager.KeyguardLock getKeyguardLock() {
		if (keyguardLock == null) {
			try {
				KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				if (keyguardManager != null)
					keyguardLock = keyguardManager.newKeyguardLock("SCService");
			} catch (Exception e) {
				keyguardLock = null;
			}
		}
		return keyguardLock;
	}

	private void reenableKeyguard() {
		KeyguardManager.KeyguardLock keyguardLock = getKeyguardLock();
		if (keyguardLock != null)
			keyguardLock.reenableKeyguard();
	}

	private void disableKeyguard() {
		// Disables the keyguard only when DISABLE_KEYGUARD is granted, whereas reenableKeyguard
		// runs unconditionally from onStop.
		if (ContextCompat.checkSelfPermission(this, "android.permission.DISABLE_KEYGUARD")
				== PackageManager.PERMISSION_GRANTED) {
			KeyguardManager.KeyguardLock keyguardLock = getKeyguardLock();
			if (keyguardLock != null)
				keyguardLock.disableKeyguard();
		}
	}
	
	/**
	 * Returns the bytes the whole device received since the previous call, from TrafficStats
	 * totals. The first call only records the baseline and returns 0.
	 */
	private long computeRxDelta() {
		long rx = TrafficStats.getTotalRxBytes() - lastRxBytes;
		if (lastRxBytes == 0) {
			rx = 0;
		}
		lastRxBytes = TrafficStats.getTotalRxBytes();
		return rx;
	}

	/**
	 * Formats the one-second delta in steps of 1024 using integer division. For example, 3,000,000
	 * bytes gives 2929 kb/s, which is still over 1024, so it becomes 2 m/s; exactly 1024 stays
	 * "1024b/s".
	 */
	private String formatNetSpeed() {

		long rx = computeRxDelta();
		
		String netSpeedStr = rx + "b/s";
		if (rx > 1024) {

			rx /= 1024l;
			netSpeedStr = rx + "kb/s";

			if (rx > 1024) {

				rx /= 1024l;
				netSpeedStr = rx + "m/s";
			}

		}
		return netSpeedStr;

	}
	
	/**
	 * Cancels the self-repeating net-speed task and the two panel countdowns; every other Runnable
	 * stays queued.
	 */
	private void removeDelayedTasks() {
        if (handler != null) {
            handler.removeCallbacks(netSpeedTask);
            handler.removeCallbacks(volumeHideTask);
            handler.removeCallbacks(brightnessHideTask);
            return;
        }
    }

	private void requestUserInfo() {
        UserInfoSyncService.fetchUserInfo(context, this.userInfoListener);
    }

	/** Returns the expiry of the given service type for the user, or -1 when unknown. */
	private long getUserTypeExpiry(String type, ApiUserProfile.UserInfo userInfo) {
		// The string switch matches type names exactly, including case. A null profile or an empty
		// type also yields -1.
		if (userInfo != null && !TextUtils.isEmpty(type)) {
			switch (type) {
			case "bangtv":
				return userInfo.bangtvExpireTime;
			case "live":
				return userInfo.liveExpireTime;
			case "jp_videos":
				return userInfo.jpVideosExpireTime;
			case "ugirls":
				return userInfo.ugirlsExpireTime;
			case "vip":
				return userInfo.vipExpireTime;
			default:
				return -1L;
			}
		}
		return -1L;
	}

	/**
	 * Adds delta to brightnessLevel and clamps it to 0.01..1.0. It then applies the level to the
	 * window, saves it in Preferences, updates the fan indicator and restarts the three-second
	 * hide countdown. windowParams is normally already set by setBrightnessLevel in onCreate.
	 */
	private void adjustBrightness(float delta) {
		if (brightnessPanel.getVisibility() != View.VISIBLE) {
			brightnessPanel.setVisibility(View.VISIBLE);
		}
		if (windowParams == null) {
			windowParams = getWindow().getAttributes();
			brightnessLevel = windowParams.screenBrightness;
		}
		brightnessLevel += delta;
		if (brightnessLevel >= 1.0F)
			brightnessLevel = 1.0F;
		else if (brightnessLevel <= 0.01F)
			brightnessLevel = 0.01F;

		windowParams.screenBrightness = brightnessLevel;
		getWindow().setAttributes(windowParams);
		Preferences.setLastBrightness(this, brightnessLevel);
		brightnessIndicator.setValue(brightnessLevel);
		brightnessHideCountdown = 3;
		handler.removeCallbacks(brightnessHideTask);
		handler.postDelayed(brightnessHideTask, 1000L);
	}

	/**
	 * Pauses playback through setAutoPause, records serviceType and launches BuyTipsActivity for a
	 * result. The payLink from the intent takes precedence; the bundle's pay_length_url is used
	 * only when that link is empty.
	 */
	private void startBuyTipsFirst(Bundle bundle) {
		if (bundle != null) {
			playerController.setAutoPause(true);
			serviceType = bundle.getString("service_type");
			Intent intent = new Intent(this, BuyTipsActivity.class);
			intent.putExtra("service_type", serviceType);
			if (TextUtils.isEmpty(payLink)) {
				payLink = bundle.getString("pay_length_url");
			}
			intent.putExtra("pay_length_url", payLink);
			intent.putExtra("extra_tv_pay_from", "play-trial");
			startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Used when the user is logged in. It puts the same extras and the same request code as
	 * startBuyTipsFirst.
	 */
	private void startBuyTipsSecond(Bundle bundle) {
		if (bundle != null) {
			playerController.setAutoPause(true);
			serviceType = bundle.getString("service_type");
			Intent intent = new Intent(this, BuyTipsActivity.class);
			if (TextUtils.isEmpty(payLink)) {
				payLink = bundle.getString("pay_length_url");
			}
			intent.putExtra("service_type", serviceType);
			intent.putExtra("pay_length_url", payLink);
			intent.putExtra("extra_tv_pay_from", "play-trial");
			startActivityForResult(intent, requestCode);
		}
	}
	
	/**
	 * Called once in onCreate. The returned controller receives the intent extras and the surface
	 * view through initialize.
	 */
	protected abstract T createController();

	@Override
	protected void resetPlayer() {
		playerController.setAdPlaying(false);
		controlPanel.setVisibility(View.VISIBLE);
		infoPanel.setVisibility(View.VISIBLE);
		pauseAutoHide();
		playerController.retryCurrent();
	}

	/**
	 * Receives the events that onOptionChanged, onOptionSelected and onPlaybackFinished forward
	 * through the callback field.
	 */
	public interface PlayerCallback {
		void onOptionChanged(int option);

		void onOptionSelected(String option);

		void onPlaybackFinished();
	}

	public void hideLoading() {
		titleText = null;
		handler.post(clearTitleTask);
	}

	/**
	 * The icon change is posted rather than applied directly, so it runs on the main looper
	 * whichever thread calls this.
	 */
	public void showPlayingIcon() {
		handler.post(showPlayIconTask);
	}

	public void showPausedIcon() {
		handler.post(showPauseIconTask);
	}

	/**
	 * Applies the same clamping as setVolumeLevel, but relative to the current level. For example,
	 * with maxVolume 15 and level 14.6, delta 0.5 gives 15.1, clamped to 15, and the indicator
	 * shows 15/15. If AudioManager cannot be obtained, the call only shows the panel.
	 */
	public void adjustVolume(float delta) {
		if (volumePanel.getVisibility() != View.VISIBLE) {
			volumePanel.setVisibility(View.VISIBLE);
		}
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager == null)
				return;
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volumeLevel = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		volumeLevel += delta;
		if (volumeLevel > maxVolume)
			volumeLevel = maxVolume;
		else if (volumeLevel < 0.0F)
			volumeLevel = 0.0F;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volumeLevel, 0);
		Preferences.setLastVolume(this, volumeLevel);
		volumeIndicator.setValue(volumeLevel / maxVolume);
		volumeHideCountdown = 3;
		handler.removeCallbacks(volumeHideTask);
		handler.postDelayed(volumeHideTask, 1000L);
	}

	/**
	 * Does nothing while controlsLocked. The showing, animation and hide timer all happen in
	 * showControlsTask.
	 */
	public void showControls() {
		if (controlsLocked)
			return;
		handler.post(showControlsTask);
	}

	@Override
	protected void onActivityResult(int paramInt1, int paramInt2,
			Intent paramIntent) {
		playerController.payCheckRunning = false;
		ApiUserProfile.UserInfo userInfo = Preferences.getUserInfo(context);
		boolean isNotExpired = DeviceAppUtils
				.isNotExpired(getUserTypeExpiry(serviceType, userInfo));
		if (paramInt1 == requestCode) {
			if (paramInt2 == -1) {
				setResult(-1);
				if (paramIntent != null
						&& paramIntent.getBooleanExtra("is_login_success",
								false)) {
					if (isNotExpired) {
						if (playerController != null) {
							playerController.setAutoPause(false);
							playerController.startPayCheck();
						}
					} else {
						requestUserInfo();
					}
					return;
				}
			}
			
			showDialogSafely(117, null);
		}
		
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_player);
		this.context = this;
		this.surfaceContainer = ((FrameLayout) findViewById(R.id.surface_container));
		this.videoView = new VideoSurfaceView(this);
		this.surfaceContainer.addView(this.videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		this.mainLayout = ((FrameLayout) findViewById(R.id.main_layout));

		this.loadingPage = findViewById(R.id.loading_page);
		this.loadingBackground = findViewById(R.id.loading_bg);
		this.loadingText = ((TextView) findViewById(R.id.loading));
		this.netSpeedText = ((TextView) findViewById(R.id.net_speed));
		this.controlPanel = findViewById(R.id.control_panel);
		this.infoPanel = findViewById(R.id.infos);
		this.playButton = ((ImageView) findViewById(R.id.play_btn));
		this.playButton.setOnClickListener(playClickListener);
		this.prevButton = ((ImageView) findViewById(R.id.pre_btn));
		this.prevButton.setOnClickListener(prevClickListener);
		this.prevButton.setImageDrawable(createStateDrawable(this,
				R.drawable.pre_btn_unselect, R.drawable.pre_btn_select));
		this.nextButton = ((ImageView) findViewById(R.id.next_btn));
		this.nextButton.setOnClickListener(nextClickListener);
		this.nextButton.setImageDrawable(createStateDrawable(this,
				R.drawable.next_btn_unselect, R.drawable.next_btn_select));
		
		this.siteIcon = ((ImageView) findViewById(R.id.site_icon));
		this.siteIcon.setOnClickListener(siteClickListener);
		this.videoSiteText = ((TextView) findViewById(R.id.video_site));
		this.currentTimeView = ((TextView) findViewById(R.id.current_time));
		this.currentTimeView.setText(DeviceAppUtils.formatDuration(0L));
		this.durationView = ((TextView) findViewById(R.id.duration));
		this.durationView.setText(DeviceAppUtils.formatDuration(0L));
		this.seekBar = ((SeekBar) findViewById(R.id.seek));
		this.seekBar.setOnSeekBarChangeListener(seekListener);
		this.seekBar.setMax(0);
		this.seekBar.setProgress(0);
		this.sectionView = ((TextView) findViewById(R.id.section));
		
		this.videoNameView = ((TextView) findViewById(R.id.video_name));
		this.systemTimeView = ((TextView) findViewById(R.id.system_time));
		this.tipsGroup = findViewById(R.id.tips_group);
		View player = findViewById(R.id.player);
		gestureDetector = new GestureDetector(this, gestureListener);
		// Returning true consumes every touch, including ACTION_DOWN, so the detector receives the
		// complete event stream it needs for taps, double taps and flings.
		player.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		this.volumePanel = findViewById(R.id.volume);
		this.volumeIndicator = ((PlayerFanView) findViewById(R.id.volume_ind));
		this.brightnessPanel = findViewById(R.id.brightness);
		this.brightnessIndicator = ((PlayerFanView) findViewById(R.id.brightness_ind));
		this.brightnessIndicator.setReverse(true);
		setVolumeLevel(Preferences.getLastVolume(this));
		setBrightnessLevel(Preferences.getLastBrightness(this));
		this.bottomInAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
		this.bottomInAnim.setAnimationListener(this.animListener);
		this.bottomOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.bottom_out);
		this.bottomOutAnim.setAnimationListener(this.animListener);
		this.topInAnim = AnimationUtils.loadAnimation(this, R.anim.top_in);
		this.topInAnim.setAnimationListener(this.animListener);
		this.topOutAnim = AnimationUtils
				.loadAnimation(this, R.anim.top_out);
		this.topOutAnim.setAnimationListener(this.animListener);
		// Keeps the screen on while this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		Intent localIntent = getIntent();
		Bundle localBundle = localIntent.getExtras();

		playerController = createController();
		if (playerController != null)
			playerController.initialize(localBundle, videoView);

		if (localBundle != null) {
			// Reads the extras: the trial limit in seconds (0 disables trial mode), the pay bundle
			// for the purchase screen, and an optional pay link that takes precedence over the
			// bundle's own.
			this.trySeeTime = localBundle.getInt("extra_player_try_see_time",
					0);
			this.payBundle = localBundle.getBundle("extra_player_pay");
			this.payLink = localBundle.getString("extra_player_pay_link");
		}
		pauseAutoHide();
		showControls();
		disableKeyguard();

		setMode(0);
		setContainer(mainLayout);

	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog localDialog;
		switch (id) {
		default:
			localDialog = super.onCreateDialog(id, args);
			break;
		case 120:
			// Dialogs 120 and 114 read from args, so they must be shown with a non-null
			// bundle.
			VideoInfo videoInfo = (VideoInfo) args
					.getSerializable("extra_player_video_info");
			AlertDialog.Builder completedBuilder = new AlertDialog.Builder(
					this);
			completedBuilder.setTitle(R.string.app_name);
			completedBuilder.setCancelable(false);
			completedBuilder.setMessage(R.string.video_play_completed);

			// Next episode is offered only on Wi-Fi, with video info present and a non-negative
			// episode count. Replay is then the neutral button; otherwise it is the positive one.
			if (ClientInfo.wifiConnected && videoInfo != null) {
				if (videoInfo.episodesCount >= 0) {
					completedBuilder.setPositiveButton(R.string.video_next_episode,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									playerController.requestNextSegment();
								}

							});
				}
				completedBuilder.setNeutralButton(R.string.video_replay,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								playerController.requestUrlRefresh();
							}

						});

			} else {
				completedBuilder.setPositiveButton(R.string.video_replay,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								playerController.requestUrlRefresh();
							}

						});
			}

			completedBuilder.setNegativeButton(R.string.try_exit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							playerController.finishPlayer();
						}

					});
			localDialog = completedBuilder.create();
			break;

		case 119:
			// Pauses playback while the dialog is up. OK lifts the pause and restarts the pay
			// check; Cancel finishes the activity with a result chosen by loginSuccess.
			adPaused = true;
			playerController.setAutoPause(true);
			AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
			builder5.setTitle(R.string.app_name);
			builder5.setCancelable(false);
			builder5.setMessage(R.string.show_check_again_tips);
			builder5.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramAnonymousDialogInterface,
								int paramAnonymousInt) {
							paramAnonymousDialogInterface.dismiss();
							adPaused = false;
							playerController.setAutoPause(false);
							playerController.startPayCheck();
						}
					});

			builder5.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramAnonymousDialogInterface,
								int paramAnonymousInt) {
							paramAnonymousDialogInterface.dismiss();
							if (loginSuccess) 
								setResult(Activity.RESULT_OK);
							else 
								setResult(Activity.RESULT_CANCELED);
							finish();
						}

					});

			localDialog = builder5.create();

			break;

		case 117:
            // Follows the same flow as dialog 119 with a different message. Here -1 and 0 are
            // RESULT_OK and RESULT_CANCELED.
            this.adPaused = true;
            this.playerController.setAutoPause(true);
            AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
            builder6.setTitle(R.string.app_name);
            builder6.setCancelable(false);
	            builder6.setMessage(R.string.show_pay_again_tips);
	            builder6.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
	                    paramAnonymousDialogInterface.dismiss();
	                    BasePlayerActivity.this.adPaused = false;
	                    BasePlayerActivity.this.playerController.setAutoPause(false);
	                    BasePlayerActivity.this.playerController.startPayCheck();
	                }
	            });
	            builder6.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
	                    paramAnonymousDialogInterface.dismiss();
	                    int n = BasePlayerActivity.this.loginSuccess ? -1 : 0;
	                    BasePlayerActivity.this.setResult(n);
	                    BasePlayerActivity.this.finish();
	                }
	            });
            localDialog = builder6.create();
            break;
            
		case 115:
			// Unlike the other pay dialogs, this one can be cancelled and has only an OK button.
			// OK lifts the pause, and restarts the pay check only while a trial limit is still
			// set.
			adPaused = true;
			playerController.setAutoPause(true);
			AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
			builder4.setTitle(R.string.app_name);
			builder4.setMessage(R.string.show_pay_tips);
			builder4.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramAnonymousDialogInterface,
								int paramAnonymousInt) {
							paramAnonymousDialogInterface.dismiss();
							adPaused = false;
							playerController.setAutoPause(false);
							if (trySeeTime > 0)
								playerController.startPayCheck();
						}

					});
			localDialog = builder4.create();
			break;

			

		case 109:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle(R.string.app_name);
			builder1.setMessage(R.string.exit_play);
			builder1.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Saves history and sets the result before the controller finishes the
							// player.
							dialog.dismiss();
							playerController.saveHistory();
							if (loginSuccess) 
								setResult(Activity.RESULT_OK);
							else 
								setResult(Activity.RESULT_CANCELED);
							
							playerController.finishPlayer();
						}

					});
			builder1.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}

					});
			localDialog = builder1.create();
			break;

		case 114:
			// Reads the site list, the video info and the site position from args. Retry-current
			// is offered only for a non-negative position, and only on Wi-Fi with both objects
			// present. Off Wi-Fi the message becomes a network error.
			VideoSite videoSite = (VideoSite) args
					.getSerializable("extra_player_video_site");
			VideoInfo videoInfo1 = (VideoInfo) args
					.getSerializable("extra_player_video_info");
			int tryIndex = args.getInt(
					"extra_player_web_site_position", 0);
			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(
					this);
			errorBuilder.setTitle(R.string.app_name);
			errorBuilder.setCancelable(false);
			errorBuilder
					.setMessage(ClientInfo.wifiConnected ? R.string.video_url_error
							: R.string.net_error);

			if (ClientInfo.wifiConnected && videoInfo1 != null
					&& videoSite != null) {
				if (tryIndex >= 0) {
					errorBuilder.setPositiveButton(R.string.try_current,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									playerController
											.requestRetry();
								}

							});
				}

				if (videoSite.sites.length > 1) {
					errorBuilder.setNeutralButton(R.string.try_more,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									onSwitchSource();
								}
							});
				}
				errorBuilder.setNeutralButton(R.string.try_decode,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								onSwitchSource();
							}
						});
			}

			errorBuilder.setNegativeButton(R.string.try_exit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							playerController.finishPlayer();
						}

					});
			localDialog = errorBuilder.create();
		}
		return localDialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the controller after the superclass teardown.
		playerController.release();
	}

	@Override
	protected void onPause() {
		super.onPause();
		playerController.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the controller's payCheckRunning and stopped flags on every resume. resumeHandled
		// skips exactly one controller.onResume and is then cleared.
		playerController.payCheckRunning = false;
		playerController.stopped = false;
		if ((!this.resumeHandled))
			playerController.onResume();

		this.resumeHandled = false;

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with onStop: the keyguard is disabled and controller listeners are registered
		// here, and both are undone there, along with the pending panel and net-speed tasks.
		disableKeyguard();
		playerController.registerListeners();
	}

	@Override
	protected void onStop() {
		super.onStop();
		reenableKeyguard();
		playerController.unregisterServiceListener();
		removeDelayedTasks();
	}
	
	/**
	 * Starts the out-animations, whose end sets GONE through animListener. It hides the volume and
	 * brightness panels at once and cancels their countdowns and any pending auto-hide. Does
	 * nothing while controlsLocked.
	 */
	public void hideControls() {
		if (controlsLocked)
			return;

		if (infoPanel.getVisibility() == View.VISIBLE) {
			 controlPanel.startAnimation(bottomOutAnim);
		}
		if (infoPanel.getVisibility() == View.VISIBLE) {
			 infoPanel.startAnimation(topOutAnim);
		}
		volumePanel.setVisibility(View.GONE);
		brightnessPanel.setVisibility(View.GONE);
		handler.removeCallbacks(volumeHideTask);
		handler.removeCallbacks(brightnessHideTask);
		handler.removeCallbacks(hideControlsTask);
	}
	
	/**
	 * Marks the controls locked and cancels any pending auto-hide. showControls and hideControls
	 * do nothing until resumeAutoHide runs.
	 */
	public void pauseAutoHide() {
		controlsLocked = true;
		handler.removeCallbacks(hideControlsTask);
	}

	/**
	 * Unlocks the controls and schedules a hide in 3000 ms, replacing any earlier timer.
	 */
	public void resumeAutoHide() {
		controlsLocked = false;
		handler.removeCallbacks(hideControlsTask);
		handler.postDelayed(hideControlsTask, 3000L);
	}

	public void showTips() {
		// Removing the task before posting it keeps at most one copy pending; the same applies in
		// hideTips.
		handler.removeCallbacks(showTipsTask);
		handler.post(showTipsTask);
	}

	public void hideTips() {
		handler.removeCallbacks(hideTipsTask);
		handler.post(hideTipsTask);
	}

	protected void onBackOrExit() {
		// If there is a banner, the field is nulled first and the banner's listener is cleared
		// before destroy, then the player is finished. Without a banner, the controller handles
		// the close.
		if (banner != null) {
			AdPreCinemaView closingBanner = banner;
			banner = null;
			closingBanner.setListener(null);
			closingBanner.destroy();
			playerController.finishPlayer();
		} else
			playerController.onPlayerClosed();
	}

	protected void onSwitchSource() {
		// Ignored while an option panel is open, so a second panel is not requested.
		if (optionPanel != null)
			return;
		playerController.openVideoSettings();
	}

	/**
	 * Both arguments are milliseconds, but the seek bar works in whole seconds. For example,
	 * duration 5,400,000 and position 90,500 give max 5400 and progress 90.
	 */
	public void updateProgress(int duration, int position) {
		long positionMs = position;
		currentTimeView.setText(DeviceAppUtils.formatDuration(positionMs));
		long durationMs = duration;
		durationView.setText(DeviceAppUtils.formatDuration(durationMs));
		seekBar.setMax((int) (durationMs / 1000L));
		seekBar.setProgress((int) (positionMs / 1000L));
	}

	public void showDialogSafely(int id, Bundle args) {
		// Skips showDialog once the activity is finishing; context is this activity, assigned in
		// onCreate.
		if (!((BasePlayerActivity) context).isFinishing())
			showDialog(id, args);
	}

	public void updateVideoSite(Bundle bundle) {
		// A null bundle resets the icon to the default. Otherwise the site label is made INVISIBLE
		// when the name is empty, which keeps its space, and the icon URL is loaded with the
		// default drawable passed to ImageLoader.
		if (bundle != null) {
			String siteName = bundle.getString(
					"extra_player_web_site", null);
			String siteIconUrl = bundle.getString(
					"extra_player_site_icon_url", null);
			if (!TextUtils.isEmpty(siteName)) {
				videoSiteText.setVisibility(View.VISIBLE);
				videoSiteText.setText(getString(R.string.video_source,
						siteName));
			} else {
				videoSiteText.setVisibility(View.INVISIBLE);
			}
			ImageLoader.loadImage(siteIconUrl, siteIcon, R.drawable.video_sources_default);
		} else {
			siteIcon.setImageResource(R.drawable.video_sources_default);
		}

	}

	public void setOptionPanel(PlayerOptionPanel panel) {
		// Passing null only clears the field. A non-null panel is wired to optionListener and
		// attached to mainLayout, and dispatchKeyEvent then sends it every key until
		// onPanelClosed.
		optionPanel = panel;
		if (this.optionPanel != null) {
			optionPanel.setOptionListener(optionListener);
			optionPanel.attachTo(mainLayout);
		}
	}

	public void onOptionChanged(int option) {
		if (callback != null)
			callback.onOptionChanged(option);
	}

	public void onOptionSelected(String option) {
		if (callback != null)
			callback.onOptionSelected(option);
	}

	public void onPlaybackFinished() {
		if (callback != null)
			callback.onPlaybackFinished();
	}

	public void showTitle(String title, boolean unused) {
		// Null or empty titles are ignored, and the second argument is never read.
		if (!TextUtils.isEmpty(title)) {
			titleText = title;
			handler.post(showTitleTask);
		}
	}

	public void setResumeBundle(boolean paramBoolean, Bundle paramBundle) {
		// A null bundle keeps the previous payBundle. When the flag is false, the purchase launch
		// is queued, replacing any launch already pending.
		if (paramBundle != null)
			payBundle = paramBundle;

		if (!paramBoolean) {
			handler.removeCallbacks(resumeTask);
			handler.post(resumeTask);
		}
	}

	public void setNavEnabled(boolean enablePrev, boolean enableNext) {
		// Both navigation setters share updateNavTask, which copies the latest flags to the
		// buttons on the UI thread.
		prevEnabled = enablePrev;
		nextEnabled = enableNext;
		handler.post(updateNavTask);
	}

	public void setNextEnabled(boolean enabled) {
		nextEnabled = enabled;
		handler.post(updateNavTask);
	}

	public void showTitleRes(int resId) {
		showTitle(getString(resId), true);
	}

	public void setVideoName(String name) {
		videoNameView.setText(name);
	}

	public void setPlayEnabled(boolean enabled) {
		playing = enabled;
		handler.post(updatePlayTask);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// An open option panel receives every key. Otherwise ACTION_DOWN handles the keys below
		// and consumes them even when an ad or the seek lock makes them do nothing. ACTION_UP ends
		// navigation holds and commits key seeks, and everything else goes to the superclass.
		if (optionPanel != null)
			return event.dispatch(optionPanel);

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				if (!playerController.isAdPlaying()
						&& !playerController.isSeekLocked()) {
					// Key seeking is ignored in trial mode. Left and rewind check this before the
					// ad state, right and fast-forward after it, and all of them consume the key.
					if (trySeeTime > 0)
						return true;
					playerController.seekForward();
					setPlayEnabled(false);
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				if (trySeeTime > 0)
					return true;
				if (!playerController.isAdPlaying()
						&& !playerController.isSeekLocked()) {
					playerController.seekBackward();
					setPlayEnabled(false);
				}
				return true;

			case KeyEvent.KEYCODE_VOLUME_UP:
				// Volume keys step to whole levels. Up from 4.6 adds 0.4 to reach 5.0. Down from
				// 4.6 subtracts 0.6 to reach 4.0; from 4.0 the difference is 0, so 1 is subtracted
				// instead, giving 3.0.
				adjustVolume((float) ((int) volumeLevel + 1) - volumeLevel);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				float newVolume = (float) ((int) volumeLevel) - volumeLevel;
				if (newVolume > -0.01F) 
					newVolume -= 1.0F;
				adjustVolume(newVolume);
				return true;

			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if (!playerController.isAdPlaying()
						&& !playerController.isSeekLocked()) {
					playerController.onForegroundChanged(playing);
				}
				return true;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if (!playerController.isAdPlaying()
						&& !playerController.isSeekLocked()) {
					playerController.onForegroundChanged(playing);
					showControls();
				}
				return true;

			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_CLOSE:
			case KeyEvent.KEYCODE_MEDIA_EJECT:
				onBackOrExit();
				return true;

			case KeyEvent.KEYCODE_MENU:
				onSwitchSource();
				return true;

			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_CHANNEL_UP:
				if (!playerController.isAdPlaying()
						&& !playerController.isSeekLocked()) {
					// keyPressed stays true until key-up, so auto-repeat stops stepping once the
					// controller reports finished.
					if (playerController.isFinished() && keyPressed)
						return true;
					if (playerController.hasPrevSegment())
						playerController.skipPrev();

					// showControls has to run before pauseAutoHide, because it does nothing once
					// the controls are locked.
					showControls();
					pauseAutoHide();
					keyPressed = true;
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				if (!playerController.isAdPlaying()
						&& !playerController.isSeekLocked()) {
					if (playerController.isFinished() && keyPressed)
						return true;
					if (playerController.hasNextSegment())
						playerController.skipNext();

					showControls();
					pauseAutoHide();
					keyPressed = true;
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// Enter is offered first to a visible ad view, then to a showing video ad, then to
				// a playing banner. In trial mode it queues the purchase screen and pauses if
				// playing; only outside all these cases does it toggle playback.
				if (adView != null && adView.isShowing()) {
					adView.handleEnter();
					return true;
				}
				if (videoAd != null && videoAd.isAdShowing()) {
					playerController.onForegroundChanged(playing);
					playerController.setNeedResume(true);
					videoAd.handleEnter();
					return true;
				}
				if (playerController.isAdPlaying()) {
					if (banner != null) 
						banner.handleEnter();
					return true;
				}
				if (trySeeTime > 0) {
					handler.removeCallbacks(resumeTask);
					handler.post(resumeTask);
					if (playing) 
						playerController.sendPauseMessage();
					return true;
				}
				playerController.onForegroundChanged(playing);
				return true;

			case KeyEvent.KEYCODE_BACK:
				// Back is offered to the ads first; closing a showing video ad also clears the
				// controller's need-resume flag.
				if (adView != null && adView.isShowing()) {
					adView.handleBack();
					return true;
				}
				if (videoAd != null && videoAd.isAdShowing()) {
					videoAd.handleBack();
					playerController.setNeedResume(false);
					return true;
				}
				onBackOrExit();
				return true;

			default:
				break;
			}
		}
		if (event.getAction() == KeyEvent.ACTION_UP) {
			int keyCode = event.getKeyCode();
			switch (keyCode) {
			default:
				return super.dispatchKeyEvent(event);
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_CHANNEL_UP:
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				// Releasing a navigation key restarts auto-hide, clears the controller's finished
				// flag and ends the hold.
				resumeAutoHide();
				playerController.setFinished(false);
				keyPressed = false;
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				if (trySeeTime > 0)
					return true;
				// Key seeks are applied on release, except in trial mode.
				playerController.commitSeek();
				return true;
			}			
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Absolute counterpart of adjustBrightness, used in onCreate to restore the saved level
	 * without showing the panel or starting a countdown. For example, a saved 0 becomes 0.01.
	 */
	private void setBrightnessLevel(float level) {
		if (windowParams == null)
			windowParams = getWindow().getAttributes();
		brightnessLevel = level;
		if (brightnessLevel >= 1.0F)
			brightnessLevel = 1.0F;
		else if (brightnessLevel <= 0.01F)
			brightnessLevel = 0.01F;
		
		windowParams.screenBrightness = brightnessLevel;
		getWindow().setAttributes(windowParams);
		Preferences.setLastBrightness(this, brightnessLevel);
		brightnessIndicator.setValue(brightnessLevel);
	}

	/**
	 * Absolute counterpart of adjustVolume, used at start-up and by setVolumeByPercent. It clamps
	 * to 0..maxVolume and saves the float value, while the stream receives its integer part.
	 */
	private void setVolumeLevel(float level) {
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager == null)
				return;
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		volumeLevel = level;
		if (volumeLevel > maxVolume) 
			volumeLevel = maxVolume;
		else if (volumeLevel < 0.0F) 
			volumeLevel = 0.0F;

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volumeLevel, 0);
		Preferences.setLastVolume(this, volumeLevel);
		volumeIndicator.setValue(volumeLevel / maxVolume);
	}

	private void setVideoLayout(int maxW, int maxH) {
		// Sizes the surface to maxW by maxH pixels, centred in its container.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(maxW, maxH, Gravity.CENTER);
		videoView.setLayoutParams(layoutParams);
		videoView.setSize(maxW, maxH);
	}

	// Mode 1: fill the screen, 2: original size, 3: 4:3, otherwise fit the video's own aspect ratio
	private void applyAspectMode(int mode) {
		// Returns early until both the video size and a measured layout are known; setVideoSize
		// retries later through applyAspectTask. On a 1920x1080 layout, a 640x480 video in the
		// default mode satisfies 1920*480 > 640*1080 and gets 1440x1080. A 1280x720 video ties and
		// gets 1920 by 1920*720/1280 = 1080. Mode 3 on the same layout also gives 1440x1080.
		if (videoWidth == 0 || videoHeight == 0)
			return;

		mainLayout.getViewTreeObserver();
		final int screenW = mainLayout.getWidth();
		final int screenH = mainLayout.getHeight();
		if (screenW <= 0 || screenH <= 0)
			return;

		int targetW = videoWidth;
		int targetH = videoHeight;
		int fittedH;
		switch (mode) {
		case 1:
			setVideoLayout(screenW, screenH);
			return;
		case 2:
			setVideoLayout(targetW, targetH);
			return;
		case 3:
			if (screenW * 3 > screenH * 4) {
				setVideoLayout(screenH * 4 / 3, screenH);
				return;
			}
			fittedH = screenW * 3 / 4;
			break;
		default:
			if (screenW * targetH > targetW * screenH) {
				setVideoLayout(targetW * screenH / targetH, screenH);
				return;
			}
			fittedH = screenW * targetH / targetW;
			break;
		}
		
		setVideoLayout(screenW, fittedH);
	}

	protected void setMode(int mode) {
		// Ignores values outside 0..4 and repeats of the current mode. Modes 0 and 4 both fall
		// through to the aspect-fit default.
		if (mode != currentMode && mode >= 0 && mode <= 4) {
			currentMode = mode;
			applyAspectMode(currentMode);
		}
	}

	public void setVideoSize(int maxW, int maxH) {
		// Only a changed size triggers a relayout, which is posted to run on the UI thread after
		// this call returns.
		if (maxW != videoWidth || maxH != videoHeight) {
			videoWidth = maxW;
			videoHeight = maxH;
			handler.post(applyAspectTask);
		}
	}

	public void setSection(String section) {
		// A null section hides the view entirely (GONE).
		if (section != null) {
			sectionView.setText(section);
			sectionView.setVisibility(View.VISIBLE);
		} else {
			sectionView.setVisibility(View.GONE);
		}
		
	}

	private void toggleControls() {
		if (controlPanel.getVisibility() == View.GONE) {
			showControls();
		} else {
			hideControls();
		}	
	}

	public void switchSourceByDelta(int delta, int size) {
		ImageView target;

		// Compares delta with size. Equal does nothing, smaller clicks prev and larger clicks
		// next, each only when that button is enabled. A negative delta clicks prev without that
		// check. performClick runs the same listener as a tap.
		if (delta >= 0) {
			if (delta == size) {
				return;
			} else if (delta < size) {
				if (prevButton.isEnabled()) {
					target = prevButton;
				} else {
					return;
				}
			} else {
				if(nextButton.isEnabled()) {
					target = nextButton;
				} else {
					return;
				}
			}
		} else {
			target = prevButton;
			
		}
		
		target.performClick();
	}

	public void setVolumeByPercent(int percent) {
		// Maps a 0..255 input onto the stream range. For example, 128 with maxVolume 15 gives
		// 7.53, so the stream is set to 7.
		setVolumeLevel((float) percent * maxVolume / 255.0F);
	}

	public void decodeUrl(String url) {
		// Shows the given string on the loading page through showTitle.
		showTitle(url, true);
	}

	public void setSystemTime(String time) {
		systemTimeView.setText(time);
	}

	public void dismissDialogSafely(int id) {
		// dismissDialog throws for an id that was never shown; that exception, and any other, is
		// swallowed.
		try {
			dismissDialog(id);
		} catch (Exception e) {
		}
	}

	private static StateListDrawable createStateDrawable(Context context, int unselect, int select) {

		Resources res = context.getResources();
		StateListDrawable d = new StateListDrawable();
		Drawable unEnable = res.getDrawable(unselect);
		Drawable unSelectDrawable = withAlpha(res, unEnable, 127);
		Drawable selectDrawable = res.getDrawable(select);
		d.addState(new int[] { android.R.attr.state_pressed }, selectDrawable);
		d.addState(new int[] { -android.R.attr.state_enabled }, unSelectDrawable);
		d.addState(new int[] {}, unEnable);
		return d;
	}

	@Override
	protected void setPlaybackPaused(boolean paused) {
		// Locks seeking when paused and shows both panels without animation. Pausing also locks
		// auto-hide so the panels stay visible, while unpausing restarts the three-second hide.
		playerController.setSeekLocked(paused);
		controlPanel.setVisibility(View.VISIBLE);
		infoPanel.setVisibility(View.VISIBLE);
		if (paused) {
			playerController.resumeIfAllowed();
			pauseAutoHide();
		} else {
			playerController.resumeOrRetry();
			resumeAutoHide();
		}		
	}
}
