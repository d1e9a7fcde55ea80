/*
 * Checks two things kept in preferences: the source order under source_priority, where promoting a
 * source moves it to the front and an unknown name is added in front, and the first-run step that
 * removes sysato_domain once only. It also checks that PrefsUtil's calls with a file name do not
 * touch the default file.
 */
package com.sysato.tv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.bravovio.util.PrefsUtil;
import com.sysato.tv.helper.FirstRunSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SourcePriorityStoreTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PrefsUtil.init(context);
    }

    @Test
    public void promotedSourceComesFirstAndUnknownOnesArePrepended() {
        // With nothing stored, the default order gives this as the first source.
        assertEquals("qiyi", SourcePriorityStore.getFirstSource(context));
        SourcePriorityStore.promoteSource(context, "qqlive");
        assertEquals("qqlive", SourcePriorityStore.getFirstSource(context));
        String order = PrefsUtil.getString("source_priority", "");
        // The promoted source moves to the front and the others keep their order, so the old first
        // is now second.
        assertTrue(order.startsWith("qqlive,qiyi,letv,") && order.endsWith(",bilibili"));
        // A name not in the list is prepended rather than dropped.
        SourcePriorityStore.promoteSource(context, "mine");
        // The overload taking a context reads the same stored order as the one without.
        assertTrue(PrefsUtil.getString(context, "source_priority", "").startsWith("mine,qqlive,qiyi,"));
    }

    @Test
    public void firstRunClearsTheDomainOnlyOnce() {
        PrefsUtil.putString("sysato_domain", "one.example");
        FirstRunSetup.initFirstRun();
        // The first run deletes the stored domain.
        assertNull(PrefsUtil.getString(context, "sysato_domain", null));
        PrefsUtil.putString(context, "sysato_domain", "two.example");
        // A second call keeps the newly stored value, so the clearing happens once only.
        FirstRunSetup.initFirstRun();
        assertEquals("two.example", PrefsUtil.getString("sysato_domain", null));
        // A named file is kept apart from the default one.
        PrefsUtil.putString("local_cache_preferences", "sysato_domain", "three.example");
        assertEquals("two.example", PrefsUtil.getString("sysato_domain", null));
        assertEquals("three.example", PrefsUtil.getString("local_cache_preferences", "sysato_domain", null));
    }
}
