/*
 * Plays a server-supplied list of video ads one after another in a loop, full screen, with a side
 * list that lets the viewer jump to any ad. onCreate starts a looper thread that hosts
 * CommandHandler, builds the views, restores the saved volume and brightness, then fetches the
 * ads; the response callback reorders them, plays the first and shows the list. Player callbacks
 * (completion, error) are forwarded as messages to that command thread, which reports stats and
 * advances to the next ad, while every view change is posted to the main-thread handlers. adIndex,
 * adStats, startTime and finishReported are shared between the main and command threads:
 * loadCurrentAd creates a new stats object per ad, and it is reported on completion, on a list
 * click or in onDestroy.
 */
package com.sysato.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sysato.tv.models.api.AdLoopModel;
import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.helper.SplashAdRequest;
import com.sysato.tv.helper.stats.report.AdReporter;
import com.sysato.tv.services.TVPlayerService;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.BatteryTimeMonitor;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.view.AdItemView;
import com.sysato.tv.view.PlayerFanView;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;
import com.bravovio.player.PlayerController;
import com.bravovio.player.view.VideoSurfaceView;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class AdLoopActivity extends Activity implements PlayerController.PlayerListener {
	// Messages handled by the command handler thread
	private final static int PLAYER_COMMAND_EXIT = 48;
	/**
	 * Sent from onCompletion; the command thread reports the ad as finished and moves to the next
	 * one.
	 */
	private final static int PLAYER_SERVICE_CALLBACK_FINISH = 23;
	/**
	 * Sent from onError; the command thread posts the error dialog to the main thread.
	 */
	private final static int PLAYER_SERVICE_CALLBACK_RECONNECT = 24;
	/**
	 * Stops playback without quitting the command looper, unlike PLAYER_COMMAND_EXIT.
	 */
	private final static int PLAYER_HANDLER_RELEASE = 36;

	/**
	 * Posted to uiHandler by the menu key to toggle the ad list.
	 */
	private static final int MENU_LIVE_LIST = 64;

	/**
	 * setDisplayMode accepts 0 to 3; applyDisplayMode stretches for 1, uses the native video size
	 * for 2 and best-fits for every other value.
	 */
	private static final int DISPLAY_MODE_BEST_FIT = 0;

	private FrameLayout mainLayout;
	private FrameLayout surfaceContainer;

	private PlayerController player;
	private BatteryTimeMonitor dataHelper;

	private int videoWidth;
	private int videoHeight;

	private int mode = -1;
	/**
	 * Starts at -1 so the first setDisplayMode(DISPLAY_MODE_BEST_FIT) is not rejected as an
	 * unchanged mode.
	 */
	private int currentMode = -1;
	private boolean prevEnabled;
	private boolean nextEnabled;

	private WindowManager.LayoutParams windowParams;

	protected View controlPanel;
	private View infosPanel;

	private View loadingPage;
	private View loadingBg;
	private TextView loadingText;

	private TextView systemTimeView;

	private TextView videoNameView;

	private TextView currentTimeView;
	private TextView durationView;

	private SeekBar seekBar;

	private ImageView playButton;
	private ImageView prevButton;
	private ImageView nextButton;

	private PlayerFanView volumeIndicator;
	private View volumePanel;

	private PlayerFanView brightnessIndicator;
	private View brightnessPanel;

	private AudioManager audioManager;
	/**
	 * Volume is kept as a float so the volume keys can round to whole steps; only its integer part
	 * reaches AudioManager.
	 */
	private float brightness;
	private float volume;
	private int maxVolume;
	/**
	 * Seconds left before hideVolume hides the volume panel; adjustVolume resets it to 3.
	 */
	private int volumeCountdown;

	/**
	 * A negative value tells showTitle to use titleText instead of a string resource.
	 */
	private int titleResId;
	private String titleText;

	private RecyclerView dataInfoList;
	private View videoInfoPanel;

	/**
	 * Ads from the server response, possibly with the requested ad swapped to index 0.
	 */
	private AdLoopModel.AdInfo[] adInfos;

	/**
	 * Row highlighted in the list by the D-pad; this is separate from adIndex, the ad that is
	 * playing.
	 */
	private int selectedIndex;

	private Handler uiHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MENU_LIVE_LIST:
				// When the list is showing, the pending auto-hide is cancelled before hiding so it
				// cannot fire later; otherwise showAdList shows it and arms a new timer.
				if (dataInfoList.isShown()) {
					uiHandler.removeMessages(LIST_HIDE);
					hideAdList();
				} else {
					showAdList();
				}
				break;
			case LIST_HIDE:
				hideAdList();
				break;
			default:
				break;
			}
		}
	};

	private LoadingView overlay;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set when the error dialog is shown; onDestroy then reports status "error" with keep_time 0.
	 */
	private boolean errorShown = false;

	private Runnable showErrorDialog = new Runnable() {
		@Override
		public void run() {
			errorShown = true;
			showDialog(DLG_ERROR);
		}
	};

	/**
	 * Replaces the surface with a fresh VideoSurfaceView and hands it to the player.
	 */
	private Runnable attachSurface = new Runnable() {
		@Override
		public void run() {
			surfaceContainer.removeAllViews();

			VideoSurfaceView sv = new VideoSurfaceView(AdLoopActivity.this);
			surfaceContainer.addView(sv, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			player.setSurfaceView(sv);
		}
	};

	private Runnable updateButtons = new Runnable() {
		@Override
		public void run() {
			prevButton.setEnabled(prevEnabled);
			nextButton.setEnabled(nextEnabled);
		}
	};

	private Runnable applyMode = new Runnable() {
		@Override
		public void run() {
			applyDisplayMode(currentMode);
		}
	};

	private Runnable hideVolume = new Runnable() {
		@Override
		public void run() {
			// Drops any other queued copy so only one countdown runs at a time.
			mainHandler.removeCallbacks(hideVolume);

			// Ticks once a second: with volumeCountdown at 3 the panel hides about 3 seconds after
			// the last volume key press.
			--volumeCountdown;
			if (volumeCountdown <= 0) {
				volumePanel.setVisibility(View.GONE);
			} else {
				mainHandler.postDelayed(this, 1000);
			}
		}
	};

	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	private Runnable showTitle = new Runnable() {
		@Override
		public void run() {
			// If the resource lookup fails, the loading text is set to an empty string.
			if (titleResId < 0) {
				loadingText.setText(titleText);
			} else {
				String title = "";
				try {
					title = getString(titleResId);
				} catch (Resources.NotFoundException e) {
				}
				loadingText.setText(title);
			}

			loadingPage.setVisibility(View.VISIBLE);
			loadingBg.setVisibility(View.VISIBLE);
		}
	};

	private Runnable hideLoading = new Runnable() {

		@Override
		public void run() {
			loadingPage.setVisibility(View.GONE);
			loadingBg.setVisibility(View.GONE);
		}
	};

	private LoadingView.LoadingListener adListener = new LoadingView.LoadingListener() {

		@Override
		public void onDismissed() {
			// Clears the overlay reference once the loading view reports it was dismissed.
			overlay = null;
		}

		@Override
		public void onCancel() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Started first, but commandHandler stays null until the thread runs, so every sender
		// checks for null and drops the message until then.
		new PrepareThread().start();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		player = new PlayerController();
		player.setPlayerListener(this);
		dataHelper = new BatteryTimeMonitor(this);

		setContentView(R.layout.activity_player);

		mainLayout = (FrameLayout) findViewById(R.id.main_layout);

		loadingPage = findViewById(R.id.loading_page);
		loadingBg = findViewById(R.id.loading_bg);
		loadingText = (TextView) findViewById(R.id.loading);

		controlPanel = findViewById(R.id.control_panel);

		currentTimeView = (TextView) findViewById(R.id.current_time);
		currentTimeView.setText(DeviceAppUtils.formatDuration(0L));

		durationView = (TextView) findViewById(R.id.duration);
		durationView.setText(DeviceAppUtils.formatDuration(0L));

		playButton = (ImageView) findViewById(R.id.play_btn);

		prevButton = (ImageView) findViewById(R.id.pre_btn);

		nextButton = (ImageView) findViewById(R.id.next_btn);

		seekBar = (SeekBar) findViewById(R.id.seek);
		// Max and progress 0 leave the seek bar empty; the ad player does not update it.
		seekBar.setMax(0);
		seekBar.setProgress(0);

		volumePanel = findViewById(R.id.volume);
		volumeIndicator = (PlayerFanView) findViewById(R.id.volume_ind);

		brightnessPanel = findViewById(R.id.brightness);
		brightnessIndicator = (PlayerFanView) findViewById(R.id.brightness_ind);
		brightnessIndicator.setReverse(true);

		// Applies the saved volume clamped to the music stream's maximum, without showing the
		// volume panel.
		setVolume(Preferences.getLastVolume(this));

		setBrightness(Preferences.getLastBrightness(this));

		infosPanel = findViewById(R.id.infos);
		systemTimeView = (TextView) findViewById(R.id.system_time);
		videoNameView = (TextView) findViewById(R.id.video_name);

		surfaceContainer = (FrameLayout) findViewById(R.id.surface_container);

		{
			// The initial surface the player renders into; attachSurface can replace it later.
			VideoSurfaceView sv = new VideoSurfaceView(this);
			surfaceContainer.addView(sv, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			player.setSurfaceView(sv);
		}

		// videoWidth is still 0 here, so applyDisplayMode returns at once and only currentMode is
		// recorded; real sizing happens when onVideoSizeChanged posts applyMode.
		setDisplayMode(DISPLAY_MODE_BEST_FIT);

		// Disables the keyguard while ads play; onDestroy re-enables it.
		disableKeyguard();

		String loadingTitle = getString(R.string.loading_video_data);
		loadingText.setText(loadingTitle);
		loadingPage.setVisibility(View.VISIBLE);
		loadingBg.setVisibility(View.VISIBLE);

		controlPanel.setVisibility(View.GONE);
		infosPanel.setVisibility(View.GONE);

		videoInfoPanel = findViewById(R.id.video_info_list);
		dataInfoList = (RecyclerView) findViewById(R.id.data_info_list);

		SplashAdRequest.fetchSplashAd(new WebCallback() {
			@Override
			public void onResponse(WebResponse response) {

				// A failed request or a result of any other type ends the activity.
				if (response.result == null
						|| !(response.result instanceof AdLoopModel)) {
					exitPlayer();
					return;
				}

				// Id of the ad to play first; -1 means no preference.
				int value = getIntent().getIntExtra("ad_live_link", -1);

				adInfos = ((AdLoopModel) response.result).ads;

				if (adInfos == null) {
					exitPlayer();
				} else {
					// Move the requested ad to the front of the list
					if (value != -1) {
						// Only the first matching id is swapped with index 0: ids [5, 7, 9] with
						// value 9 become [9, 7, 5]; with no match the order is unchanged.
						for (int i = 0, length = adInfos.length; i < length; i++) {
							if (value == adInfos[i].id) {
								AdLoopModel.AdInfo info = adInfos[0];
								adInfos[0] = adInfos[i];
								adInfos[i] = info;
								break;
							}
						}
					}
				}

				// loadCurrentAd plays adIndex 0, which is the requested ad when one matched.
				loadCurrentAd();
				showAdList();
			}
		});
	}

	@Override
	protected void onDestroy() {

        // Unless its finish was already reported, sends one report for the ad at adIndex. If
        // playback never started, adStats is null and
        // keep_time is 0. After an error, keep_time is 0 and status is "error"; otherwise status
        // is "interrupt" with the seconds since startTime.
        if(adInfos != null && adInfos.length > 0 && !finishReported) {
            if(adStats == null) {
                adStats = AdReporter.createParams(AdLoopActivity.this);
                adStats.put("ad_id", adInfos[adIndex].id);
                adStats.put("keep_time", 0);
            } else {
                adStats.put("keep_time", errorShown ? 0L : ((System.currentTimeMillis() - startTime) / 1000));
            }
            adStats.put("status", errorShown ? "error" : "interrupt");

            AdReporter.report(getApplicationContext(), adStats.toJSONString());
        }

		// Stops the player through the command thread and quits its looper.
		exitPlayer();

		// Releases the receiver registered by BatteryTimeMonitor in onCreate.
		dataHelper.unregisterReceiver();

		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}

		super.onDestroy();
	}

	/**
	 * Clears the static player listener, finishes the activity and asks the command thread to stop
	 * the player and quit its looper. Once that thread has run releaseHandler, commandHandler is
	 * null and later calls only finish the activity.
	 */
	private void exitPlayer() {
		PlayerBaseActivity.setPlayerListener((TVPlayerService.PlayerListener) null);
		finish();
		if (commandHandler != null) {
			commandHandler.sendEmptyMessage(PLAYER_COMMAND_EXIT);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// DLG_EXIT asks for confirmation before exiting; DLG_ERROR cannot be cancelled, and its
		// only button exits the player.
		Dialog dlg;

		switch (id) {
		case DLG_EXIT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.exit_play);
			builder.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							exitPlayer();
						}
					});
			builder.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			dlg = builder.create();

			break;
		case DLG_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.video_url_error);
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.try_exit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							exitPlayer();
						}
					});

			dlg = builder.create();

			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}

		return dlg;
	}

	/**
	 * Message that hides the list; always sent delayed, so that a key press can push it back.
	 */
	private static final int LIST_HIDE = 80;

	/**
	 * Builds a new layout manager and adapter each time the list is shown; dispatchKeyEvent
	 * scrolls and rebinds through these fields.
	 */
	private void showAdList() {
		videoInfoPanel.setVisibility(View.VISIBLE);
		dataInfoList.setSelected(true);

		layoutManager = new LinearLayoutManager(this);
		dataInfoList.setLayoutManager(layoutManager);

		adapter = new AdLoopAdapter();
		dataInfoList.setAdapter(adapter);
		uiHandler.removeMessages(LIST_HIDE);
		// Auto-hides the list after 10 seconds (10 * 1000 ms) without input.
		uiHandler.sendEmptyMessageDelayed(LIST_HIDE, 10 * 1000);
	}

	private void hideAdList() {
		if (videoInfoPanel.isShown()) {
			videoInfoPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the current stream volume only on first use and keeps its own float copy afterwards.
	 * It adds inc, clamps to [0, maxVolume], applies the integer part, saves it, updates the
	 * indicator and restarts the 3-second hide countdown.
	 */
	private void adjustVolume(float inc) {

		if (volumePanel.getVisibility() != View.VISIBLE) {
			volumePanel.setVisibility(View.VISIBLE);
		}

		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		volume += inc;
		if (volume > maxVolume) {
			volume = maxVolume;
		} else if (volume < 0) {
			volume = 0;
		}
		// The cast truncates, so 4.6 is applied as 4.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume, 0);
		Preferences.setLastVolume(this, volume);

		volumeIndicator.setValue(volume / maxVolume);

		volumeCountdown = 3;
		mainHandler.removeCallbacks(hideVolume);
		mainHandler.postDelayed(hideVolume, 1000);
	}

	private KeyguardManager.KeyguardLock keyguardLock;

	private LinearLayoutManager layoutManager;

	private AdLoopAdapter adapter;

	/**
	 * Restarts the same 10-second auto-hide that showAdList arms, so navigation keeps the list on
	 * screen.
	 */
	private void resetHideTimer() {
		uiHandler.removeMessages(LIST_HIDE);
		uiHandler.sendEmptyMessageDelayed(LIST_HIDE, 10 * 1000);
	}

	/**
	 * Only key-down events are handled here; handled keys return true so the framework does not
	 * process them again, and key-up events fall through to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if (selectedIndex > 0) {
					--selectedIndex;
					// Scrolls to the new row, then rebinds all rows so that bindAdItem moves the
					// highlight.
					layoutManager.smoothScrollToPosition(dataInfoList, null, selectedIndex);
					adapter.notifyDataSetChanged();
				}
				resetHideTimer();
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (adInfos != null && selectedIndex < adInfos.length - 1) {
					++selectedIndex;
					layoutManager.smoothScrollToPosition(dataInfoList, null, selectedIndex);
					adapter.notifyDataSetChanged();
				}
				resetHideTimer();
				return true;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (dataInfoList.isShown()) {
					// Clicks the highlighted row, which starts that ad; if the row is not laid out
					// yet, findViewByPosition returns null and nothing happens.
					View select = layoutManager.findViewByPosition(selectedIndex);

					if (select != null) {
						select.performClick();
						resetHideTimer();
					}
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Rounds up to the next whole step: at 4.6 the increment is 0.4, giving 5.0; at
				// 4.0 it is 1, giving 5.0.
				adjustVolume((int) volume + 1 - volume);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				// Rounds down to a whole step: at 4.6 the increment is -0.6, giving 4.0; at 4.0 it
				// is 0, which passes the -0.01 tolerance test and becomes -1, giving 3.0.
				float inc = (int) volume - volume;
				if (inc > -0.01f) {
					inc -= 1;
				}

				adjustVolume(inc);
				return true;
			}
			case KeyEvent.KEYCODE_BACK:
				// The first Back press closes the list; Back with the list hidden exits.
				if (videoInfoPanel.isShown()) {
					hideAdList();
					return true;
				}
				exitPlayer();
				return true;
			case KeyEvent.KEYCODE_MENU:
				uiHandler.sendEmptyMessage(MENU_LIVE_LIST);
				return true;
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_CLOSE:
			case KeyEvent.KEYCODE_MEDIA_EJECT:
				exitPlayer();
				return true;
			default:
				break;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Unlike adjustVolume, this ignores the current stream volume: value replaces the stored
	 * volume outright before clamping and saving.
	 */
	private void setVolume(float value) {
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}

		volume = value;
		if (volume > maxVolume) {
			volume = maxVolume;
		} else if (volume < 0) {
			volume = 0;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume, 0);
		Preferences.setLastVolume(this, volume);

		volumeIndicator.setValue(volume / maxVolume);
	}

	/**
	 * Clamps to [0.01, 1], applies it as this window's brightness, saves it and updates the
	 * indicator.
	 */
	private void setBrightness(float value) {
		if (windowParams == null) {
			windowParams = getWindow().getAttributes();
		}

		brightness = value;
		if (brightness >= 1) {
			brightness = 1;
		} else if (brightness <= 0.01f) {
			brightness = 0.01f;
		}

		windowParams.screenBrightness = brightness;
		getWindow().setAttributes(windowParams);
		Preferences.setLastBrightness(this, brightness);

		brightnessIndicator.setValue(brightness);
	}

	private void setDisplayMode(int newMode) {
		// Rejects an unchanged mode and anything outside 0 to 3; mode 3 passes but is laid out as
		// best fit.
		if (newMode == currentMode || newMode < 0 || newMode > 3) {
			return;
		}

		currentMode = newMode;
		applyDisplayMode(newMode);
	}

	private void applyDisplayMode(int newMode) {
		// Returns until both the video size and the layout size are known; onVideoSizeChanged
		// retries through applyMode.
		if (videoWidth == 0 || videoHeight == 0) {
			return;
		}

		int parentWidth = mainLayout.getWidth();
		int parentHeight = mainLayout.getHeight();

		if (parentWidth <= 0 || parentHeight <= 0) {
			return;
		}

		int w = videoWidth;
		int h = videoHeight;

		switch (newMode) {
		default:
			// Compares aspect ratios by cross-multiplying. Parent 1920x1080 with video 640x480
			// gives 921600 > 691200, so the surface is 1440x1080, limited by height; otherwise it
			// is limited by width.
			if (parentWidth * h > w * parentHeight) {
				setSurfaceSize(w * parentHeight / h, parentHeight);
			} else {
				setSurfaceSize(parentWidth, parentWidth * h / w);
			}
			break;
		case 1:
			setSurfaceSize(parentWidth, parentHeight);
			break;
		case 2:
			setSurfaceSize(w, h);
			break;
		}
	}

	private void setSurfaceSize(int width, int height) {
		// The container is centred, so best fit leaves equal bars on both sides.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
				height, Gravity.CENTER);
		surfaceContainer.setLayoutParams(lp);
	}

	/**
	 * Created with no Looper argument inside PrepareThread, so all of its handling runs on that
	 * thread, off the main thread.
	 */
	private class CommandHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAYER_COMMAND_EXIT:
				releaseHandler();
				break;
			case PLAYER_SERVICE_CALLBACK_FINISH:
				reportFinish();
				break;
			case PLAYER_SERVICE_CALLBACK_RECONNECT:
				showError();
				break;
			case PLAYER_COMMAND_TITLE_HIDE:
				hideTitle();
				break;
			case PLAYER_HANDLER_RELEASE:
				stopPlayer();
				break;
			case PLAYER_COMMAND_NEXT:
				playNextAd();
				break;
			default:
				break;
			}
		}
	}

	private void releaseHandler() {
		stopPlayer();

		// Called on the command thread, so this is that thread's looper; quitting it ends
		// Looper.loop and the thread.
		Looper looper = Looper.myLooper();
		if (looper != null) {
			looper.quit();
		}
		// Later senders see null and skip sending, since the looper no longer runs.
		commandHandler = null;
	}

	private void stopPlayer() {
		player.stop();
	}

	/**
	 * Synchronized with the list click handler, which also reports and replaces adStats and
	 * adIndex. Setting finishReported keeps onDestroy from reporting this ad again; loadCurrentAd
	 * clears it for the next ad.
	 */
	private synchronized void reportFinish() {
		adStats.put("status", "finish");
		// Elapsed seconds, truncated: playback started 15,500 ms earlier reports 15.
		adStats.put("keep_time", (System.currentTimeMillis() - startTime) / 1000);
		AdReporter.report(getApplicationContext(), adStats.toJSONString());
		finishReported = true;
		playNextAd();
	}

	private void showError() {
		// Dialogs must be shown from the main thread, so the command thread posts the request.
		mainHandler.post(showErrorDialog);
	}

	private void loadCurrentAd() {
		String format = getString(R.string.loading_connect);
		// Both format arguments are empty strings.
		showTitleText(String.format(format, "", ""));

		if(adInfos != null && adInfos.length > 0) {
            String[] urls = {
                    adInfos[adIndex].videoUrl
            };

            // Each playback gets a new stats object and start time, so the next report belongs to
            // this ad.
            adStats = AdReporter.createParams(AdLoopActivity.this);
            startTime = System.currentTimeMillis();
            finishReported = false;
            adStats.put("ad_id", adInfos[adIndex].id);

            player.play(urls, null, 0, 0);
        }
	}

	private void showTitleText(String text) {
		// A title resource id of -1 makes showTitle display titleText.
		titleResId = -1;
		titleText = text;
		mainHandler.post(showTitle);
	}

	@Override
	public boolean shouldPlaySegment(int index) {
		return true;
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
		// Repeated sizes are ignored so the layout is not redone.
		if (width == videoWidth && height == videoHeight) {
			return;
		}

		videoWidth = width;
		videoHeight = height;

		// Layout changes are posted to the main thread.
		mainHandler.post(applyMode);
	}

	@Override
	public void onBufferingUpdate(int percent) {

	}

	@Override
	public boolean onError(int what, int extra) {
		// The error dialog is reached through the command thread; before that thread starts or
		// after it quits, the error is dropped.
		if (commandHandler != null) {
			commandHandler.sendEmptyMessage(PLAYER_SERVICE_CALLBACK_RECONNECT);
		}

		return true;
	}

	@Override
	public void onPrepared() {
		mainHandler.post(hideLoading);
	}

	@Override
	public void onCompletion() {
		// The finish report and the advance run on the command thread, which is skipped if the
		// thread is not running.
		if (commandHandler != null) {
			commandHandler.sendEmptyMessage(PLAYER_SERVICE_CALLBACK_FINISH);
		}
	}

	@Override
	public void onSegmentStart(int index, boolean forceStart) {

	}

	private static final int DLG_EXIT = 0;
	private static final int DLG_ERROR = 4;

	/**
	 * Lists adInfos; each row shows the image and title, starts that ad when clicked and is
	 * highlighted when its position equals selectedIndex.
	 */
	class AdLoopAdapter extends RecyclerView.Adapter {

		@Override
		public int getItemCount() {
			// Empty until the ad list has loaded.
			return adInfos == null ? 0 : adInfos.length;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createAdViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindAdItem((AdViewHolder) holder, position);
		}

		class AdViewHolder extends RecyclerView.ViewHolder {

			AdItemView adView;

			public AdViewHolder(AdItemView adView) {
				super(adView);
				this.adView = adView;
			}
		}

		/**
		 * Binds one row; the click handler reports the current ad as "finish" with its elapsed
		 * seconds, then switches adIndex to this row and loads it.
		 */
		public void bindAdItem(final AdViewHolder holder, final int position) {
			if (adInfos != null && adInfos.length > 0) {
				ImageLoader.loadImage(
						adInfos[position].imageUrl,
						holder.adView.imageView,
						R.drawable.ad_qr_image);

				holder.adView.titleView.setText(adInfos[position].title);
				holder.adView.titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                holder.adView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Locks the activity so a click cannot interleave with reportFinish on the
                        // command thread.
                        synchronized (AdLoopActivity.this) {
                        adIndex = position;
                        adStats.put("status", "finish");
                        adStats.put("keep_time", (System.currentTimeMillis() - startTime) / 1000);
                        AdReporter.report(getApplicationContext(), adStats.toJSONString());
                        loadCurrentAd();
                        holder.adView.setSelected(true);
                        }
                    }
                });

				// Both branches are needed because recycled holders keep the previous row's
				// selected and focusable state.
				if (position == selectedIndex) {
					holder.adView.focusView.setSelected(true);
					holder.adView.focusView.setFocusable(true);
				} else {
					holder.adView.focusView.setSelected(false);
					holder.adView.focusView.setFocusable(false);
				}
			}
		}

		public AdViewHolder createAdViewHolder(ViewGroup parent, int viewType) {
			AdItemView view = new AdItemView(
					getApplicationContext());
			return new AdViewHolder(view);
		}
	}

	/**
	 * Clears the title and posts hideLoading; reached through PLAYER_COMMAND_TITLE_HIDE.
	 */
	private void hideTitle() {
		titleResId = -1;
		titleText = null;
		mainHandler.post(hideLoading);
	}

	private CommandHandler commandHandler;
	/**
	 * Command codes for hiding the title and for advancing to the next ad.
	 */
	private static final int PLAYER_COMMAND_TITLE_HIDE = 32;
	private static final int PLAYER_COMMAND_NEXT = 20;

	// Runs the command handler on its own looper thread
	private class PrepareThread extends Thread {

		@Override
		public void run() {
			// prepare must run before CommandHandler is created so the handler binds to this
			// thread's looper; loop blocks until releaseHandler quits it.
			Looper.prepare();

			commandHandler = new CommandHandler();

			Looper.loop();
		}
	}

	/**
	 * Stores the resource id and clears titleText, so showTitle resolves the string on the main
	 * thread.
	 */
	private void showTitleRes(int resId) {
		titleResId = resId;
		titleText = null;
		mainHandler.post(showTitle);
	}

	/**
	 * Index of the ad being played; playNextAd advances it with wrap-around, and a list click sets
	 * it directly.
	 */
	private int adIndex = 0;

	@Override
	public void onPlaylistSet(String[] items, int[] sources, int selectedItem,
			int selectedSource) {
	}

	@Override
	public boolean onInfo(int what, int extra) {
		// Buffering start shows the buffering message; buffering end or the first rendered frame
		// hides the loading page. Returning false leaves the event unconsumed.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			showTitleRes(R.string.bufferring);
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			mainHandler.post(hideLoading);
			break;
		default:
			break;
		}

		return false;
	}

	@Override
	public void onPlaybackStalled() {
	}

	/**
	 * Creates the lock on first use; if creation throws, it stays null and disableKeyguard and
	 * onDestroy both skip it.
	 */
	private KeyguardManager.KeyguardLock getKeyguardLock() {
		if (keyguardLock == null) {
			try {
				KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				keyguardLock = km.newKeyguardLock("SCService");
			} catch (Exception e) {
				keyguardLock = null;
			}
		}

		return keyguardLock;
	}

	private void disableKeyguard() {
		KeyguardManager.KeyguardLock kl = getKeyguardLock();
		if (kl != null) {
			kl.disableKeyguard();
		}
	}

	/**
	 * Wall-clock time in milliseconds when the current ad started loading; the reported keep_time
	 * is measured from it.
	 */
	private long startTime;
	private JSONObject adStats;
	/**
	 * Volatile because the command thread writes it in reportFinish and onDestroy reads it on the
	 * main thread.
	 */
	private volatile boolean finishReported;

	/**
	 * Stops the current ad and advances; with zero or one ad the activity exits instead of
	 * replaying. With 3 ads, adIndex 2 becomes 3 and wraps to 0.
	 */
	protected void playNextAd() {
		stopPlayer();
		++adIndex;
        if(adInfos.length == 0 || adInfos.length == 1) exitPlayer();
        else {
            if(adIndex >= adInfos.length)
                adIndex = 0;
            loadCurrentAd();
        }
	}

}
