/*
 * Saves one Announcement through AnnouncementDao on a database reopened with AnnouncementDb.init
 * after its static helper is set to null. It checks exists before and after the save, and checks
 * that getAnnouncements returns the content and the image array in the same order.
 */
package com.sysato.db.announcement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sysato.tv.models.api.ApiPageAnnouncementResult.Announcement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnnouncementDaoTest {

    @Test
    public void aSavedAnnouncementIsKnownAndReadBackWithItsImages() throws Exception {
        Field helper = AnnouncementDb.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        AnnouncementDb.init(RuntimeEnvironment.getApplication());

        Announcement notice = new Announcement();
        notice.id = 42;
        notice.content = "Maintenance tonight";
        // With two images, the round trip shows that a field with several values keeps both values
        // in their order.
        notice.images = new String[] { "http://127.0.0.1/a.png", "http://127.0.0.1/b.png" };
        assertFalse(AnnouncementDao.exists(42));
        AnnouncementDao.save(notice);

        assertTrue(AnnouncementDao.exists(42));
        ArrayList<Announcement> stored = AnnouncementDao.getAnnouncements();
        assertEquals(1, stored.size());
        assertEquals("Maintenance tonight", stored.get(0).content);
        assertArrayEquals(notice.images, stored.get(0).images);
    }
}
