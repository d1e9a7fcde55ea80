/*
 * Static helpers that read and write favourite, watch-history and download rows through
 * VideoRecordDb, choosing the table by index: 0 for favourites, 1 for history and 3 for downloads.
 * Most selections are built by concatenating integer ids into the SQL text. Most save paths first
 * run an existence query to choose between insert and update. Favourites are soft-deleted by
 * setting delete_mark, which isFavorite and getFavoriteVideos filter on, while existsInFavorites
 * and hasFavoriteRecord also see deleted rows. Query methods close their cursors, except
 * getDownloadCursor, which returns an open one, and fromCursor, which only reads the current row.
 */
package com.sysato.db.VideoDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.settings.Preferences;

import java.util.ArrayList;

public class VideoDao {

	/**
	 * Cap on distinct videos returned by getRecentHistory when its count argument is negative.
	 */
	private static final int MAX_COUNT_HISTORY = 100;

	private static final String TAG = "b";

	public static void addFavorite(VideoInfo info) {
		if (info == null)
			return;
		// Seconds since the epoch, narrowed to int for the time_stamp column.
		int timestamp = (int) (System.currentTimeMillis() / 1000);
		// This check matches any favourite row, including soft-deleted ones, so a video marked
		// deleted is not re-added here; restoreFavorite clears the mark on such a row instead.
		if (existsInFavorites(info.id))
			return;
		ContentValues values = new ContentValues();
		values.put("video_id", info.id);
		values.put("image_url", info.image);
		values.put("show_title", info.title);
		values.put("episode", info.episodesCount);
		values.put("update_mark", 0);
		values.put("time_stamp", timestamp);
		values.put("delete_mark", 0);
		// New favourites start with update_mark and delete_mark both 0.
		VideoRecordDb.insert2(0, values);
	}

	public static void saveDownload(DownloadInfo info) {
		if (info == null)
			return;
		// At most one download row is kept per video and episode; a second save for the same pair
		// is ignored, and progress changes go through updateDownload instead.
		if (!hasDownload(info.videoId, info.episode)) {
			ContentValues values = new ContentValues(17);
			values.put("video_type", info.videoType);
			values.put("video_id", info.videoId);
			values.put("episode", info.episode);
			values.put("show_title", info.title);
			values.put("image_url", info.imageUrl);
			values.put("source", info.siteType);
			values.put("source_image", info.siteLogo);
			// The boolean definition flag is stored as 1 or 0, and fromCursor reads any non-zero
			// value back as true.
			values.put("definition", info.definition ? 1 : 0);
			values.put("local_path", info.savePath);
			values.put("status", info.status);
			values.put("block_num", info.segmentCount);
			values.put("finish_block", info.finishedIndex);
			values.put("finish_size", info.finishSize);
			values.put("current_size", info.currentSize);
			// totalSize is stored in the current_block_size column, and fromCursor maps that
			// column back to totalSize.
			values.put("current_block_size", info.totalSize);
			values.put("timestamp", info.addTime);
			VideoRecordDb.insert2(3, values);
		}
	}

	public static void deleteFavorites(ArrayList<FavoriteVideo> videos) {
		// A null or empty list does nothing; otherwise the listed ids are removed outright in one
		// statement with an IN clause, not soft-deleted.
		if (videos != null && videos.size() > 0) {
			StringBuilder builder = new StringBuilder("video_id");
			builder.append(" IN (");
			builder.append(videos.get(0).videoId);
			for (int len = videos.size(), i = 0; i < len; i++) {
				builder.append(',');
				builder.append(videos.get(i).videoId);
			}
			builder.append(')');
			VideoRecordDb.delete2(0, builder.toString(), null);
		}
	}

	public static boolean hasDownload(int videoId, int episode) {
		boolean result;
		String[] projection = { "video_id" };
		String seletion = "video_id" + "=" + videoId + " AND " + "episode"
				+ "=" + episode;
		// Only the row count matters, so the projection is cut down to video_id.
		Cursor c = VideoRecordDb.query2(3, projection, seletion, null, null);
		result = c != null && c.getCount() > 0;
		if (c != null)
			c.close();
		return result;
	}

	public static boolean isDownloadComplete(int videoId, int episode) {
		boolean result;
		String[] projection = { "video_id" };
		String seletion = "video_id" + "=" + videoId + " AND " + "episode"
				+ "=" + episode + " AND " + "status" + "=" + 2;
		Cursor c = VideoRecordDb.query2(3, projection, seletion, null, null);
		result = c != null && c.getCount() > 0;
		if (c != null)
			c.close();
		return result;
	}

