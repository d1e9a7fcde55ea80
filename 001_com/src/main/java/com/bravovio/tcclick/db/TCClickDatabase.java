/*
 * Keeps tracker events and screen visits in one SQLite file until they are uploaded. A single
 * process-wide helper owns the file and gives out two DAOs. Each DAO reads its table in id order,
 * so a caller can pass the last id it handled to deleteUpTo and remove exactly those rows and any
 * older ones. Both tables are created by onCreate when the file is first made.
 */
package com.bravovio.tcclick.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravovio.tcclick.db.entity.ActivityRecord;
import com.bravovio.tcclick.db.entity.EventRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracker's store (tcclick.db): events and activities waiting for upload, ids ascending.
 */
public class TCClickDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "tcclick.db";
    private static final int DB_VERSION = 1;
    /**
     * Created lazily by getInstance and never replaced. It holds the application context when
     * there is one, so the static field does not keep an activity alive.
     */
    private static TCClickDatabase instance;

    /**
     * These are inner classes, so they call the helper's getWritableDatabase and
     * getReadableDatabase directly and share its open database.
     */
    private final EventDao eventDao = new EventDao();
    private final ActivityDao activityDao = new ActivityDao();

    private TCClickDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized TCClickDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TCClickDatabase(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses the id of a deleted row; the id-ordered
        // reads and deleteUpTo depend on this.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, param TEXT,"
                + " value TEXT, version TEXT, created_at INTEGER)");
        db.execSQL("CREATE TABLE activities (id INTEGER PRIMARY KEY AUTOINCREMENT, activity TEXT,"
                + " start_at INTEGER, end_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public EventDao eventDao() {
        return eventDao;
    }

    public ActivityDao activityDao() {
        return activityDao;
    }

    public class EventDao {

        public void insert(EventRecord record) {
            ContentValues values = new ContentValues();
            values.put("name", record.name);
            values.put("param", record.param);
            values.put("value", record.value);
            values.put("version", record.version);
            values.put("created_at", record.createdAt);
            // SQLiteDatabase.insert returns the new row id, or -1 on error, and the result is
            // narrowed to int here, so a failed insert leaves record.id at -1.
            record.id = (int) getWritableDatabase().insert("events", null, values);
        }

        public List<EventRecord> getAll() {
            List<EventRecord> list = new ArrayList<EventRecord>();
            // Sorted by id, so the list runs from the oldest insert to the newest.
            Cursor c = getReadableDatabase().query("events",
                    new String[] {"id", "name", "param", "value", "version", "created_at"},
                    null, null, null, null, "id");
            try {
                while (c.moveToNext()) {
                    EventRecord r = new EventRecord();
                    r.id = c.getInt(0);
                    r.name = c.getString(1);
                    r.param = c.getString(2);
                    r.value = c.getString(3);
                    r.version = c.getString(4);
                    r.createdAt = c.getInt(5);
                    list.add(r);
                }
            } finally {
                c.close();
            }
            return list;
        }

        /**
         * Removes every row whose id is not above the given one, while rows inserted after a
         * getAll have larger ids and are kept. For example, after reading ids 3 to 7,
         * deleteUpTo(7) clears those rows and leaves a newer row 8.
         */
        public void deleteUpTo(int id) {
            getWritableDatabase().delete("events", "id <= ?", new String[] {String.valueOf(id)});
        }
    }

    public class ActivityDao {

        public List<ActivityRecord> getAll() {
            List<ActivityRecord> list = new ArrayList<ActivityRecord>();
            Cursor c = getReadableDatabase().query("activities",
                    new String[] {"id", "activity", "start_at", "end_at"}, null, null, null, null, "id");
            try {
                while (c.moveToNext()) {
                    ActivityRecord r = new ActivityRecord();
                    r.id = c.getInt(0);
                    r.activity = c.getString(1);
                    r.startAt = c.getLong(2);
                    r.endAt = c.getLong(3);
                    list.add(r);
                }
            } finally {
                c.close();
            }
            return list;
        }

        public void deleteUpTo(int id) {
            getWritableDatabase().delete("activities", "id <= ?", new String[] {String.valueOf(id)});
        }
    }
}
