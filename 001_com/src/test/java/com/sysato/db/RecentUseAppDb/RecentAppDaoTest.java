/*
 * Checks RecentAppDao on a newly initialised database. Inserting the same package twice keeps one
 * row with the later launch time, the recent cursor lists the latest launch first, and delete
 * removes only the named package.
 */
package com.sysato.db.RecentUseAppDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecentAppDaoTest {

    private static void launched(String packageName, long time) {
        RecentUseAppInfo info = new RecentUseAppInfo();
        info.packageName = packageName;
        info.label = packageName.toUpperCase();
        info.lastUseTime = time;
        RecentAppDao.insert(info);
    }

    @Test
    public void eachPackageHasOneRowAndTheLastLaunchedComesFirst() throws Exception {
        // Setting the static helper to null before init gives this test its own database and not
        // one reused from an earlier test.
        Field helper = RecentAppDao.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        RecentAppDao.init(RuntimeEnvironment.getApplication());

        // Trace: a.game at 100, b.player at 200, then a.game again at 300. The cursor therefore
        // holds 2 rows, and a.game with time 300 comes first.
        launched("a.game", 100);
        launched("b.player", 200);
        launched("a.game", 300);

        Cursor c = RecentAppDao.getRecentCursor();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        RecentUseAppInfo first = RecentAppDao.toInfo(c);
        c.close();
        assertEquals("a.game", first.packageName);
        assertEquals(300, first.lastUseTime);

        RecentAppDao.delete("a.game");
        assertFalse(RecentAppDao.contains("a.game"));
        assertTrue(RecentAppDao.contains("b.player"));
    }
}
