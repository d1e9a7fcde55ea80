/*
 * Maps Announcement objects to and from rows of the announcement_notice table kept by
 * AnnouncementDb: it reads all stored notices, saves new ones and checks whether an id is already
 * stored. The image array is packed into one semicolon-terminated string on save and split back on
 * read. Each save stamps the row with the current time in seconds, which getAnnouncements uses to
 * return the newest first. Until AnnouncementDb.init has run, getAnnouncements gives null and
 * exists gives false.
 */
package com.sysato.db.announcement;

import android.content.ContentValues;
import android.database.Cursor;

import com.sysato.tv.models.api.ApiPageAnnouncementResult.Announcement;

import java.util.ArrayList;

public class AnnouncementDao {

    public static ArrayList<Announcement> getAnnouncements() {
        final Cursor cursor = AnnouncementDb.query3(null, null, null, "time_stamp DESC");
        if (cursor != null) {
            final int count = cursor.getCount();
            final ArrayList<Announcement> list = new ArrayList<Announcement>();
            cursor.moveToFirst();
            for (int i = 0; i < count; ++i) {
                final Announcement item = new Announcement();
                item.id = cursor.getInt(cursor.getColumnIndex("announcement_id"));
                item.jumpCountdown = cursor.getInt(cursor.getColumnIndex("jump_countdown"));
                item.jumpLink = cursor.getString(cursor.getColumnIndex("jump_link"));
                item.content = cursor.getString(cursor.getColumnIndex("announcement_content"));
                item.createdAt = cursor.getString(cursor.getColumnIndex("announcement_created"));
                item.images = splitStrings(cursor.getString(cursor.getColumnIndex("announcement_image")));
                // Adding at index i to a list that already holds i items is the same as appending,
                // so the list keeps the cursor's newest-first order.
                list.add(i, item);
                cursor.moveToNext();
            }
            cursor.close();
            return list;
        }
        return null;
    }

    public static void save(final Announcement item) {
        // A null item is ignored without any error.
        if (item == null) {
            return;
        }
        final ContentValues values = new ContentValues();
        values.put("announcement_id", item.id);
        values.put("jump_countdown", item.jumpCountdown);
        values.put("jump_link", item.jumpLink);
        values.put("announcement_content", item.content);
        values.put("announcement_created", item.createdAt);
        values.put("announcement_image", joinStrings(item.images));
        // Seconds since the epoch, the same unit the ordering in getAnnouncements relies on.
        values.put("time_stamp", System.currentTimeMillis() / 1000);
        // Every call inserts a new row; nothing here stops two rows with the same announcement_id.
        AnnouncementDb.insert3(values);
    }

    public static boolean exists(final int id) {
        boolean result = false;
        // The id is an int, so it is placed straight into the selection; only whether any row
        // matches is used.
        final Cursor cursor = AnnouncementDb.query3(new String[] { "announcement_id" }, "announcement_id=" + id, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            result = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Each element is followed by a semicolon, so {"a.png","b.png"} becomes "a.png;b.png;". A null
     * or empty array gives "".
     */
    private static String joinStrings(final String[] strings) {
        if (strings != null && strings.length > 0) {
            final StringBuffer sb = new StringBuffer();
            for (final String str : strings) {
                sb.append(str);
                sb.append(";");

            }
            return sb.toString();
        }
        return "";
    }

    /**
     * String.split drops trailing empty parts, so "a.png;b.png;" gives two elements back, while ""
     * gives one empty element.
     */
    private static String[] splitStrings(final String string) {
        return string.split(";");
    }
}
