/*
 * Drives the TV user-center screen: it inflates a UserCenterLayout, wires click listeners onto its
 * items, and fills its history, favorite, download and VIP panels. Data flows from VideoDao,
 * DownloadManager and TvApi into the layout in one of two ways: synchronously from local data, as
 * in onResume, or through background threads that post results back on the main-looper handler
 * handler5. Login, logout and profile sync go through ProfileSyncManager, which calls back into
 * this activity's listener methods; those callbacks show or remove the progress dialog and refresh
 * the views. A broadcast receiver reloads favorites, and a self-rescheduling runnable polls
 * download progress until no download is active; releaseResources stops both.
 */
package com.sysato.tv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.FavoriteVideo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.download.task.DownloadManager;
import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.listener.ActionListener;
import com.sysato.tv.helper.FavouriteSyncHelper;
import com.sysato.tv.helper.ProfileSyncManager;
import com.sysato.tv.helper.UserInfoSyncService;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.models.api.user.ApiUserServices;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.player.qx.QxPlayerActivity;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DownloadPathManager;
import com.sysato.tv.util.PackageUtils;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.view.LauncherTopItem;
import com.sysato.tv.view.layout.UserCenterLayout;
import com.sysato.tvbox.R;
import com.bravovio.ClientInfo;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.util.ArrayList;
import java.util.List;

