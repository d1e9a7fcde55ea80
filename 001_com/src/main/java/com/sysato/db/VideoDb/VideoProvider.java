/*
 * Read-only content provider over the VideoRecordDb tables at indexes 0 and 1. onCreate
 * initialises VideoRecordDb with the provider's context. query maps each URI through uriMatcher to
 * a table index, optionally narrowing the selection to one _id. insert, update, delete and getType
 * all throw UnsupportedOperationException.
 */
package com.sysato.db.VideoDb;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class VideoProvider extends ContentProvider {
 
	private static final UriMatcher uriMatcher;
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.sysato.db.video_provider", VideoRecordDb.TABLE_NAMES[0], 0);
		// Codes 0 and 1 address table index 0, and codes 2 and 3 address table index 1; the odd
		// codes take a numeric row id as the last path segment.
		uriMatcher.addURI("com.sysato.db.video_provider", VideoRecordDb.TABLE_NAMES[0] + "/#", 1);
		uriMatcher.addURI("com.sysato.db.video_provider", VideoRecordDb.TABLE_NAMES[1], 2);
		uriMatcher.addURI("com.sysato.db.video_provider", VideoRecordDb.TABLE_NAMES[1] + "/#", 3);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("getType");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("insert");
	}

	@Override
	public boolean onCreate() {
		VideoRecordDb.init(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		int index = 0;
		int match = uriMatcher.match(uri);
		switch (match) {
		// Cases 2 and 3 set index 1 and fall through into cases 0 and 1, so each pair shares one
		// query call.
		case 2:
			index = 1;
		case 0:
			result = VideoRecordDb.query2(index, projection, selection, selectionArgs, sortOrder);
			break;
			
		// codes 1 and 3 carry a row id that is added to the selection
		case 3:
			index = 1;
		case 1:
			long id = ContentUris.parseId(uri);
			if (id >= 0) {
				// The row id is ANDed onto any caller selection: selection "episode=2" with id 7
				// becomes "episode=2 and _id = 7", and a null or empty selection becomes just "_id
				// = 7".
				if (selection == null) selection = "";
				StringBuffer buffer = new StringBuffer(selection);
				if (buffer.length() > 0) buffer.append(" and ");
				buffer.append("_id").append(" = ").append(id);
				selection = buffer.toString();
			}
			result = VideoRecordDb.query2(index, projection, selection, selectionArgs, sortOrder);
			break;
		}
		// A URI that matches no code skips every case and returns null.
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update");
	}
	
}
