/*
 * Owns notice.db, a version 1 SQLite database with a single announcement_notice table, behind a
 * static helper that init creates once. insert3 and query3 are thin wrappers that return -1 or
 * null instead of failing when init has not been called. AnnouncementDao turns their rows into
 * Announcement objects.
 */
package com.sysato.db.announcement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AnnouncementDb {
    private static AnnouncementDbHelper dbHelper;

    public static void init(Context context) {
        if (dbHelper == null) {
            dbHelper = new AnnouncementDbHelper(context);
        }
    }

    public static long insert3(ContentValues values) {
        if (dbHelper != null) {
            // Returns the new row id, or -1 from SQLiteDatabase.insert on failure, the same value
            // used when there is no helper.
            return dbHelper.getWritableDatabase().insert("announcement_notice", "_id", values);
        }
        return -1;
    }

    public static Cursor query3(String[] projection, String selection, String[] selectionArgs, String orderBy) {
        if (dbHelper != null) {
            // Opens the writable database even for reads; the caller must close the cursor.
            return dbHelper.getWritableDatabase().query("announcement_notice", projection, selection, selectionArgs, null, null, orderBy);
        }
        return null;
    }

    private static class AnnouncementDbHelper extends SQLiteOpenHelper {


        private AnnouncementDbHelper(final Context context) {
            super(context, "notice.db", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            final String smt = "CREATE TABLE announcement_notice (_id INTEGER PRIMARY KEY," +
                    "announcement_id INTEGER," +
                    "jump_countdown INTEGER," +
                    "jump_link TEXT," +
                    "announcement_content TEXT," +
                    "announcement_created TEXT," +
                    "announcement_image TEXT," +
                    "time_stamp INTEGER);";
            db.execSQL(smt);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

        }
    }
}
