/*
 * Content provider over the SQLite database song.db, holding a download table and a local music
 * table. Each request URI is matched to a code, 0 or 1, and that code is used directly as an index
 * into CONTENT_URIS and TABLE_NAMES to pick the table. Insert, update and delete then notify
 * observers. The static helper is created in onCreate and every data method depends on it, so
 * onCreate must run before any of them.
 */
package com.sysato.db.MusicDb;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

public class MusicDataProvider extends ContentProvider {

    private final static String TAG = MusicDataProvider.class.getName();

    /**
     * Entry i here, TABLE_NAMES[i] and match code i registered below must name the same table,
     * because each method uses the match code as the index into both arrays.
     */
    public static final Uri[] CONTENT_URIS = new Uri[] {
            Uri.parse("content://com.sysato.tv.songdataprovider/song_download"),
            Uri.parse("content://com.sysato.tv.songdataprovider/local_musics")
    };

    private static final String[] TABLE_NAMES = new String[] {
            "song_download",
            "local_musics"
    };

    // 到UriMatcher的路由信息
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("com.sysato.tv.songdataprovider", "song_download", 0);
        uriMatcher.addURI("com.sysato.tv.songdataprovider", "local_musics", 1);
    }

    /**
     * Static, so it is shared by every instance and replaced each time onCreate runs.
     */
    private static DatabaseHelper dbHelper;

    /**
     * 删除数据
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int index = uriMatcher.match(uri);
        if (index < 0 || index >= CONTENT_URIS.length)
            throw new IllegalArgumentException("Unknown URI:" + uri);
        int count = dbHelper.getWritableDatabase().delete(TABLE_NAMES[index], where, whereArgs);
        // The table URI is notified even when count is zero.
        getContext().getContentResolver().notifyChange(CONTENT_URIS[index], null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String name;
        switch (uriMatcher.match(uri)) {
            case 0:
                name = "vnd.android.cursor.dir/vnd.sysato.android.song_download";
                break;
            case 1:
                name = "vnd.android.cursor.dir/vnd.sysato.android.local_song";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return name;
    }

    /**
     * 插入数据
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int index = uriMatcher.match(uri);
        if (index < 0 || index >= CONTENT_URIS.length)
            throw new IllegalArgumentException("Unknown URI:" + uri);
        // Passing _ID as the null-column hack lets an empty ContentValues still insert a row.
        // SQLiteDatabase.insert returns -1 on failure, which is rethrown as an SQLException.
        long noteId = dbHelper.getWritableDatabase().insert(TABLE_NAMES[index], BaseColumns._ID,
                values);
        if (noteId < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        Uri newUri = ContentUris.withAppendedId(CONTENT_URIS[index], noteId);
        // Insert, update and delete all notify observers of the change.
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new DatabaseHelper(context);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int index = uriMatcher.match(uri);
        if (index < 0 || index >= CONTENT_URIS.length)
            throw new IllegalArgumentException("Unknown URI:" + uri);
        // No notification URI is set on the returned cursor, so the notifyChange calls in the
        // write methods do not refresh it.
        return dbHelper.getReadableDatabase().query(TABLE_NAMES[index], projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int index = uriMatcher.match(uri);
        if (index < 0 || index >= CONTENT_URIS.length)
            throw new IllegalArgumentException("Unknown URI:" + uri);
        int count = dbHelper.getWritableDatabase().update(TABLE_NAMES[index], values, where, whereArgs);
        getContext().getContentResolver().notifyChange(CONTENT_URIS[index], null);
        return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context ctx) {
            // Version 1 of song.db. Raising this number makes SQLiteOpenHelper call onUpgrade the
            // next time the database is opened.
            super(ctx, "song.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables use IF NOT EXISTS, so onUpgrade can call this method again without
            // failing on tables that already exist.
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAMES[0]).
                    append(" (")
                    .append("_id INTEGER PRIMARY KEY,")
                    .append("song_id TEXT,") // 歌曲ID
                    .append("song_title TEXT,") // 歌曲标题
                    .append("bitrate INTEGER,") // 歌曲码率
                    .append("local_path TEXT,") // 本地路径
                    .append("suffix TEXT,") // 后缀
                    .append("status INTEGER,") // 最后的状态
                    .append("finish_size LONG,")
                    .append("current_size LONG,")
                    .append("timestamp LONG")
                    .append(");");
            db.execSQL(sql.toString());


            StringBuilder sql1 = new StringBuilder();
            sql1.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAMES[1]).append(" (")
                    .append("_id INTEGER PRIMARY KEY,")
                    .append("song_id TEXT,")
                    .append("music_name TEXT,")
                    .append("music_name_letter TEXT,")
                    .append("bitrate INTEGER,")
                    .append("path TEXT,")
                    .append("artist_id TEXT,")
                    .append("artist_name TEXT,")
                    .append("artist_name_letter TEXT,")
                    .append("album_id TEXT,")
                    .append("album_name_letter TEXT,")
                    .append("album_name TEXT")
                    .append(");");
            db.execSQL(sql1.toString());

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only old version 1 gets an explicit setVersion; other versions fall through. In both
            // cases onCreate then adds only missing tables and leaves the columns of existing
            // tables unchanged.
            switch (oldVersion) {
                case 1:
                    db.setVersion(newVersion);
                    break;
                default:
                    break;
            }
            onCreate(db);
        }
    }

}