	public static DownloadInfo getDownload(int videoId, int episode) {
		DownloadInfo result = null;
		String seletion = "video_id" + "=" + videoId + " AND " + "episode"
				+ "=" + episode;
		// A null projection fetches every column, which fromCursor needs; if several rows match,
		// the first one in cursor order is used.
		Cursor c = VideoRecordDb.query2(3, null, seletion, null, null);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				result = VideoDao.fromCursor(c);
			}
			c.close();
		}
		return result;
	}

	/**
	 * Counts soft-deleted rows as well, unlike isFavorite.
	 */
	public static boolean hasFavoriteRecord(int videoId) {
		boolean result;
		String[] projection = { "video_id" };
		String seletion = "video_id" + "=" + videoId;
		Cursor c = VideoRecordDb.query2(0, projection, seletion, null, null);
		result = c != null && c.getCount() > 0;
		if (c != null)
			c.close();
		return result;
	}

	/**
	 * Only rows whose delete_mark is 0 count, so a soft-deleted favourite gives false.
	 */
	public static boolean isFavorite(int videoId) {
		boolean result;
		String[] projection = { "video_id" };
		String seletion = "video_id" + "=" + videoId + " AND " + "delete_mark"
				+ "=0";
		Cursor c = VideoRecordDb.query2(0, projection, seletion, null, null);
		result = c != null && c.getCount() > 0;
		if (c != null)
			c.close();
		return result;
	}

	private static boolean existsInFavorites(int videoId) {
		boolean result;
		String[] projection = { "video_id" };
		String seletion = "video_id" + "=" + videoId;
		Cursor c = VideoRecordDb.query2(0, projection, seletion, null, null);
		result = c != null && c.getCount() > 0;
		if (c != null)
			c.close();
		return result;
	}

	public static ArrayList<FavoriteVideo> getFavoriteVideos(int maxCount) {
		// Delegates with drawToTop true, so favourites with update_mark set are moved to the
		// front.
		return getFavoriteVideos(true, maxCount);
	}

	public static ArrayList<FavoriteVideo> getFavoriteVideos(boolean drawToTop, int maxCount) {
		// Rows come newest first by time_stamp, with soft-deleted rows excluded.
		Cursor c = VideoRecordDb.query2(0, null, "delete_mark"
				+ "=0", null, "time_stamp" + " DESC");
		int len = c.getCount();
		// A negative maxCount means no limit. The cap counts cursor rows read, so rows dropped as
		// duplicates still use it up.
		if (maxCount >= 0 && len > maxCount)
			len = maxCount;
		ArrayList<FavoriteVideo> favorites = new ArrayList<FavoriteVideo>();
		int i;
		// updated videos are kept at the top, in their own order
		int topCount = 0;
		FavoriteVideo video;
		c.moveToFirst();
		for (int count = 0; count < len; count++) {
			i = c.getColumnIndex("video_id");
			video = new FavoriteVideo();
			video.videoId = c.getInt(i);
			video.imageUrl = c.getString(c.getColumnIndex("image_url"));
			video.title = c.getString(c.getColumnIndex("show_title"));
			video.episode = c.getInt(c.getColumnIndex("episode"));
			video.updateMark = c.getInt(c.getColumnIndex("update_mark")) == 1;
			// Each updated video is inserted at index topCount, which places updated rows ahead of
			// the rest in cursor order. For example, rows A (updated), B, C (updated) give [A, C,
			// B]. Duplicates are skipped by contains, which relies on FavoriteVideo's equals.
			if (drawToTop && video.updateMark) {
				if (!favorites.contains(video)) {
					favorites.add(topCount, video);
					topCount++;
				}
			} else if (!favorites.contains(video))
				favorites.add(video);
			c.moveToNext();
		}
		c.close();
		return favorites;
	}

	public static void updateDownload(DownloadInfo info) {
		// Only source, status, progress and definition columns are rewritten; title, image, path
		// and timestamp keep their saved values.
		ContentValues values = new ContentValues(8);
		values.put("source", info.siteType);
		values.put("status", info.status);
		values.put("block_num", info.segmentCount);
		values.put("finish_block", info.finishedIndex);
		values.put("finish_size", info.finishSize);
		values.put("current_size", info.currentSize);
		values.put("current_block_size", info.totalSize);
		values.put("definition", info.definition ? 1 : 0);
		String seletion = "video_id" + "=" + info.videoId + " AND " + "episode"
				+ "=" + info.episode;
		// Selects by video and episode, matching the one-row-per-pair rule kept by saveDownload.
		VideoRecordDb.update2(3, values, seletion, null);
	}

	public static void saveWatchHistory(int videoId, int index, String code, String imageUrl,
			String showTitle, int pos, int lastPathIndex, int lastPathQuality) {
		int timeStamp = (int) (System.currentTimeMillis() / 1000);
		// Existence is checked per video and episode, and the update below selects on both, so
		// it rewrites only that episode's history row.
		if (hasHistory(videoId, index)) {
			ContentValues values = new ContentValues(6);
			values.put("episode_index", index);
			values.put("source_type", code);
			values.put("image_url", imageUrl);
			values.put("show_title", showTitle);
			values.put("last_position", pos);
			values.put("last_path_index", lastPathIndex);
			values.put("last_path_position", lastPathQuality);
			values.put("time_stamp", timeStamp);
			VideoRecordDb.update2(1, values, "video_id" + "="
					+ String.valueOf(videoId) + " AND episode_index=?", new String[] {String.valueOf(index)});
		} else {
			ContentValues values = new ContentValues(7);
			values.put("video_id", videoId);
			values.put("episode_index", index);
			values.put("source_type", code);
			values.put("image_url", imageUrl);
			values.put("show_title", showTitle);
			values.put("last_position", pos);
			values.put("last_path_index", lastPathIndex);
			values.put("last_path_position", lastPathQuality);
			values.put("time_stamp", timeStamp);
			// Each newly watched episode adds its own row, so a video collects one history row per
			// episode.
			VideoRecordDb.insert2(1, values);
		}
	}

	public static boolean hasHistory(int videoId, int indexEpisode) {
		boolean result = false;
		String selection = "video_id" + "=" + videoId + " AND " + "episode_index" + "="
				+ indexEpisode;
		Cursor c = VideoRecordDb.query2(1, null, selection, null, null);
		// Any exception while reading the cursor count is swallowed and reported as false.
		try {
			result = c != null && c.getCount() > 0;
		} catch (Exception e) {
			result = false;
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}

	public static ArrayList<WatchHistory> getRecentHistory(int count) {
		Cursor c = VideoRecordDb.query2(1, null, null, null,
				"time_stamp" + " DESC");
		int len = c.getCount();
		// A negative count falls back to MAX_COUNT_HISTORY; otherwise the result is capped at
		// count. The cap limits distinct video ids, not cursor rows.
		if (count < 0) {
			if (len > MAX_COUNT_HISTORY)
				len = MAX_COUNT_HISTORY;
		} else if (len > count)
			len = count;
		ArrayList<Integer> videoIds = new ArrayList<Integer>();
		ArrayList<WatchHistory> recentHistory = new ArrayList<WatchHistory>();
		int i, videoId;
		c.moveToFirst();
		for (int j = 0; j < len; j++) {
			videoId = c.getInt(c.getColumnIndex("video_id"));
			// A repeated id undoes the loop step with j--, so len counts distinct videos, and the
			// isLast check ends the walk if rows run out first. For example, newest-first ids 5,
			// 5, 7, 9 with count 2 yield [5, 7].
			if (!videoIds.contains(videoId))
				videoIds.add(videoId);
			else
				j--;
			if (c.isLast())
				break;
			else
				c.moveToNext();
		}
		c.close();
		for (i = 0; i < videoIds.size(); i++)
			recentHistory.add(getHistoryList(videoIds.get(i)).get(0));
		return recentHistory;
	}

	public static ArrayList<WatchHistory> getHistoryList(int videoId) {
		Cursor c = VideoRecordDb.query2(1, null, "video_id" + "="
				+ videoId, null, "time_stamp");
		if (c == null)
			return null;
		ArrayList<WatchHistory> histroyList = new ArrayList<WatchHistory>();
		if (c.getCount() > 0) {
			c.moveToLast();
			while (!c.isBeforeFirst()) {
				WatchHistory wh = new WatchHistory();
				wh.videoId = c.getInt(c.getColumnIndex("video_id"));
				wh.imageUrl = c.getString(c.getColumnIndex("image_url"));
				wh.showTitle = c.getString(c.getColumnIndex("show_title"));
				wh.episodeIndex = c.getInt(c.getColumnIndex("episode_index"));
				wh.sourceType = c.getString(c.getColumnIndex("source_type"));
				wh.lastPosition = c.getInt(c.getColumnIndex("last_position"));
				wh.lastPathIndex = c.getInt(c.getColumnIndex("last_path_index"));
				wh.lastPathPosition = c.getInt(c.getColumnIndex("last_path_position"));
				wh.timeStamp = c.getInt(c.getColumnIndex("time_stamp"));
				histroyList.add(wh);
				c.moveToPrevious();
			}
		}
		c.close();
		return histroyList;
	}

	public static WatchHistory getWatchHistory(int videoId, int index) {
		WatchHistory wh = null;
		String seletion = "video_id" + "=" + videoId;
		// A negative index drops the episode filter, and then whichever matching row the unsorted
		// cursor returns first is used.
		if (index >= 0)
			seletion += (" AND " + "episode_index" + "=" + index);
		Cursor c = VideoRecordDb.query2(1, null, seletion, null, null);
		if (c == null)
			return null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			wh = new WatchHistory();
			wh.videoId = c.getInt(c.getColumnIndex("video_id"));
			wh.imageUrl = c.getString(c.getColumnIndex("image_url"));
			wh.showTitle = c.getString(c.getColumnIndex("show_title"));
			wh.episodeIndex = c.getInt(c.getColumnIndex("episode_index"));
			wh.sourceType = c.getString(c.getColumnIndex("source_type"));
			wh.lastPosition = c.getInt(c.getColumnIndex("last_position"));
			wh.lastPathIndex = c.getInt(c.getColumnIndex("last_path_index"));
			wh.lastPathPosition = c.getInt(c.getColumnIndex("last_path_position"));
			wh.timeStamp = c.getInt(c.getColumnIndex("time_stamp"));
		}
		c.close();
		return wh;
	}

	public static void deleteHistory(int videoId) {
		String selection = "video_id" + "=" + videoId;
		// Removes every episode's history row for the video.
		VideoRecordDb.delete2(1, selection, null);
	}

	public static void clearHistory() {
		// A null selection deletes every row in the history table.
		VideoRecordDb.delete2(1, null, null);
	}

	public static void clearFavorites() {
		// Removes all favourite rows outright, soft-deleted ones included.
		VideoRecordDb.delete2(0, null, null);
	}

	public static void saveFavorite(int videoId, String imageUrl, String showTitle, int episode,
			boolean updateMark) {
		int timeStamp = (int) (System.currentTimeMillis() / 1000);
		// Update versus insert is chosen by isFavorite, so a soft-deleted row does not count as
		// existing here and the else branch inserts a new row.
		if (isFavorite(videoId)) { // update
			ContentValues values = new ContentValues();
			values.put("image_url", imageUrl);
			values.put("show_title", showTitle);
			values.put("episode", episode);
			values.put("update_mark", updateMark ? 1 : 0);
			values.put("time_stamp", timeStamp);
			// The update leaves delete_mark unchanged.
			VideoRecordDb.update2(0, values, "video_id" + "=" + videoId,
					null);
		} else {
			ContentValues values = new ContentValues();
			values.put("video_id", videoId);
			values.put("image_url", imageUrl);
			values.put("show_title", showTitle);
			values.put("episode", episode);
			values.put("update_mark", updateMark ? 1 : 0);
			values.put("time_stamp", timeStamp);
			values.put("delete_mark", 0);
			VideoRecordDb.insert2(0, values);
		}
	}

	public static void clearUpdateMark(int videoId) {
		ContentValues values = new ContentValues();
		values.put("update_mark", 0);
		// Applies to every favourite row of the video, whether or not it is soft-deleted.
		VideoRecordDb.update2(0, values, "video_id" + "=" + videoId, null);
	}

	public static void updateEpisode(int videoId, int episode, boolean updateMark) {
		ContentValues values = new ContentValues();
		values.put("episode", episode);
		values.put("update_mark", updateMark ? 1 : 0);
		// time_stamp is left unchanged, so the favourite keeps its place in the newest-first list.
		VideoRecordDb.update2(0, values, "video_id" + "=" + videoId, null);
	}

	public static void deleteDownload(DownloadInfo info) {
		if (info == null)
			return;
		String selection = "video_id" + "=" + info.videoId + " AND " + "episode"
				+ "=" + info.episode;
		VideoRecordDb.delete2(3, selection, null);
	}

	public static Cursor getDownloadCursor() {
		// Returns the cursor still open, newest first by timestamp; the caller must close it.
		return VideoRecordDb.query2(3, null, null, null, "timestamp"
				+ " DESC");
	}

	/**
	 * Reads only the cursor's current row. The cursor must already be positioned and must contain
	 * every download column, as a null projection provides.
	 */
	public static DownloadInfo fromCursor(Cursor c) {
		if (c == null)
			return null;
		DownloadInfo info = new DownloadInfo();
		info.videoType = c.getString(c.getColumnIndex("video_type"));
		info.videoId = c.getInt(c.getColumnIndex("video_id"));
		info.episode = c.getInt(c.getColumnIndex("episode"));
		info.title = c.getString(c.getColumnIndex("show_title"));
		info.imageUrl = c.getString(c.getColumnIndex("image_url"));
		info.siteType = c.getString(c.getColumnIndex("source"));
		info.siteLogo = c.getString(c.getColumnIndex("source_image"));
		info.definition = c.getInt(c.getColumnIndex("definition")) != 0;
		info.savePath = c.getString(c.getColumnIndex("local_path"));
		info.status = c.getInt(c.getColumnIndex("status"));
		info.segmentCount = c.getInt(c.getColumnIndex("block_num"));
		info.finishedIndex = c.getInt(c.getColumnIndex("finish_block"));
		info.finishSize = c.getInt(c.getColumnIndex("finish_size"));
		info.currentSize = c.getInt(c.getColumnIndex("current_size"));
		info.totalSize = c.getInt(c.getColumnIndex("current_block_size"));
		info.status = c.getInt(c.getColumnIndex("status"));
		// addTime is read as a long, while the other numeric columns are read as int.
		info.addTime = c.getLong(c.getColumnIndex("timestamp"));
		return info;
	}

	public static SparseArray<DownloadInfo> getDownloadsByVideo(int videoId) {
		SparseArray<DownloadInfo> downloads = new SparseArray<DownloadInfo>();
		Cursor cursor = VideoRecordDb.query2(3, null, "video_id"
				+ "=" + videoId, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				DownloadInfo info;
				do {
					info = VideoDao.fromCursor(cursor);
					// Results are keyed by episode number, so callers can look up a video's
					// download by episode.
					downloads.append(info.episode, info);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return downloads;
	}

	public static DownloadInfo getFirstDownload(int videoId) {
		DownloadInfo download = null;
		String selection = "video_id" + "=" + videoId;
		// Without a sort order, the first matching row in cursor order is returned.
		Cursor c = VideoRecordDb.query2(3, null, selection, null, null);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				download = VideoDao.fromCursor(c);
			}
			c.close();
		}
		return download;
	}

	/**
	 * Restore previous saved favorite. 
	 * @param context Context.
	 * @param videoId The video id of the favorite record.
	 */
	public static void restoreFavorite(Context context, int videoId) {
		// Non-positive ids are ignored. time_stamp becomes the current second when logged in and 0
		// otherwise, which sorts the restored row last in time_stamp-descending lists.
		if (videoId <= 0) {
			return;
		}
		ContentValues values = new ContentValues();
		long timestamp = 0L;
		if (Preferences.isLoggedIn(context)) {
			timestamp = System.currentTimeMillis() / 1000;	
		}
		values.put("time_stamp", timestamp);
		values.put("update_mark", 0);
		values.put("delete_mark", 0);
		VideoRecordDb.update2(0, values,
				"video_id" + "=" + videoId, null);
	}
	
	/**
	 * Mark the favorite as deleted in the db.
	 * @param context Context.
	 * @param videoId The video id of the favorite record.
	 */
	public static void deleteFavorite(Context context, int videoId) {
		if (videoId <= 0) {
			return;
		}
		ContentValues values = new ContentValues();
		long timestamp = 0L;
		if (Preferences.isLoggedIn(context)) {
			timestamp = System.currentTimeMillis() / 1000;	
		}
		values.put("time_stamp", timestamp);
		values.put("update_mark", 0);
		// Soft delete: the row stays, but delete_mark 1 hides it from isFavorite and
		// getFavoriteVideos.
		values.put("delete_mark", 1);
		VideoRecordDb.update2(0, values,
				"video_id" + "=" + videoId, null);
	}

	public static void removeFavorite(int videoId) {
		// Looks for any row, soft-deleted included, before deleting.
		if (!existsInFavorites(videoId)) {  // no favourite record for the video
			return; 
		}
		ContentValues values = new ContentValues();
		values.put("video_id", videoId);
		// Removes every favourite row of the video outright.
		VideoRecordDb.delete2(0, 
				"video_id" + "=" + videoId, null);
	}
}
