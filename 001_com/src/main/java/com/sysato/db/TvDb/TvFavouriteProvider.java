/*
 * Exposes one SQLite table of TV favourites (program id, name, time stamp) through a content
 * provider. A single static FavouriteDbHelper is created by initDbHelper, which onCreate calls.
 * Each query, insert, update and delete maps the URI through uriMatcher to an index shared by
 * tableNames and contentUris. Unmatched URIs give -1 and are rejected with
 * IllegalArgumentException before the database is opened. Writes notify observers through the
 * content resolver so cursors on the table can refresh.
 */
package com.sysato.db.TvDb;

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

public class TvFavouriteProvider extends ContentProvider {
	private static UriMatcher uriMatcher;
	private static FavouriteDbHelper dbHelper;
	/**
	 * tableNames and contentUris are parallel arrays: a table's uriMatcher code is its index in
	 * both. A new table therefore needs an entry in each array plus an addURI call with that index
	 * as its code.
	 */
	private static final String[] tableNames = new String[] {
		"tv_favourite"
	};
	public static final Uri[] contentUris = new Uri[] {
		Uri.parse("content://com.sysato.db.tvdb.tv_favourite_db/tv_favourite")
	};	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Only the bare table path is registered, so URIs ending in a row id do not match and are
		// refused.
		uriMatcher.addURI("com.sysato.db.tvdb.tv_favourite_db", tableNames[0], 0);
	}
	private static class FavouriteDbHelper extends SQLiteOpenHelper {		
		FavouriteDbHelper(Context context) {			
			// Database file "tv_favourite.db" at schema version 1; onCreate below runs only when
			// that file has no table yet.
			super(context, "tv_favourite.db", null, 1);
		}
		public void onCreate(SQLiteDatabase db) {			
			db.execSQL("CREATE TABLE " + tableNames[0] + " (_id INTEGER PRIMARY KEY," 
			+ "program_id INTEGER,"
			+ "tv_name TEXT,"
			+ "time_stamp INTEGER);");        
		}
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	public static void initDbHelper(Context context) {		
		// Only the first call creates the helper, so the context of later calls is ignored and one
		// helper is shared by every use in the process.
		if (dbHelper == null) dbHelper = new FavouriteDbHelper(context);
	}
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db;
		int rows;
		int match = uriMatcher.match(uri);		
		// NO_MATCH is -1, so this range check rejects unknown URIs as well as any code with no
		// table at that index.
		if (match >= 0 && match < tableNames.length) {
			db = dbHelper.getWritableDatabase();
			rows = db.delete(tableNames[match], selection, selectionArgs);
			// Observers are notified on the table URI even when no row matched the selection.
			getContext().getContentResolver().notifyChange(contentUris[match], null);
		} else throw new IllegalArgumentException("Unknown URI:" + uri);
		return rows;
	}
	public String getType(Uri uri) {		
		String type = null;
		switch (uriMatcher.match(uri)) {
			case 0 :			
				type = "vnd.android.cursor.dir/vnd.sysato.tvbox.tv_favourite";		
				break;
			default:			
				throw new IllegalArgumentException("Unknown URI:" + uri);
		}
		return type;
	}	
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db;
		long rowId;
		Uri newUri = null;		
		int match = uriMatcher.match(uri);		
		if (match >= 0 && match < tableNames.length) {
			db = dbHelper.getWritableDatabase();		
			// Passing "_id" as the null-column hack lets an empty ContentValues still insert a
			// row; a -1 result means failure and becomes an SQLException.
			rowId = db.insert(tableNames[match], "_id", values);
			if (rowId < 0) throw new SQLException("Failed to insert row into " + uri);
			// A new row id of 12 gives the table URI with "/12" appended, and observers are
			// notified on that row URI.
			newUri = ContentUris.withAppendedId(contentUris[match], rowId);
			// Insert, delete and update all notify observers of the change.
			getContext().getContentResolver().notifyChange(newUri, null);
		} else throw new IllegalArgumentException("Unknown URI:" + uri);
		return newUri;
	}
	public boolean onCreate() {		
		initDbHelper(getContext());
		return false;
	}
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db;
		Cursor c;
		int match = uriMatcher.match(uri);		
		if (match >= 0 && match < tableNames.length) {
			db = dbHelper.getReadableDatabase();
			// No grouping or having clauses are applied; the cursor is returned open and the
			// caller must close it.
			c = db.query(tableNames[match], projection, selection, selectionArgs, null, null, sortOrder);			
		} else throw new IllegalArgumentException("Unknown URI:" + uri);
		return c;
	}
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db;
		int rows;
		int match = uriMatcher.match(uri);		
		if (match >= 0 && match < tableNames.length) {
			db = dbHelper.getWritableDatabase();
			rows = db.update(tableNames[match], values, selection, selectionArgs);			
			getContext().getContentResolver().notifyChange(contentUris[match], null);
		} else throw new IllegalArgumentException("Unknown URI:" + uri);
		return rows;		
	}	
}
