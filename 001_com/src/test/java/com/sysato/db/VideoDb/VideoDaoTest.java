/*
 * Exercises VideoDao's watch history and favourites. Before each test, VideoRecordDb's static
 * helper is set to null and init is called again, so each test starts with a database opened for
 * its own application.
 */
package com.sysato.db.VideoDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoDaoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void openFreshDatabase() throws Exception {
        Field helper = VideoRecordDb.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        VideoRecordDb.init(app);
    }

    @Test
    public void historyKeepsOneEntryPerVideoAndEpisode() {
        // Two saves for video 1, episode 0 become one entry with the later position, 150. Video 2
        // is saved under episode 3.
        VideoDao.saveWatchHistory(1, 0, "site", "img1", "One", 100, 0, 0);
        VideoDao.saveWatchHistory(1, 0, "site", "img1", "One", 150, 0, 0);
        VideoDao.saveWatchHistory(2, 3, "site", "img2", "Two", 200, 0, 0);

        assertEquals(1, VideoDao.getHistoryList(1).size());
        assertEquals(150, VideoDao.getWatchHistory(1, 0).lastPosition);
        // Asking for episode -1 still finds video 2, which was saved as episode 3. Likewise,
        // getRecentHistory(-1) returns both videos.
        assertEquals("Two", VideoDao.getWatchHistory(2, -1).showTitle);
        assertEquals(2, VideoDao.getRecentHistory(-1).size());

        // deleteHistory takes a video id. After it runs, only video 2 is left in the recent list.
        VideoDao.deleteHistory(1);
        ArrayList<WatchHistory> left = VideoDao.getRecentHistory(-1);
        assertEquals(1, left.size());
        assertEquals(2, left.get(0).videoId);
    }

    @Test
    public void savingOneEpisodeLeavesTheOtherEpisodesProgressAlone() {
        VideoDao.saveWatchHistory(1, 0, "site", "img1", "One", 100, 0, 0);
        VideoDao.saveWatchHistory(1, 1, "site", "img1", "One", 200, 0, 0);
        VideoDao.saveWatchHistory(1, 0, "site", "img1", "One", 150, 0, 0);

        // Saving episode 0 again updates only its own row: episode 0 moves to 150 while episode 1
        // keeps 200.
        assertEquals(150, VideoDao.getWatchHistory(1, 0).lastPosition);
        assertEquals(200, VideoDao.getWatchHistory(1, 1).lastPosition);
    }

    @Test
    public void favouritesPutUpdatedVideosFirstAndDeleteSoftly() {
        VideoDao.saveFavorite(5, "img5", "Five", 10, false);
        VideoDao.saveFavorite(6, "img6", "Six", 12, true);

        // Video 6, saved with the flag true, comes first and video 5, saved with false, comes
        // second.
        ArrayList<FavoriteVideo> favorites = VideoDao.getFavoriteVideos(-1);
        assertEquals(2, favorites.size());
        assertEquals(6, favorites.get(0).videoId);
        assertEquals("Five", favorites.get(1).title);

        // deleteFavorite is a soft delete: isFavorite becomes false while hasFavoriteRecord stays
        // true, and the list drops to 1. restoreFavorite undoes it, and only removeFavorite erases
        // the record.
        VideoDao.deleteFavorite(app, 5);
        assertFalse(VideoDao.isFavorite(5));
        assertTrue(VideoDao.hasFavoriteRecord(5));
        assertEquals(1, VideoDao.getFavoriteVideos(-1).size());

        VideoDao.restoreFavorite(app, 5);
        assertTrue(VideoDao.isFavorite(5));
        VideoDao.removeFavorite(5);
        assertFalse(VideoDao.hasFavoriteRecord(5));
    }
}
