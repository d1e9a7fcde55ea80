/*
 * Inserts a remote row through the app's ContentResolver at the provider's remotes_info URI and
 * reads it back by name through DeviceInfoProvider.CONTENT_URIS[0], so the test holds only if both
 * URIs reach the same table. It then checks that a URI naming another table of the same authority
 * is refused.
 */
package com.sysato.remote.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoProviderTest {

    @Test
    public void remotesAreStoredForOtherAppsAndOtherTablesRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues remote = new ContentValues();
        remote.put("name", "phone");
        remote.put("udid", "phone-1");
        // The returned URI is the table URI with the new row id appended; in the fresh database of
        // each Robolectric test the first row gets id 1.
        Uri row = resolver.insert(Uri.parse("content://com.sysato.db.devices_info_db/remotes_info"), remote);
        assertEquals("content://com.sysato.db.devices_info_db/remotes_info/1", row.toString());

        // The selection argument "phone" fills the single placeholder, and only the udid column is
        // asked for, so column 0 of the first row is the stored udid.
        Cursor c = resolver.query(DeviceInfoProvider.CONTENT_URIS[0], new String[] { "udid" }, "name=?",
                new String[] { "phone" }, null);
        assertTrue(c.moveToFirst());
        assertEquals("phone-1", c.getString(0));
        c.close();

        // fail() is reached only if the query returns; it throws AssertionError, which this catch
        // does not take, so the test passes only when the query throws IllegalArgumentException.
        try {
            resolver.query(Uri.parse("content://com.sysato.db.devices_info_db/other"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
