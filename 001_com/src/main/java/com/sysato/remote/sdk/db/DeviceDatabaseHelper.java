/*
 * Creates and versions the SQLite file that keeps one row per remote in the table remotes_info.
 */
package com.sysato.remote.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * devices_info.db: the remotes (phones) that have controlled this device.
 */
public class DeviceDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "devices_info.db";
	/**
	 * Raising this makes Android call onUpgrade on existing installs, which drops every stored
	 * remote.
	 */
	private static final int DB_VERSION = 1;

	public DeviceDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT means SQLite never reuses the _id of a deleted row.
		db.execSQL("CREATE TABLE remotes_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, udid TEXT, ip TEXT, port INTEGER, last_seen INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS remotes_info");
		onCreate(db);
	}
}
