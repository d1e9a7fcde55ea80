/*
 * Keeps a SQLite list of launched apps, one row per package, and reads it back newest first.
 * insert updates the package's row and only inserts a new one when none matched, so repeated
 * launches refresh last_use_time instead of adding rows. Every method uses the static helper and
 * fails with a NullPointerException if init has not run.
 */
package com.sysato.db.RecentUseAppDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Static helpers over recent_app.db: one row per package, refreshed on every launch. init() must
 * run first.
 */
public class RecentAppDao {

    private static final String TABLE = "recent_use_app";

    private static RecentAppDbHelper dbHelper;

    /**
     * Keeps whatever context is passed in; only the first call creates the helper.
     */
    public static void init(Context context) {
        if (dbHelper == null) {
            dbHelper = new RecentAppDbHelper(context);
        }
    }

    public static void insert(RecentUseAppInfo info) {
        ContentValues values = new ContentValues();
        values.put("package_name", info.packageName);
        values.put("label", info.label);
        values.put("last_use_time", info.lastUseTime);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matches on package_name. Zero updated rows means the package has no row yet, so one is
        // inserted.
        if (db.update(TABLE, values, "package_name=?", new String[] { info.packageName }) <= 0) {
            db.insert(TABLE, "_id", values);
        }
    }

    /**
     * Newest first. The caller closes the cursor.
     */
    public static Cursor getRecentCursor() {
        return dbHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, "last_use_time DESC");
    }

    /**
     * Reads the cursor's current row, which must include these three columns, as getRecentCursor's
     * null projection does.
     */
    public static RecentUseAppInfo toInfo(Cursor c) {
        RecentUseAppInfo info = new RecentUseAppInfo();
        info.packageName = c.getString(c.getColumnIndex("package_name"));
        info.label = c.getString(c.getColumnIndex("label"));
        info.lastUseTime = c.getLong(c.getColumnIndex("last_use_time"));
        return info;
    }

    public static void delete(String packageName) {
        dbHelper.getWritableDatabase().delete(TABLE, "package_name=?", new String[] { packageName });
    }

    /**
     * Fetches only the package_name column of matching rows, and closes the cursor before
     * returning the result.
     */
    public static boolean contains(String packageName) {
        Cursor c = dbHelper.getReadableDatabase().query(TABLE, new String[] { "package_name" }, "package_name=?",
                new String[] { packageName }, null, null, null);
        boolean result = c.getCount() > 0;
        c.close();
        return result;
    }

    /**
     * Creates the version 1 table on first open. onUpgrade is empty, so raising the version number
     * leaves the table unchanged.
     */
    private static class RecentAppDbHelper extends SQLiteOpenHelper {

        RecentAppDbHelper(Context context) {
            super(context, "recent_app.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY," + "package_name TEXT," + "label TEXT,"
                    + "last_use_time INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
