/*
 * Builds CookCookActivity with the default Robolectric setup and checks that its content frame
 * holds exactly one child, the inflated layout.
 */
package com.sysato.tv;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cookcook screen shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class CookCookActivityTest {

    @Test
    public void itShowsItsLayout() {
        CookCookActivity activity = Robolectric.buildActivity(CookCookActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
    }
}
