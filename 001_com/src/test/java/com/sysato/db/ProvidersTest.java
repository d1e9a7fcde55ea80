/*
 * Reads and writes through the application's ContentResolver to check that the content providers
 * for several authorities answer both table URIs and single-row URIs. firstValue is the shared
 * reader: it asserts that the cursor has a first row, returns one column as a string and closes
 * the cursor in finally. The video test seeds rows through VideoRecordDb. The writable-provider
 * test inserts through the resolver and reads back through the same URI.
 */
package com.sysato.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sysato.db.VideoDb.VideoRecordDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvidersTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private String firstValue(Uri uri, String column) {
        Cursor c = resolver.query(uri, new String[] { column }, null, null, null);
        try {
            // The URI is the failure message, so an empty result says which provider returned no
            // rows.
            assertTrue(uri.toString(), c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void theVideoProviderAnswersTableAndRowQueries() throws Exception {
        // Setting the static dbHelper to null makes init open a helper for this test's application
        // and not reuse one left by an earlier test.
        Field helper = VideoRecordDb.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        VideoRecordDb.init(RuntimeEnvironment.getApplication());
        ContentValues history = new ContentValues();
        history.put("video_id", 7);
        // According to the URIs queried below, insert2 with 1 writes to play_record and with 0
        // writes to favorite_video.
        long historyRow = VideoRecordDb.insert2(1, history);
        ContentValues favorite = new ContentValues();
        favorite.put("video_id", 9);
        long favoriteRow = VideoRecordDb.insert2(0, favorite);

        // video_id was put as the integer 7 but is compared as the text "7", because firstValue
        // reads it with getString.
        assertEquals("7", firstValue(Uri.parse("content://com.sysato.db.video_provider/play_record"), "video_id"));
        assertEquals("9", firstValue(Uri.parse("content://com.sysato.db.video_provider/favorite_video"), "video_id"));
        // Appending the row id returned by insert2 to the table URI selects that single row.
        assertEquals("7", firstValue(Uri.parse("content://com.sysato.db.video_provider/play_record/" + historyRow), "video_id"));
        assertEquals("9", firstValue(Uri.parse("content://com.sysato.db.video_provider/favorite_video/" + favoriteRow), "video_id"));
    }

    @Test
    public void theWritableProvidersReturnWhatWasInserted() {
        // Each pair holds a table URI and a text column to write. The value written is "x" plus
        // the column name, for example xsong_title.
        String[][] tables = {
            { "content://com.sysato.tv.songdataprovider/song_download", "song_title" },
            { "content://com.sysato.tv.songdataprovider/local_musics", "music_name" },
            { "content://com.sysato.db.tvdb.tv_favourite_db/tv_favourite", "tv_name" },
            { "content://com.sysato.db.my_app_data/my_apps", "package_name" },
        };
        for (String[] table : tables) {
            ContentValues values = new ContentValues();
            values.put(table[1], "x" + table[1]);
            Uri row = resolver.insert(Uri.parse(table[0]), values);
            // A successful insert returns the table URI followed by a slash and a row part, so a
            // null or foreign URI fails here.
            assertTrue(row.toString(), row.toString().startsWith(table[0] + "/"));
            assertEquals("x" + table[1], firstValue(Uri.parse(table[0]), table[1]));
        }
        // One row matches because the loop inserted exactly one my_apps row with package_name
        // xpackage_name.
        Cursor c = MyAppDataProvider.query(0, null, "package_name=?", new String[] { "xpackage_name" }, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
