/*
 * A read-only content provider over the two tables of VideoDatabase, under the authority
 * "com.sysato.db.video_provider". Each table can be addressed as a whole or by a numeric row id.
 * query turns the URI into a table index and an optional id, adds the id to the selection, and
 * passes everything to VideoDatabase.query. delete, insert, update and getType all throw
 * UnsupportedOperationException. onCreate initializes VideoDatabase with the context before any
 * query runs.
 */
package com.sysato.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class VideoProvider extends ContentProvider
{
    /**
     * Codes 0 and 2 select a whole table, and codes 1 and 3 select one row of that table by id. A
     * URI that matches none of these returns -1 and falls to the default case of query.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(-1);

    static
    {
        uriMatcher.addURI("com.sysato.db.video_provider", VideoDatabase.tables[0], 0);
        uriMatcher.addURI("com.sysato.db.video_provider", (new StringBuilder()).append(VideoDatabase.tables[0]).append("/#").toString(), 1);
        uriMatcher.addURI("com.sysato.db.video_provider", VideoDatabase.tables[1], 2);
        uriMatcher.addURI("com.sysato.db.video_provider", (new StringBuilder()).append(VideoDatabase.tables[1]).append("/#").toString(), 3);
    }

    @Override
    public int delete(Uri uri, String s, String as[])
    {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public String getType(Uri uri)
    {
        throw new UnsupportedOperationException("getType");
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues)
    {
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public boolean onCreate()
    {
        VideoDatabase.initialize(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String as[], String s, String as1[], String s1)
    {
        int table;
        long l;
        switch (uriMatcher.match(uri))
        {
        case 0:
            table = 0;
            l = -1L;
            break;

        case 1:
            table = 0;
            l = ContentUris.parseId(uri);
            break;

        case 2:
            table = 1;
            l = -1L;
            break;

        case 3:
            table = 1;
            l = ContentUris.parseId(uri);
            break;

        default:
            // An unrecognized URI yields a null cursor instead of an exception.
            return null;
        }
        String s2 = s;
        // Only id URIs reach this branch. The id is joined to any caller selection with "and", so
        // selection "type = 1" on URI .../5 becomes "type = 1 and _id = 5". With no selection, the
        // result is just "_id = 5".
        if (l >= 0L)
        {
            if (s == null)
                s = "";
            StringBuffer stringbuffer = new StringBuffer(s);
            if (stringbuffer.length() > 0)
                stringbuffer.append(" and ");
            stringbuffer.append("_id").append(" = ").append(l);
            s2 = stringbuffer.toString();
        }
        return VideoDatabase.query(table, as, s2, as1, s1);
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String as[])
    {
        throw new UnsupportedOperationException("update");
    }

}
