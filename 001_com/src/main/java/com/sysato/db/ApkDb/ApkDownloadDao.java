/*
 * Stores APK download records in one SQLite table, keyed by the download id in apk_id, next to the
 * integer row id _id. Every method goes through the static helper, so init must have run first or
 * getDb throws a NullPointerException. init keeps only the application context. toValues and
 * fromCursor map the same eleven columns in each direction. save combines update and insert so
 * that there is at most one write path per apk_id.
 */
package com.sysato.db.ApkDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Static helpers over apk_download.db, one row per download id. init() must run first
 * (ApkDownloadManager.load does it at start).
 */
public class ApkDownloadDao {

    private static final String TABLE = "apk_download";

    private static ApkDbHelper dbHelper;

    /**
     * Only the first call creates the helper; later calls do nothing, even when given another
     * context.
     */
    public static void init(Context context) {
        if (dbHelper == null) {
            dbHelper = new ApkDbHelper(context.getApplicationContext());
        }
    }

    /**
     * Reads also use the writable database. SQLiteOpenHelper caches the open database, so repeated
     * calls reuse it.
     */
    private static SQLiteDatabase getDb() {
        return dbHelper.getWritableDatabase();
    }

    private static ContentValues toValues(ApkDownloadInfo info) {
        ContentValues values = new ContentValues();
        values.put("apk_id", info.id);
        values.put("name", info.name);
        values.put("url", info.url);
        values.put("path", info.path);
        values.put("extension", info.extension);
        values.put("icon_url", info.iconUrl);
        values.put("package_name", info.packageName);
        values.put("status", info.status);
        values.put("total_size", info.totalSize);
        values.put("downloaded_size", info.downloadedSize);
        values.put("create_time", info.createTime);
        return values;
    }

    public static long insert(ApkDownloadInfo info) {
        // Returns the new _id, or -1 when the insert fails.
        return getDb().insert(TABLE, "_id", toValues(info));
    }

    public static int update(ApkDownloadInfo info) {
        // Rewrites every row whose apk_id matches info.id and returns how many rows matched.
        return getDb().update(TABLE, toValues(info), "apk_id=?", new String[] { info.id });
    }

    /**
     * Updates the row of the id, or inserts one when there is none.
     */
    public static void save(ApkDownloadInfo info) {
        // Zero updated rows means there is no row for this id yet, so a new one is inserted.
        if (update(info) <= 0) {
            insert(info);
        }
    }

    public static int delete(ApkDownloadInfo info) {
        return getDb().delete(TABLE, "apk_id=?", new String[] { info.id });
    }

    /**
     * Oldest first. The caller closes the cursor.
     */
    public static Cursor queryAll() {
        return getDb().query(TABLE, null, null, null, null, null, "create_time");
    }

    /**
     * Reads the cursor's current row. The cursor must be positioned on a row and include all
     * eleven columns, as queryAll's null projection does.
     */
    public static ApkDownloadInfo fromCursor(Cursor c) {
        ApkDownloadInfo info = new ApkDownloadInfo();
        info.id = c.getString(c.getColumnIndex("apk_id"));
        info.name = c.getString(c.getColumnIndex("name"));
        info.url = c.getString(c.getColumnIndex("url"));
        info.path = c.getString(c.getColumnIndex("path"));
        info.extension = c.getString(c.getColumnIndex("extension"));
        info.iconUrl = c.getString(c.getColumnIndex("icon_url"));
        info.packageName = c.getString(c.getColumnIndex("package_name"));
        info.status = c.getInt(c.getColumnIndex("status"));
        info.totalSize = c.getLong(c.getColumnIndex("total_size"));
        info.downloadedSize = c.getLong(c.getColumnIndex("downloaded_size"));
        info.createTime = c.getLong(c.getColumnIndex("create_time"));
        return info;
    }

    /**
     * Creates the version 1 table on first open. onUpgrade is empty, so raising the version number
     * leaves the old schema as it is.
     */
    private static class ApkDbHelper extends SQLiteOpenHelper {

        ApkDbHelper(Context context) {
            super(context, "apk_download.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY," + "apk_id TEXT," + "name TEXT," + "url TEXT,"
                    + "path TEXT," + "extension TEXT," + "icon_url TEXT," + "package_name TEXT," + "status INTEGER,"
                    + "total_size INTEGER," + "downloaded_size INTEGER," + "create_time INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
