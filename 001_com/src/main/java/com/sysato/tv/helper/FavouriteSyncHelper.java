/*
 * Sends the local favourites summary to the server for merging and applies the merged list it
 * returns to the local video database on a background task. Items flagged deleted == 0 are added
 * when missing, items flagged 1 are removed, and other flag values are skipped. When done it
 * broadcasts an update_favorite action so screens can refresh.
 */
package com.sysato.tv.helper;

import android.content.Context;
import android.content.Intent;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.VideoRecordDb;
import com.sysato.tv.models.api.CloudFavourites;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.settings.Preferences;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class  FavouriteSyncHelper {

    private static final String TAG = FavouriteSyncHelper.class.getCanonicalName();

    public static void syncFavourites(final Context context) {
        TvApi.mergeFavourites(VideoRecordDb.getFavoriteSummary(), new WebCallback() {

            @Override
            public void onResponse(WebResponse response) {
                if (response != null && response.data != null) {
                    CloudFavourites favourites = (CloudFavourites)response.data;
                    if (favourites.isSuccess()) {
                        // The merge result is applied off the callback thread, because each added
                        // item also needs a VideoRepository.getVideoInfo lookup.
                        TaskExecutor.execute(new FavouriteSyncTask(context, favourites));
                    }
                }
            }
        });
    }

    private static class FavouriteSyncTask extends BackgroundTask {

        private Context context;
        private CloudFavourites favourites;

        private FavouriteSyncTask(Context context, CloudFavourites favourites) {
            this.context = context;
            this.favourites = favourites;
        }

        @Override
        protected void runTask() {
            for (CloudFavourites.CloudFavouriteItem item : favourites.favourites) {
                // Login is checked again before every item, so a logout during sync clears all
                // local favourites and returns without sending the broadcast.
                if (!Preferences.isLoggedIn(context)) {
                    // stop sync if it's already logged out
                    VideoDao.clearFavorites();
                    return;
                }
                if (item.deleted == 0) {
                    // add the record if it doesn't exist
                    if (!VideoDao.isFavorite(item.videoId)) {
                        VideoDao.addFavorite(VideoRepository.getVideoInfo(context, item.videoId));
                    }
                } else if (item.deleted == 1) {
                    // remove the favorite
                    VideoDao.removeFavorite(item.videoId);
                }
            }
            Intent intent = new Intent("com.sysato.tv.intent.action.update_favorite");
            context.sendBroadcast(intent);
        }
    }
}
