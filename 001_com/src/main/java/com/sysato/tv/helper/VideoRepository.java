/*
 * Reads video details from an in-memory cache first and then from CacheTasks, and clears stored
 * video records in a way that depends on login state.
 */
package com.sysato.tv.helper;

import android.content.ContentValues;
import android.content.Context;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.VideoRecordDb;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.VideoInfoCache;

public class VideoRepository {

    public static VideoInfo getVideoInfo(Context context, int vid) {
        VideoInfo videoInfo = VideoInfoCache.getCachedVideo(vid);

        if (videoInfo != null) {
            return videoInfo;
        }

        // On a cache miss, whatever CacheTasks returns, null included, is passed straight to the
        // caller.
        videoInfo = CacheTasks.getVideoInfo(vid);

        return videoInfo;
    }

    public static void clearVideoCache(Context context) {
        if(Preferences.isLoggedIn(context)){
            ContentValues values = new ContentValues();
            values.put("delete_mark",1);
            // Logged-in users get a soft delete: rows not yet deleted get delete_mark 1,
            // update_mark 0 and a time_stamp in whole seconds, so 12345 ms becomes 12.
            values.put("time_stamp",System.currentTimeMillis()/1000);
            values.put("update_mark",0);
            VideoRecordDb.update2(0,values,"delete_mark=0",null);
        }else{
            VideoDao.clearFavorites();
        }
    }
}