public class UserCenterActivity extends BaseVideoActivity implements
		ActionListener, ProfileSyncManager.ProfileSyncListener {
	/**
	 * 个人中心缓存刷新时间
	 */
	private static long refreshIntervalMs = 1000;
	
	private UserCenterLayout centerLayout;
	private LauncherTopItem purchaseItem;
	private LauncherTopItem messageItem;
	private LauncherTopItem settingItem;
	/**
	 * Alias of this activity used as the Context inside the anonymous listeners, where a plain
	 * this would refer to the listener object.
	 */
	private final Activity activity = this;
	/**
	 * Created lazily by onCreateDialog the first time DOWNLOAD_LOADING_DIALOG is shown; onSuccess
	 * and onFailed treat a non-null value as the sign that the dialog exists and can be removed.
	 */
	private ProgressDialog loadingDialog5;
	/**
	 * Id passed to showDialog and removeDialog for the login progress dialog.
	 */
	private static final int DOWNLOAD_LOADING_DIALOG = 116;
	/**
	 * 播放记录列表最大个数
	 */
	private static final int PLAY_MESSAGE_MAX_NUM = 5;
	/**
	 * Bound to the main looper, so runnables posted from the background loader threads touch the
	 * layout on the UI thread; it also carries the download polling runnable.
	 */
	private Handler handler5 = new Handler(Looper.getMainLooper());
	// 用于刷新记录的handler
	
	private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only this action is registered, but it is still checked here; a match reloads
			// favorites synchronously from the local database.
			if ("com.sysato.tv.intent.action.update_favorite".equals(action)) {
				loadFavorites(true);
			}
		}
	};
	
	/**
	 * Login state last seen by this screen; onResume compares it with Preferences to decide
	 * whether the VIP services must be reloaded.
	 */
	private boolean loggedIn = false;
	
	/**
	 * Each run reloads the download panel and reposts itself after refreshIntervalMs, so polling
	 * stops on its own once no download is active. It is started by refreshUserProfile.
	 */
	private Runnable downloadProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (DownloadManager.hasActiveDownload()) {
				dispatchPlayMessage(true);
				handler5.postDelayed(this, refreshIntervalMs);
			}
		}
	};
	
	private View.OnClickListener vipClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// When logged out, the VIP item starts login plus favourite sync, with this activity
			// as both callbacks; when logged in, only an item that carries a tag opens the VIP
			// service URI.
			if (!Preferences.isLoggedIn(UserCenterActivity.this)) {
				// 登录
				ProfileSyncManager manager = ProfileSyncManager
						.create(activity);
				manager.syncProfileWithFavourites(activity, UserCenterActivity.this, UserCenterActivity.this);
			} else if (v.getTag() != null) {
				openUri("truecolor-kankan://vip_service/0");
			}
		}
	};
	
	private View.OnClickListener historyClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			// Only WatchHistory tags are handled; any other click is ignored.
			if(tag != null && tag instanceof WatchHistory){
				WatchHistory hs = (WatchHistory) tag;
				// A fully downloaded episode plays locally in QxPlayerActivity without needing
				// Wi-Fi; otherwise Wi-Fi is required and the video is loaded through the base
				// class.
				boolean download = VideoDao.isDownloadComplete(hs.videoId, hs.episodeIndex);
				if (download) {
					Intent it = new Intent(UserCenterActivity.this, QxPlayerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("video_id", hs.videoId);
					if (hs.episodeIndex >= 0) {
						bundle.putInt("episode_id", hs.videoId);
					}
					
					WatchHistory watchHistory = hs;
					// 当前继续播放的
					if (watchHistory != null) {
						// The episode_id set here replaces any value put above, so the extras end
						// with the history's episode, its source type and a resume position
						// clamped to at least 0 (for example -1 becomes 0).
						bundle.putInt("episode_id", watchHistory.episodeIndex);
						bundle.putString("site_type", watchHistory.sourceType);
						bundle.putInt("cur_position", watchHistory.lastPosition >= 0 ? watchHistory.lastPosition : 0);
					}
					it.putExtras(bundle);
					startActivity(it);
					
				}else if (!ClientInfo.wifiConnected) {
					Toast.makeText(UserCenterActivity.this, R.string.error_info, Toast.LENGTH_SHORT).show();
				}else{
					// Resets the base class's unlockType before loadVideo starts a new load.
					unlockType = null;
					loadVideo(v, hs.videoId, hs.episodeIndex);
				}
			}
			
		}
	};
	
	private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			// Shows the no-network toast when Wi-Fi is off; the detail page is still opened below
			// for a FavoriteVideo tag.
			if(!ClientInfo.wifiConnected){
				Toast.makeText(UserCenterActivity.this, R.string.error_info, Toast.LENGTH_SHORT).show();
			}
			if(tag instanceof FavoriteVideo){
				FavoriteVideo favorite = (FavoriteVideo)tag;
				Intent intent = new Intent();
				intent.setClass(UserCenterActivity.this, VideoDetailActivity.class);
				intent.putExtra("video_id", favorite.videoId);
				startActivity(intent);
			}
		}
	
	};
	
	private View.OnClickListener downloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			Object tag = v.getTag();
			if (tag instanceof DownloadInfo) {
				DownloadInfo download = (DownloadInfo) tag;
				// Status 2 plays the file locally, status 0 resumes the download, and any other
				// status only shows the download_not_finish toast.
				if (2 == download.status) {
					Intent it = new Intent(UserCenterActivity.this,
							QxPlayerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("video_id", download.videoId);
					if (download.episode >= 0) {
						bundle.putInt("episode_id", download.episode);
					}
					
					// If a watch history exists for this video and episode, its episode, source
					// type and clamped position override the download's episode, so playback
					// resumes where it stopped.
					WatchHistory watchHistory = VideoDao
							.getWatchHistory(download.videoId,
									download.episode);
					// 当前继续播放的
					if (watchHistory != null) {
						bundle.putInt("episode_id",
								watchHistory.episodeIndex);
						bundle.putString("site_type", watchHistory.sourceType);
						bundle.putInt("cur_position",
								watchHistory.lastPosition >= 0 ? watchHistory.lastPosition
										: 0);
					}
					it.putExtras(bundle);
					startActivity(it);
				}
				// 断线重连
				else if(download.status == 0){
					// Resuming needs Wi-Fi; without it the handler returns after a toast.
					if(!ClientInfo.wifiConnected){
						Toast.makeText(
								UserCenterActivity.this, R.string.no_network_redownload_tip,
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The save directory must exist, or be created by ensureDirectory, before
					// resuming; on failure a long toast is shown and nothing is resumed.
					boolean success = DownloadPathManager.ensureDirectory(download.savePath);
					if (success) {
						// After resuming, refreshUserProfile restarts the progress poll, so the
						// download panel updates every refreshIntervalMs while a download is
						// active.
						DownloadManager.resumeDownload(UserCenterActivity.this,
								download.videoId, download.episode);
						// 更新下载界面
						refreshUserProfile();
					} else {
						Toast.makeText(UserCenterActivity.this,
								R.string.download_file_error, Toast.LENGTH_LONG).show();
					}
				}
				else {
					ToastUtil.showToastRes(UserCenterActivity.this,
							R.string.download_not_finish, Toast.LENGTH_SHORT);
				}
			}
		}
	
	};
	
	/**
	 * Last download list read by dispatchPlayMessage; it is written on a background thread and
	 * read in the posted UI runnable.
	 */
	private List<DownloadInfo> downloadList;
	/**
	 * 服务器数据同步监听器, 请求获取用户信息结果回调
	 */
	UserInfoSyncService.UserInfoCallback userProfileCallback = new UserInfoSyncService.UserInfoCallback() {

		// Profile fetched by requestPay; redraws the user info and login state.
		@Override
		public void onSuccess(ApiUserProfile.UserInfo userInfo) {
			Log.e("UserCenterActivity", "onUserProfileSuccess: /////");
			refreshUserViews();
		}
		
		@Override
		public void onFailed(String errMessage) {
			// A failed profile fetch closes the whole screen.
			if(activity != null) {
				activity.finish();
			}
		}
	};
	
	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The avatar area toggles: when logged out it starts login with favourite sync, and
			// when logged in it asks to confirm logout.
			if(!Preferences.isLoggedIn(activity)){
			//登陆
				ProfileSyncManager manager = ProfileSyncManager.create(activity);
				manager.syncProfileWithFavourites(activity, UserCenterActivity.this, UserCenterActivity.this);
			}else{
				//退出登陆
				showLogoutDialog();
			}
		}
	};
	
	private View.OnClickListener purchaseClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Logged-in users see their purchases; otherwise a profile sync without favourites is
			// started instead.
			if(Preferences.isLoggedIn(activity)){
				Intent intent = new Intent(UserCenterActivity.this, UserCenterPurchasedActivity.class);
				startActivity(intent);
			}else{
				ProfileSyncManager manager = ProfileSyncManager.create(activity);
				manager.syncProfile(activity, UserCenterActivity.this);
			}
		}
	};
	
	private View.OnClickListener messageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserCenterActivity.this, SystemNotifyActivity.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener vipServiceClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			openUri("truecolor-kankan://vip_service/0");
		}
	};
	
	private View.OnClickListener settingClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Item order depends on login state, and onSettingSelected maps the chosen index using
			// the same two orders. Logged in gives settings, cache path, logout, feedback; logged
			// out gives login, settings, cache path, feedback.
			String[] settings = new String[] {
					getString(R.string.normal_setting),
					getString(R.string.setting_change_catch_path),
					getString(R.string.user_center_setting_logout),
					getString(R.string.top_assistant_feedback) };
			if(!Preferences.isLoggedIn(activity)){
				settings[0] = getString(R.string.user_center_setting_login);
				settings[1] = getString(R.string.normal_setting);
				settings[2] = getString(R.string.setting_change_catch_path);
				settings[3] = getString(R.string.top_assistant_feedback);
				// 系统设置，缓存路径，帮助与反馈
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(UserCenterActivity.this);
			builder.setCancelable(true);
			// Index 0 starts checked. A choice dismisses the dialog before dispatching, so the
			// dialog is gone when the next screen or dialog opens.
			builder.setSingleChoiceItems(settings, 0, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					UserCenterActivity.this.onSettingSelected(which);
				}
			});
			builder.create().show();
		}
	};
	
	/**
	 * Shared by both settings orders: logout needs confirmation, while login runs profile sync
	 * with favourites.
	 */
	private void handleLoginOrLogout() {
		if(Preferences.isLoggedIn(activity)){
			//退出登陆
			showLogoutDialog();
		}else {
			//登陆
			ProfileSyncManager manager = ProfileSyncManager.create(activity);
			manager.syncProfileWithFavourites(activity, this, this);
		}
	}
	
	private void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(getString(R.string.logout_prompt));
		builder.setNegativeButton(getString(R.string.dialog_cancel), null);
		builder.setPositiveButton(getString(R.string.dialog_accept), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On confirmation, logout is delegated to ProfileSyncManager.cancelSync with this
				// activity as the listener.
				ProfileSyncManager manager = ProfileSyncManager.create(activity);
				manager.cancelSync(activity, UserCenterActivity.this);
			}
		});
		
		builder.show();
	}
	
	private void showStoragePathDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(UserCenterActivity.this);
		builder.setTitle(R.string.setting_change_catch_path);
		builder.setCancelable(true);
		
		// Lists candidate download directories. The last one flagged selected becomes the checked
		// item; if none is flagged, the index stays -1 and nothing is checked.
		final DownloadPathManager.DownloadDir[] dirs = DownloadPathManager.listDownloadDirs(this);
		final int count = dirs.length;
		String [] labels = new String[count];
		int index = -1;
		for (int i = 0; i < count; i++) {
			if (dirs[i].selected) {
				index = i;
			}
			labels[i] = dirs[i].label;
		}
		
		builder.setSingleChoiceItems(labels, index, new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Guards the index against the array bounds before saving the chosen directory.
				if (which >= 0 && which < dirs.length) {
					DownloadPathManager.setDownloadPath(dirs[which]);
				}
			}
		});
		builder.create().show();
	}
	
	/**
	 * 获取下载记录列表，开启线程获取
	 * @param cache true 获取当前缓存数据
	 */
	private void dispatchPlayMessage(final boolean cache) {
		// With cache set, the list is read and shown on the calling thread. Otherwise a background
		// thread pauses about 500 ms, reads the list, and posts the update to handler5 with a
		// further 100 ms delay.
		if (cache) {
			downloadList = DownloadManager
					.getDownloads(PLAY_MESSAGE_MAX_NUM);
			centerLayout.setDownloadData(downloadList,
					downloadClickListener);
			return;
		}
		
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// wait(500) runs on the Runnable's own monitor, which nothing notifies, so it acts
				// as a timed pause; an interrupt just ends the pause early.
				synchronized (this) {
					try {
						wait(500);
					} catch (InterruptedException e) {

					}
				}
				downloadList = DownloadManager
						.getDownloads(PLAY_MESSAGE_MAX_NUM);

				// The view update must run on the main thread, hence the post instead of a direct
				// call.
				handler5.postDelayed(new Runnable() {

					@Override
					public void run() {
						centerLayout.setDownloadData(
								downloadList,
								downloadClickListener);
					}
				}, 100);
			}
		});
		thread.start();
	}
	
	private void onSettingSelected(int which) {
		Intent it;
		// These branches mirror the two item orders built in settingClickListener; keep them in
		// step whenever items change.
		if (Preferences.isLoggedIn(activity)) {
			if (which == 0) {
				// 跳转系统设置
				if (PackageUtils.isInstalled(getApplicationContext(),
						"com.mele.settings")
						&& PackageUtils.launchPackage(getApplicationContext(),
								"com.mele.settings")) {
					return;
				}
				// Falls back to the platform settings screen when the vendor settings package is
				// absent or fails to launch, and shows a toast if nothing can handle that intent.
				it = new Intent(Settings.ACTION_SETTINGS);
				if (it.resolveActivity(getPackageManager()) != null) {
					startActivity(it);
				} else {
					Toast.makeText(UserCenterActivity.this,
							R.string.no_found_setting_pager,
							Toast.LENGTH_LONG).show();
				}
			} else if (which == 1) {
				// 设置缓存路径
				// 弹出对话框，指定路径
				showStoragePathDialog();
			} else if (which == 2) {
				// 退出登录
				handleLoginOrLogout();
			} else if (which == 3) {
				// 帮助与反馈
				openFeedback();
			}
		} else {
			if (which == 0) {
				// 登录
				handleLoginOrLogout();
			} else if (which == 1) {
				// 跳转系统设置
				if (PackageUtils.isInstalled(getApplicationContext(),
						"com.mele.settings")
						&& PackageUtils.launchPackage(getApplicationContext(),
								"com.mele.settings")) {
					return;
				}
				// Same fallback as in the logged-in branch, reached here at index 1.
				it = new Intent(Settings.ACTION_SETTINGS);
				if (it.resolveActivity(getPackageManager()) != null) {
					startActivity(it);
				} else {
					Toast.makeText(UserCenterActivity.this,
							R.string.no_found_setting_pager,
							Toast.LENGTH_LONG).show();
				}
			} else if (which == 2) {
				// 设置路径
				showStoragePathDialog();
			} else if (which == 3) {
				// 帮助与反馈
				openFeedback();
			}
		}
	}
	
	/**
	 * 获取播放记录列表
	 * @param cache true 获取当前缓存数据
	 */
	private void loadHistory(final boolean cache) {
		// Recent watch history, capped at PLAY_MESSAGE_MAX_NUM (5) entries, is loaded either
		// synchronously or on a delayed thread, as in dispatchPlayMessage.
		if (cache) {
			historyList = VideoDao.getRecentHistory(PLAY_MESSAGE_MAX_NUM);
			centerLayout.setVideoData(historyList, historyClickListener);
			return;
		}
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (this) {
					try {
						wait(500);
					} catch (InterruptedException e) {

					}
				}
				historyList = VideoDao.getRecentHistory(PLAY_MESSAGE_MAX_NUM);
				
				handler5.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						centerLayout.setVideoData(historyList, historyClickListener);
					}
				}, 100);
			}
		});
		
		thread.start();
}
	
	private ArrayList<WatchHistory> historyList;
	private ArrayList<FavoriteVideo> favoriteList;
	
	/**
	 * 获取收藏记录列表
	 * @param cache true 获取当前缓存数据
	 */
	private void loadFavorites(final boolean cache) {
		// Favorites use the same cached or threaded path; the favorite broadcast and requestPay
		// use the cached path.
		if (cache) {
			favoriteList = VideoDao.getFavoriteVideos(PLAY_MESSAGE_MAX_NUM);
			centerLayout.setFavoriteData(favoriteList, favoriteClickListener);
			return;
		}
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (this) {
					try {
						wait(500);
					} catch (InterruptedException e) {

					}
				}
				favoriteList = VideoDao.getFavoriteVideos(PLAY_MESSAGE_MAX_NUM);
				
				handler5.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						centerLayout.setFavoriteData(favoriteList, favoriteClickListener);
					}
				}, 100);
			}
		});
		
		thread.start();
	}
	
	/**
	 * Starts the three delayed background reloads and a VIP services request; called at creation
	 * and after login or logout.
	 */
	private void showLoginDialog() {
		loadHistory(false);
		loadFavorites(false);
		dispatchPlayMessage(false);
		openVipService();
	}
	
	/**
	 * Runs only when logged in. It redraws from the stored user info if present, or else fetches
	 * it with userProfileCallback; then it starts server favourite sync and shows the local
	 * favorites at once.
	 */
	private void requestPay() {
		if (Preferences.isLoggedIn(activity)) {
			// 请求服务器用户信息
			if (Preferences.getUserInfo(activity) != null) {
				refreshUserViews();
			} else {
				// 获取服务器保存的用户数据
				UserInfoSyncService.fetchUserInfo(activity, userProfileCallback);
			}
			// 获取服务器端保存的收藏数据
			FavouriteSyncHelper.syncFavourites(activity);
			// 加载本地收藏数据
			loadFavorites(true);
		}
	}
	private void openVipService() {
		// The panel is updated only for a non-null response whose ApiUserServices payload reports
		// success; any other response leaves the VIP panel as it was.
		TvApi.loadUserServices(new WebCallback() {
			
			@Override
			public void onResponse(WebResponse response) {
				if (response != null && response.data != null) {
					ApiUserServices services = (ApiUserServices) response.data;
					if (services.isSuccess()) {
						centerLayout.setVipData(services);
					}
				}
			}
		});
	}
	
	/**
	 * Removes any pending poll before posting, so repeated calls keep a single polling chain
	 * instead of stacking several.
	 */
	private void refreshUserProfile() {
		stopDownloadPolling();
		handler5.postDelayed(downloadProgressRunnable, refreshIntervalMs);
	}

	private void stopDownloadPolling() {
		handler5.removeCallbacks(downloadProgressRunnable);
	}
	
	/**
	 * Called from several callbacks to redraw both the user info and the login state.
	 */
	private void refreshUserViews() {
		centerLayout.updateUserInfo();
		centerLayout.updateLoginState();
	}
	
	private void openFeedback() {
		Intent it = new Intent(this, WebViewActivity.class);
		// The feedback page receives this app's package name as a query parameter.
		it.putExtra("feed_back_uri", String.format("http://feedbacks.example/web/feedbacks/index?_package=%s",
				getPackageName()));
		startActivity(it);
	}
	

	@Override
	protected View createContentView(Bundle savedInstanceState) {
		// Each top item gets its icon, title and click listener before any data is loaded.
		View root = LayoutInflater.from(this).inflate(R.layout.activity_user_center, null);
		centerLayout = (UserCenterLayout) root.findViewById(R.id.user_center_layout);
		centerLayout.setmVipItemClickListener(vipClickListener);
		
		purchaseItem = centerLayout.purchaseItem;
		purchaseItem.setIconAndTitle(R.drawable.user_center_purchase_icon, R.string.purchase_record);
		purchaseItem.setOnClickListener(purchaseClickListener);
		
		messageItem = centerLayout.messageItem;
		messageItem.setIconAndTitle(R.drawable.user_center_message_icon, R.string.message);
		messageItem.setOnClickListener(messageClickListener);
		
		settingItem = centerLayout.settingItem;
		settingItem.setIconAndTitle(R.drawable.user_center_setting_icon, R.string.setting);
		settingItem.setOnClickListener(settingClickListener);
		
		centerLayout.personContent.setOnClickListener(loginClickListener);
		
		// Starts the delayed loads; they post back to the layout after roughly 600 ms (500 ms
		// pause plus 100 ms post delay), well after the root is returned.
		showLoginDialog();
		
		// Recorded at creation, so a later onResume reloads VIP services only if the login state
		// has changed since then.
		loggedIn = Preferences.isLoggedIn(this);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sysato.tv.intent.action.update_favorite");
		// Unregistered in releaseResources.
		registerReceiver(favoriteReceiver, intentFilter);
		
		return root;
	}

	@Override
	public void onFailed(String message) {
		Log.e("UserCenterActivity", "loginFailed: msg=" + message);
		ToastUtil.showText(this, message, Toast.LENGTH_SHORT);
		if (loadingDialog5 != null) {
			removeDialog(DOWNLOAD_LOADING_DIALOG);
		}
		
	}
	@Override
	protected boolean handleKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				centerLayout.KeyTop();
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				centerLayout.KeyBottom();
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				centerLayout.KeyLeft();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				centerLayout.KeyRight();
				return true;
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				View currentClickableView = centerLayout.getCurrentView();
				if (currentClickableView != null) {
					currentClickableView.callOnClick();
				}
				return true;
			default:
				break;
			}
		}
		
		return false;
	}

	@Override
	public void onSuccess(int accountId) {
		Log.e("UserCenterActivity", "loginSuccess: accountId=" + accountId);
		loggedIn = true;
		refreshUserViews();
		showLoginDialog();
		if (loadingDialog5 != null) {
			removeDialog(DOWNLOAD_LOADING_DIALOG);
		}
	}

	@Override
	public void onComplete() {
		loggedIn = false;
		UserInfoSyncService.clearUserState(this);
		refreshUserViews();
		showLoginDialog();
	}

	@Override
	protected void releaseResources() {
		stopDownloadPolling();
		unregisterSafely(favoriteReceiver);
	}

	/**
	 * Shows the progress dialog; onSuccess and onFailed remove it.
	 */
	@Override
	public void onDone() {
		showDialog(DOWNLOAD_LOADING_DIALOG);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DOWNLOAD_LOADING_DIALOG) {
			loadingDialog5 = new ProgressDialog(this);
			loadingDialog5.setMessage(getResources().getString(
					R.string.login_loading));
			return loadingDialog5;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 从缓存请求数据，判断是否需要刷新界面
		requestPay();
		loadHistory(true);
		loadFavorites(true);
		dispatchPlayMessage(true);
		if(loggedIn != Preferences.isLoggedIn(this)){			
			// 刷新VIP服务
			openVipService();
			loggedIn = Preferences.isLoggedIn(this);
		}
	}
	
}
