/*
 * Keeps one SQLite database, videos.db at schema version 3, with four tables for favourites, play
 * history, search history and downloads. Generic update, insert, query and delete calls pick a
 * table by its index in TABLE_NAMES. init must run before any of those calls, because they all go
 * through the shared static helper and would fail on a null one. The nested helper creates every
 * table on first open and, on upgrade, applies each step from the stored version up to 3.
 * getFavoriteSummary builds on query2 to flatten the favourites table into one string.
 */
package com.sysato.db.VideoDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sysato.tv.util.LogUtil;

public class VideoRecordDb {

    private static final String TAG = VideoRecordDb.class.getCanonicalName();

    /**
     * The index of each name is the tableType used by the static methods and the helper: 0
     * favourites, 1 play records, 2 search records, 3 downloads. Reordering the array would send
     * every call to a different table.
     */
    protected static final String[] TABLE_NAMES = { "favorite_video", "play_record", "search_record", "video_download" };

    /**
     * Created once by init and shared by every call; later init calls keep the first helper.
     */
    private static VideoRecordDb.VideoDbHelper dbHelper;

    public static void init(Context context) {
        if (dbHelper == null) {
            dbHelper = new VideoRecordDb.VideoDbHelper(context);
        }
    }

    /**
     * Returns the number of rows changed. where and whereArgs go straight to
     * SQLiteDatabase.update, so a null where updates every row of the chosen table.
     */
    public static int update2(int tableType, ContentValues values, String where, String[] whereArgs) {
        // Any index outside 0..3 is rejected before the database is opened; the other three
        // methods use the same check.
        if (tableType < 0 || tableType >= TABLE_NAMES.length) {
            throw new IllegalArgumentException("Unknown type:" + tableType);
        }
        return dbHelper.getWritableDatabase().update(TABLE_NAMES[tableType], values, where, whereArgs);
    }

    public static long insert2(int tableType, ContentValues values) {
        if (tableType < 0 || tableType >= TABLE_NAMES.length) {
            throw new IllegalArgumentException("Unknown type:" + tableType);
        }
        // _id is the null-column hack, so an empty ContentValues still inserts a row. insert
        // reports failure as -1 rather than throwing, and that is turned into an SQLException here
        // with the numeric table index in its message.
        long rowId = dbHelper.getWritableDatabase().insert(TABLE_NAMES[tableType], "_id", values);
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + tableType);
        }
        return rowId;
    }

    public static Cursor query2(int tableType, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        if (tableType < 0 || tableType >= TABLE_NAMES.length) {
            throw new IllegalArgumentException("Unknown type:" + tableType);
        }
        // No grouping or having is applied. The caller owns the returned Cursor and must close it.
        return dbHelper.getReadableDatabase().query(TABLE_NAMES[tableType], projection, selection, selectionArgs, null, null, orderBy);
    }

    public static int delete2(int tableType, String selection, String[] selectionArgs) {
        if (tableType < 0 || tableType >= TABLE_NAMES.length) {
            throw new IllegalArgumentException("Unknown type:" + tableType);
        }
        // Returns the number of deleted rows; a null selection removes all rows of the table.
        return dbHelper.getWritableDatabase().delete(TABLE_NAMES[tableType], selection, selectionArgs);
    }

    /**
     * Rows come newest first by time_stamp, each written as video_id,delete_mark,time_stamp and a
     * semicolon. Two favourites give e.g. "12,0,500;9,1,400;", and an empty table gives an empty
     * string.
     */
    public static String getFavoriteSummary() {
        Cursor cursor = query2(0, null, null, null, "time_stamp DESC");
        StringBuilder builder = new StringBuilder();
        int count = cursor.getCount();
        // On an empty cursor moveToFirst returns false, but the loop then runs zero times because
        // count is 0.
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            int vid = cursor.getInt(cursor.getColumnIndex("video_id"));
            int updateMark = cursor.getInt(cursor.getColumnIndex("delete_mark"));
            int timeStamp = cursor.getInt(cursor.getColumnIndex("time_stamp"));
            builder.append(vid);
            builder.append(',');
            builder.append(updateMark);
            builder.append(',');
            builder.append(timeStamp);
            builder.append(';');

            cursor.moveToNext();
        }
        cursor.close();
        return builder.toString();
    }

    private static class VideoDbHelper extends SQLiteOpenHelper {

        VideoDbHelper(Context context) {
            // Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases,
            // with their stored version as oldVersion.
            super(context, "videos.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // favorite_video
            String tableName = TABLE_NAMES[0];
            // A fresh database already has delete_mark here, so the version 2 upgrade step never
            // applies to it.
            String smt = "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY,video_id INTEGER,image_url TEXT,show_title TEXT,episode INTEGER,update_mark INTEGER,time_stamp INTEGER,delete_mark INTEGER);";
            db.execSQL(smt);
            // play record
            smt = "CREATE TABLE " + TABLE_NAMES[1] + " (_id INTEGER PRIMARY KEY," + "video_id INTEGER," + "episode_index INTEGER,"
                    + "source_type TEXT," + "image_url TEXT," + "show_title TEXT," + "last_position INTEGER," + "last_path_index INTEGER,"
                    + "last_path_position INTEGER," + "time_stamp INTEGER);";
            db.execSQL(smt);
            // search record
            smt = "CREATE TABLE " + TABLE_NAMES[2] + " (_id INTEGER PRIMARY KEY," + "key_word TEXT," + "time_stamp INTEGER);";
            db.execSQL(smt);
            // Shared with the version 1 upgrade, so both paths build the same download table.
            createDownloadTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.logMessage(TAG, "onUpgrade: Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            String smt = null;
            // Cases fall through in order. From version 1 the download table is created and then
            // delete_mark is added; from version 2 only delete_mark is added; any other old
            // version changes nothing.
            switch (oldVersion) {
                case 1: // upgrade to 2, then falls through to 3
				{
					createDownloadTable(db);
				}

                case 2: // upgrade to 3
				{
					smt = "ALTER TABLE " + TABLE_NAMES[0] + " add column delete_mark INTEGER DEFAULT 0;";
                    db.execSQL(smt);
					
					break;
				}
				default:
					break;
            }

        }
    }

    /**
     * timestamp is declared LONG, which SQLite accepts and gives numeric affinity.
     */
    private static void createDownloadTable(SQLiteDatabase db) {
        String smt;
        smt = "CREATE TABLE " + TABLE_NAMES[3] + " (" 
        + "_id INTEGER PRIMARY KEY," 
        + "video_type TEXT,"
        + "video_id INTEGER," 
        + "episode INTEGER," 
        + "image_url TEXT," 
        + "show_title TEXT," 
        + "source TEXT," 
        + "source_image TEXT," 
        + "definition INTEGER," 
        + "local_path TEXT," 
        + "status INTEGER," 
        + "block_num INTEGER," 
        + "finish_block INTEGER," 
        + "finish_size INTEGER," 
        + "current_size INTEGER," 
        + "current_block_size INTEGER," 
        + "checksum TEXT," 
        + "timestamp LONG" 
        + ");";
        db.execSQL(smt);
        
    }
}
