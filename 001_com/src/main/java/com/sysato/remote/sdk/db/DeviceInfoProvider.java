/*
 * Content provider for the single remotes_info table, with URI match code 0 indexing CONTENT_URIS
 * and TABLE_NAMES. Only insert notifies observers. The static insertByType and deleteByType
 * methods reach the same table by array index instead of URI. initDatabase lets them run before
 * the provider's onCreate has created the helper.
 */
package com.sysato.remote.sdk.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;

public class DeviceInfoProvider extends ContentProvider {

	// 到UriMatcher的路由信息
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("com.sysato.db.devices_info_db","remotes_info", 0);
	}

	public static final Uri[] CONTENT_URIS = new Uri[] { 
		Uri.parse("content://com.sysato.db.devices_info_db/remotes_info"),
	};

	static final String[] TABLE_NAMES = new String[] 
	{
		 "remotes_info",
	};

	/**
	 * Static helper, set unconditionally by onCreate or by initDatabase when it is still null;
	 * every data method dereferences it.
	 */
	private static DeviceDatabaseHelper dbHelper;

	/**
	 * 删除数据
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int index = uriMatcher.match(uri);
		if (index < 0 || index >= CONTENT_URIS.length)
			throw new IllegalArgumentException("Unknown URI:" + uri);
		// Unlike insert, neither delete nor update sends a change notification.
		return dbHelper.getWritableDatabase().delete(TABLE_NAMES[index], where,
				whereArgs);
	}


	@Override
	public String getType(Uri uri) {
		String name;
		switch (uriMatcher.match(uri)) {
		case 0:
			name = "vnd.android.cursor.dir/vnd.sysato.tvbox.remotes_info";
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
		// The _ID null-column hack allows an empty ContentValues, and a -1 result is rethrown as
		// an SQLException.
		long noteId = dbHelper.getWritableDatabase().insert(TABLE_NAMES[index],
				BaseColumns._ID, values);
		if (noteId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri newUri = ContentUris.withAppendedId(CONTENT_URIS[index], noteId);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;
	}


	@Override
	public boolean onCreate() {
		Context context = getContext();
		dbHelper = new DeviceDatabaseHelper(context);
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int index = uriMatcher.match(uri);
		if (index < 0 || index >= CONTENT_URIS.length)
			throw new IllegalArgumentException("Unknown URI:" + uri);
		return dbHelper.getReadableDatabase().query(TABLE_NAMES[index],
				projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int index = uriMatcher.match(uri);
		if (index < 0 || index >= CONTENT_URIS.length)
			throw new IllegalArgumentException("Unknown URI:" + uri);
		return dbHelper.getWritableDatabase().update(TABLE_NAMES[index], values,
				where, whereArgs);
	}

	/**
	 * Inserts by table index rather than URI, where 0 is the only valid type. It notifies no
	 * observers and returns the new row id, and it requires dbHelper to have been set by onCreate
	 * or initDatabase.
	 */
	public static long insertByType(int type, ContentValues values) {
		if (type < 0 || type >= CONTENT_URIS.length)
			throw new IllegalArgumentException("Unknown type:" + type);
		long noteId = dbHelper.getWritableDatabase().insert(TABLE_NAMES[type],
				BaseColumns._ID, values);
		if (noteId < 0) {
			throw new SQLException("Failed to insert row into " + type);
		}
		return noteId;
	}
	
	public static int deleteByType(int type, String where, String[] whereArgs) {
		if (type < 0 || type >= CONTENT_URIS.length)
			throw new IllegalArgumentException("Unknown type:" + type);
		return dbHelper.getWritableDatabase().delete(TABLE_NAMES[type], where,
				whereArgs);
	}

	/**
	 * Keeps an existing helper if one is already set, whereas onCreate always replaces it.
	 */
	public static void initDatabase(Context mContext){
		if (dbHelper == null) {
			dbHelper = new DeviceDatabaseHelper(mContext);
		}
	}
}
