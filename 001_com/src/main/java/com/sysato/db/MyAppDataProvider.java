/*
 * Exposes one SQLite table of package names through a content provider, and also lets code in the
 * same process query it directly through the static query. The helper is shared: onCreate or
 * initDbHelper creates it, and each URI call first maps the URI to a table index with tableOf.
 * Inserts, updates and deletes notify observers of the table URI; after an insert, the new row's
 * URI is notified instead.
 */
package com.sysato.db;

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

/**
 * Provider over my_app.db. Table 0, my_apps, lists the packages other apps put there; the
 * installed-app list hides them. The URI match code is the index into tableNames and contentUris.
 */
public class MyAppDataProvider extends ContentProvider {
	private static final String AUTHORITY = "com.sysato.db.my_app_data";
	private static UriMatcher uriMatcher;
	private static MyAppDbHelper dbHelper;
	private static final String[] tableNames = new String[] {
		"my_apps"
	};
	public static final Uri[] contentUris = new Uri[] {
		Uri.parse("content://" + AUTHORITY + "/my_apps")
	};
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, tableNames[0], 0);
	}
	private static class MyAppDbHelper extends SQLiteOpenHelper {
		MyAppDbHelper(Context context) {
			super(context, "my_app.db", null, 1);
		}
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + tableNames[0] + " (_id INTEGER PRIMARY KEY,"
			+ "package_name TEXT);");
		}
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	/**
	 * Creates the helper once and keeps the context it is given; later calls do nothing.
	 */
	public static void initDbHelper(Context context) {
		if (dbHelper == null) dbHelper = new MyAppDbHelper(context);
	}

	/**
	 * Queries a table by its index. Returns null before the provider has been created.
	 */
	public static Cursor query(int table, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Returns null for an index outside tableNames, for example 1 while only index 0 exists.
		if (dbHelper == null || table < 0 || table >= tableNames.length) return null;
		return dbHelper.getReadableDatabase().query(tableNames[table], projection, selection, selectionArgs, null, null, sortOrder);
	}
	private static int tableOf(Uri uri) {
		// NO_MATCH is -1, so an unmatched URI fails the first test and throws.
		int flag = uriMatcher.match(uri);
		if (flag < 0 || flag >= tableNames.length) throw new IllegalArgumentException("Unknown URI:" + uri);
		return flag;
	}
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int flag = tableOf(uri);
		int rows = dbHelper.getWritableDatabase().delete(tableNames[flag], selection, selectionArgs);
		getContext().getContentResolver().notifyChange(contentUris[flag], null);
		return rows;
	}
	public String getType(Uri uri) {
		// Called only to reject unknown URIs; every URI that matches gets the same dir type.
		tableOf(uri);
		return "vnd.android.cursor.dir/vnd.sysato.tvbox.my_apps";
	}
	public Uri insert(Uri uri, ContentValues values) {
		int flag = tableOf(uri);
		long rowId = dbHelper.getWritableDatabase().insert(tableNames[flag], "_id", values);
		// SQLiteDatabase.insert returns -1 on failure, which is turned into an SQLException here.
		if (rowId < 0) throw new SQLException("Failed to insert row into " + uri);
		Uri newUri = ContentUris.withAppendedId(contentUris[flag], rowId);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;
	}
	public boolean onCreate() {
		initDbHelper(getContext());
		return false;
	}
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return query(tableOf(uri), projection, selection, selectionArgs, sortOrder);
	}
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int flag = tableOf(uri);
		int rows = dbHelper.getWritableDatabase().update(tableNames[flag], values, selection, selectionArgs);
		// Observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(contentUris[flag], null);
		return rows;
	}
}
