/*
 * Shows the SDK's single status notification and broadcasts the player's state as an intent.
 * showNotification always posts under one fixed id, so calling it again replaces the shown
 * notification rather than adding a second one. updatePlayState copies each argument into an extra
 * of one intent and sends it with no target package set.
 */
package com.sysato.remote.sdk.help;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sysato.remote.sdk.util.ResourceUtil;

/**
 * The remote SDK's status notification.
 */
public class NotificationHelper {

	/**
	 * A later notify with the same id replaces the earlier notification instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 1001;
	private static final String CHANNEL_ID = "remote_sdk";

	public static void showNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// API 26 and above require a channel; creating one whose id already exists updates it and
		// does not make a second channel.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					ResourceUtil.getString(context, "remote_notification_title"), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// The app's launcher icon serves as the small icon; strings are found by resource name, so
		// a missing string shows the name itself.
		builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(ResourceUtil.getString(context, "remote_notification_title"))
				.setContentText(ResourceUtil.getString(context, "remote_notification_text"));
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Sends the player's state as the 1KXUN_PLAY_INFO broadcast that QXunPlayInfoReceiver reads.
	 */
	public static void updatePlayState(Context context, int videoId, String videoType, int segmentIndex,
			int segmentsCount, int offset, int length, int volume, int status, boolean isHdFirst,
			String title, int episodeId, String imageUrl, int buffered) {
		// Each extra key is what the receiving side reads, so renaming one here needs the same
		// change there.
		Intent intent = new Intent("com.sysato.remote.sdk.intent.action.1KXUN_PLAY_INFO");
		intent.putExtra("videoId", videoId);
		intent.putExtra("videoType", videoType);
		intent.putExtra("segmentIndex", segmentIndex);
		intent.putExtra("segmentsCount", segmentsCount);
		intent.putExtra("offset", offset);
		intent.putExtra("length", length);
		intent.putExtra("volume", volume);
		intent.putExtra("status", status);
		intent.putExtra("isHdFirst", isHdFirst);
		intent.putExtra("title", title);
		intent.putExtra("episodeId", episodeId);
		intent.putExtra("imageUrl", imageUrl);
		intent.putExtra("buffered", buffered);
		context.sendBroadcast(intent);
	}
}
