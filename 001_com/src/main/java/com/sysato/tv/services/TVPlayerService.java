/*
 * Receiving side for remote playback. onCreate registers for connectivity changes, starts SSDP
 * discovery through SsdpManager with sdkCallback, and starts a DLNA renderer with dlnaListener;
 * onDestroy stops both and unregisters. Play commands from SSDP go to the PlayerListener a bound
 * client set through PlayerBinder. When no listener is set, they open HomeActivity instead. DLNA
 * events open or update DlnaPlayerActivity.
 */
package com.sysato.tv.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.sysato.tv.activity.HomeActivity;
import com.sysato.tv.player.dlna.DlnaPlayerActivity;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.AppUpdater;
import com.bravovio.ClientInfo;
import com.bravovio.dlna.DlnaEventListener;
import com.bravovio.dlna.DlnaService;
import com.bravovio.player2.DiscoveryListener;
import com.bravovio.player2.MessageParser;
import com.bravovio.player2.ParsedMessage;
import com.bravovio.player2.PlayCommand;
import com.bravovio.player2.SsdpManager;
import com.bravovio.util.DeviceInfo;

public class TVPlayerService extends Service {

	/**
	 * Calls SsdpManager.refresh only when a connectivity broadcast finds the network available.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if (DeviceInfo.isNetworkAvailable(TVPlayerService.this)) {
					SsdpManager.refresh();
				}
			}
		}

	};

	private DiscoveryListener sdkCallback = new DiscoveryListener() {

		@Override
		public void onDeviceTimeout(String key) {

		}

		@Override
		public void onCommand(String clientUid, String accessToken,
				String data) {
			// A client uid that differs from Preferences.lastUid is stored along with its access
			// token, and AppUpdater.createOtherTask is then called. Repeated commands from the
			// same uid skip this.
			if (!TextUtils.isEmpty(clientUid)
					&& !((clientUid)
							.equals(Preferences.lastUid))) {
				Preferences.setLastUid(
						TVPlayerService.this, clientUid);
				Preferences.setLastAccessToken(
						TVPlayerService.this, accessToken);
				AppUpdater.createOtherTask(TVPlayerService.this);
			}
			ParsedMessage parsedData = MessageParser
					.parse(data);
			// Only PlayCommand messages with a videoId of zero or more are acted on; other message
			// types and negative ids are dropped.
			if (parsedData instanceof PlayCommand) {
				PlayCommand playCmd = (PlayCommand) parsedData;
				if (playCmd.videoId >= 0) {
					if (listener != null) {
						// offset is scaled by 1000 on both paths, so an offset of 90 becomes
						// position 90000.
						listener.onPlayVideo(playCmd.videoId,
								playCmd.episodeId, playCmd.source,
								playCmd.offset * 1000, playCmd.definition);
					} else {
						// Without a listener, the command goes to HomeActivity as extras, which
						// carry no definition. NEW_TASK is needed because a service has no task of
						// its own, and any exception from startActivity is ignored.
						Intent intent = new Intent(
								TVPlayerService.this,
								HomeActivity.class);
						Bundle extras = new Bundle();
						extras.putInt("video_id", playCmd.videoId);
						extras.putInt("episode_id", playCmd.episodeId);
						extras.putString("site_type", playCmd.source);
						extras.putInt("cur_position", playCmd.offset * 1000);

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtras(extras);

						try {
							startActivity(intent);
						} catch (Exception e) {
						}
					}
				}
			}
		}

		@Override
		public void onDevicesChanged() {

		}

		@Override
		public void onCommandAck(String clientUid) {

		}
	};

	/**
	 * The DLNA renderer's events: a controller that sets a media URL opens the DLNA player, the
	 * other events go to the open player.
	 */
	private DlnaEventListener dlnaListener = new DlnaEventListener() {

		@Override
		public void onEvent(int event, Bundle extras) {
			// Events other than EVENT_SET_URI are forwarded only while DlnaPlayerActivity is
			// showing. SINGLE_TOP delivers them to a visible player as a new intent rather than
			// creating a second instance.
			if (event == EVENT_SET_URI || DlnaPlayerActivity.isShowing()) {
				Intent intent = new Intent(TVPlayerService.this, DlnaPlayerActivity.class);
				intent.putExtras(extras);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}
	};

	/**
	 * Stays null until a bound client sets it; while null, onCommand takes the HomeActivity path.
	 */
	private PlayerListener listener;

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
		SsdpManager.init(this, ClientInfo.udid, Build.MODEL,
				ClientInfo.appVersion, sdkCallback);
		DlnaService.start(this, Build.MODEL, Build.MANUFACTURER, dlnaListener);
	}

	@Override
	public void onDestroy() {
		SsdpManager.stop();
		DlnaService.stop(this);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is ignored.
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	private PlayerBinder binder = new PlayerBinder();

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Of these callbacks, this class itself calls only onPlayVideo.
	 */
	public interface PlayerListener {
		void onPlayVideo(int videoId, int episodeId, String siteType,
				int position, int definition);

		void onNetworkChanged(boolean connected);

		void onStateChanged(int state);

		void onProgress(int progress);

		void onBuffering(int buffering);

		void onError(final int errcode);

		void onPageChanged(int page);
	}

	/**
	 * Returned from onBind; its only method lets a bound component install the PlayerListener that
	 * receives play commands.
	 */
	public class PlayerBinder extends Binder {
		
		public void setListener(PlayerListener listener) {
			TVPlayerService.this.setListener(listener);
		}

	}
}
