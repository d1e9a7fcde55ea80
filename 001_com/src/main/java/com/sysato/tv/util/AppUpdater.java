/*
 * Checks for a newer app build, downloads the APK with resume support and MD5 checking, and hands
 * it to the package installer. It also merges cloud favorites into the local video database.
 * checkUpdate queues VersionCheckTask on the "update_apk" executor. That task fills latestVersion,
 * tries downloadFile up to three times, then sends an ordered new-version broadcast.
 * openUpdateLink either opens a market link or queues ApkDownloadTask, which downloads and then
 * installs. The static flags are shared across tasks: running blocks a second check, while
 * downloading and updateDownloaded expose progress to other code.
 */
package com.sysato.tv.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.sysato.db.VideoDb.FavoriteVideo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.service.VideoApi;
import com.sysato.service.error.ServiceException;
import com.sysato.service.types.CloudFavorites;
import com.sysato.tv.helper.video.VideoInfoLoader;
import com.sysato.tv.models.api.VersionInfo;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.network.TvApi;
import com.bravovio.ClientInfo;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.util.HashUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class AppUpdater {

	/**
	 * Result of the version lookup chain, or null when every source failed; written on the
	 * background thread by VersionCheckTask.
	 */
	public static VersionInfo latestVersion;
	public static boolean downloading;
	public static boolean updateDownloaded;

	/**
	 * Set by checkUpdate before queuing and again in onStarted, and cleared in onFinished, so
	 * checkUpdate queues at most one version check at a time.
	 */
	private static boolean running;

	/**
	 * Returns the path of a complete local copy, or null on any failure. An existing file is
	 * reused when no md5 is given or its hash matches. Otherwise the body goes to a "_tmp" file,
	 * resuming from that file's length, and is renamed into place only after the hash check.
	 */
	public static String downloadFile(Context context, String url, String md5) {
		boolean external;
		String downloadDir;
		// With the SD card mounted, the shared external dir is used. Otherwise the app's files dir
		// is used, and the flag set here makes the finished file readable through chmod at the
		// end.
		if (ClientInfo.sdCardMounted) {
			downloadDir = ClientInfo.externalDir;
			external = false;
		} else {
			downloadDir = context.getFilesDir().getAbsolutePath() + "/";
			external = true;
		}

		File dir = new File(downloadDir);
		if (!dir.exists()) {
			boolean mkdir = dir.mkdir();
			if (!mkdir) {
				return null;
			}
		}

		int lastQuest = url.lastIndexOf("?");
		int end = lastQuest > 0 ? lastQuest : url.length();
		int lastSlash = url.lastIndexOf("/", end - 1);
		String fileName = url.substring(lastSlash + 1, end);
		String destPath = downloadDir + fileName;

		File df = new File(destPath);
		if (!df.exists() || (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(HashUtil.fileMd5(df)))) {
			if (df.exists()) {
				df.delete();
			}

			File cache = new File(destPath + "_tmp");
			int responseCode = 0;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("User-Agent", "stagefright/1.2 (Linux;Android 4.4.2)");
				// Zero when the temp file is absent, so a fresh download sends no Range header.
				long cacheLen = cache.length();
				if (cacheLen > 0) {
					// resume the partial download
					conn.setRequestProperty("Range", "bytes=" + cacheLen + "-");
				}
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(20000);
				conn.setInstanceFollowRedirects(true);
				HttpURLConnection.setFollowRedirects(true);
				responseCode = conn.getResponseCode();
				int redirects = 0;
				// Follows up to five 301/302 hops by hand, copying timeouts and headers onto each
				// new connection; any other status ends the loop.
				while ((responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) && redirects++ < 5) {
					String location = conn.getHeaderField("Location");
					conn.disconnect();
					conn = (HttpURLConnection) new URL(location).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(20000);
					conn.addRequestProperty("Connection", "keep-alive");
					conn.addRequestProperty("User-Agent", "stagefright/1.2 (Linux;Android 4.4.2)");
					responseCode = conn.getResponseCode();
				}
			} catch (IOException e) {
			}

			// After an IOException above, responseCode keeps its last value; 0 means no response
			// was read and falls through to the final else.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					int contentLen = conn.getContentLength();
					is = conn.getInputStream();
					byte[] buf = new byte[65536];
					int lastLen;
					// A 206 appends to the partial temp file. A 200 means the whole body is
					// coming, so the file is truncated and rewritten.
					fos = new FileOutputStream(cache, responseCode == HttpURLConnection.HTTP_PARTIAL);
					int postDatetime = (int) (System.currentTimeMillis() / 1000);
					do {
						lastLen = is.read(buf);
						if (lastLen > 0) {
							int datetime = (int) (System.currentTimeMillis() / 1000);
							if (contentLen > 0 && datetime > postDatetime) {
								postDatetime = datetime;
							}
							fos.write(buf, 0, lastLen);
						}
					} while (lastLen != -1);
					fos.close();
					is.close();
					conn.disconnect();
					// A hash mismatch or a failed rename discards the temp file, so the next
					// attempt starts from zero instead of resuming bad data.
					if ((!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(HashUtil.fileMd5(cache)))
							|| !cache.renameTo(df)) {
						cache.delete();
						return null;
					}
				} catch (IOException e) {
					closeQuietly(fos);
					closeQuietly(is);
					conn.disconnect();
					return null;
				}
			} else if (responseCode == 416) {
				// requested range not satisfiable: drop the partial file
				if (cache.exists()) {
					cache.delete();
				}
				return null;
			} else {
				return null;
			}
		}

		// Only set when the internal files dir was used; a chmod failure is ignored and the path
		// is still returned.
		if (external) {
			try {
				Runtime.getRuntime().exec("chmod 644 " + destPath);
			} catch (IOException e) {

			}
		}
		return destPath;
	}

	/**
	 * Links with the "market" scheme open in a store app. If no activity handles them, or for any
	 * other URL, the APK is downloaded and installed in the background. A null ver or an empty URL
	 * does nothing.
	 */
	public static void openUpdateLink(Activity activity, VersionInfo ver) {
		if (ver != null && !TextUtils.isEmpty(ver.downloadUrl)) {
			if (ver.downloadUrl.startsWith("market")) {
				try {
					Intent marketIt = new Intent(Intent.ACTION_VIEW);
					marketIt.setData(Uri.parse(ver.downloadUrl));
					marketIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(marketIt);
					return;
				} catch (ActivityNotFoundException e) {
				}
			}
			startApkDownload(activity, ver.downloadUrl, ver.md5);
		}
	}

	public static void checkUpdate(Context context) {
		if (!running) {
			running = true;
			TaskExecutor.execute("update_apk", new VersionCheckTask(context));
		}
	}

	/**
	 * Compares against the installed package. A positive versionCode is compared numerically;
	 * otherwise the dotted names are compared part by part. For example, "1.10" against "1.9"
	 * gives 10 > 9, so true, and "1.2.1" against "1.2" has equal shared parts, so the longer one
	 * counts as newer. Returns false when neither value is given or the package lookup fails.
	 */
	public static boolean isNewerVersion(Context context, int newVersionCode, String newVersion) {
		if (newVersionCode <= 0 && (newVersion == null || newVersion.length() <= 0)) {
			return false;
		}

		try {
			String pkgName = context.getPackageName();

			if (newVersionCode > 0) {
				int versionCode = context.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
				return newVersionCode > versionCode;
			} else {
				String version = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
				String[] newParts = newVersion.split("\\.");
				String[] currentParts = version.split("\\.");
				for (int i = 0; i < newParts.length && i < currentParts.length; ++i) {
					int newV = DeviceAppUtils.parseInt(newParts[i]);
					int oldV = DeviceAppUtils.parseInt(currentParts[i]);
					if (newV != oldV) {
						return newV > oldV;
					}
				}
				return newParts.length > currentParts.length;
			}
		} catch (PackageManager.NameNotFoundException e) {

			return false;
		}
	}

	private static class VersionCheckTask extends BackgroundTask {

		VersionCheckTask(Context context) {
			super(context);
		}

		@Override
		public void runTask() {
			
			// Sources are tried in order until one returns non-null: the settings version, the
			// remote version info, then a local one.
			VersionInfo versionInfo = TvApi.getSettingsVersion();
			
			if (versionInfo == null) {
				versionInfo = TvApi.getVersionInfo();
			}
			
			if (versionInfo == null) {
				versionInfo = TvApi.getLocalVersionInfo();
			}

			latestVersion = versionInfo;
			// The download is skipped while another is flagged. Each of up to three attempts calls
			// downloadFile afresh, which can resume from the temp file left by the previous
			// attempt.
			if (versionInfo != null && isNewerVersion(context, versionInfo.versionCode, versionInfo.version)
					&& !downloading) {
				for (int i = 0; i < 3; ++i) {
					downloading = true;
					String dest = downloadFile(context, versionInfo.downloadUrl, versionInfo.md5);
					if (dest != null) {
						updateDownloaded = true;
						break;
					}
				}
			}
			// The broadcast goes out whether or not a newer version was found or downloaded, so
			// receivers must read latestVersion and updateDownloaded themselves.
			downloading = false;
			Intent it = new Intent("com.sysato.tv.intent.action.new_version");
			context.sendOrderedBroadcast(it, null);
		}
		

		@Override
		protected void onStarted() {
			running = true;
		}

		@Override
		protected void onFinished() {
			running = false;
		}
	}

	/**
	 * Queues the favorites sync on the "other" executor and returns the task it started.
	 */
	public static BackgroundTask createOtherTask(Context context) {
		BackgroundTask task = new FavoriteSyncTask(context);
		TaskExecutor.execute("other", task);
		return task;
	}

	private static class FavoriteSyncTask extends BackgroundTask {

		public FavoriteSyncTask(Context context) {
			super(context);
		}

		/**
		 * Local favorites still in the list after the loop are deleted, so a local entry survives
		 * only if the cloud lists it as not deleted. Entries whose info fails to load are still
		 * taken off the list, so they are kept unchanged. A failed or empty cloud response returns
		 * before any deletion.
		 */
		@Override
		protected void runTask() {
			VideoApi api = VideoApi.getInstance();
			CloudFavorites cloudFavorites;
			try {
				cloudFavorites = api.getCloudFavorites();
			} catch (ServiceException e) {
				return;
			}

			if (cloudFavorites.items == null || cloudFavorites.items.length <= 0) {
				return;
			}

			ArrayList<FavoriteVideo> videos = VideoDao.getFavoriteVideos(-1);
			final CloudFavorites.CloudFavouriteItem[] items = cloudFavorites.items;
			for (CloudFavorites.CloudFavouriteItem item : items) {
				if (item.isDeleted == 0) {
					VideoInfo videoInfo = VideoInfoLoader.loadVideoInfo(item.videoId);
					FavoriteVideo favVideo = removeFavoriteById(videos, item.videoId);
					if (videoInfo != null) {
						if (favVideo != null) {
							// An existing favorite is updated only when the cloud video has more
							// episodes than recorded, for example 12 against 10.
							if (videoInfo.episodesCount > favVideo.episode) {
								VideoDao.updateEpisode(videoInfo.id, videoInfo.episodesCount, true);
							}
						} else {
							VideoDao.saveFavorite(videoInfo.id, videoInfo.image, videoInfo.title, videoInfo.episodesCount, false);
						}
					}
				}
			}

			VideoDao.deleteFavorites(videos);
			Intent it = new Intent("com.sysato.tv.intent.action.update_favorite");
			context.sendBroadcast(it);
		}
	}

	/**
	 * Removes and returns the first entry with the given id, or null if there is none or the list
	 * is null; the caller's list is changed in place.
	 */
	private static FavoriteVideo removeFavoriteById(ArrayList<FavoriteVideo> videos, int videoId) {
		FavoriteVideo lastRemoved = null;
		int i = 0;
		int len = videos == null ? 0 : videos.size();
		while (i < len) {
			FavoriteVideo favVideo = videos.get(i);
			if (favVideo != null && favVideo.videoId == videoId) {
				videos.remove(i);
				lastRemoved = favVideo;
				break;
			}
			++i;
		}
		return lastRemoved;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	private static void startApkDownload(Context context, String url, String md5) {
		TaskExecutor.execute("update_apk", new ApkDownloadTask(context, url, md5));
	}

	private static class ApkDownloadTask extends BackgroundTask {

		private String url;
		private String md5;

		public ApkDownloadTask(Context context, String url, String md5) {
			super(context);
			this.url = url;
			this.md5 = md5;
		}

		@Override
		public void runTask() {
			String dest = downloadFile(context, url, md5);
			if (dest != null) {
				installApk(context, dest);
			}
		}
	}

	private static boolean installApk(Context context, String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}

		if (!filePath.startsWith("file://")) {
			filePath = "file://" + filePath;
		}

		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setDataAndType(Uri.parse(filePath), "application/vnd.android.package-archive");
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(it);
			return true;
		} catch (ActivityNotFoundException e) {

			return false;
		}
	}
}
