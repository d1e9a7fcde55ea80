package com.sysato.tv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.sysato.tv.models.api.SearchRecommendModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A row of poster items on a 1920x1080 launcher screen, and the D-pad moving along it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ItemRowTest {
    private RecommendListView row;

    private static List<SearchRecommendModel.SearchRecommendItem> items(int n) {
        List<SearchRecommendModel.SearchRecommendItem> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            SearchRecommendModel.SearchRecommendItem item = new SearchRecommendModel.SearchRecommendItem();
            item.id = i;
            item.title = "video " + i;
            list.add(item);
        }
        return list;
    }

    @Before
    public void setUp() {
        row = new RecommendListView(RuntimeEnvironment.getApplication());
    }

    @Test
    public void rowIsLaidOutSideBySideWithinTheScreen() {
        row.setData(items(6));
        row.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());

        assertTrue(row.getMeasuredWidth() <= 1920);
        assertTrue(row.getMeasuredHeight() > 0 && row.getMeasuredHeight() <= 1080);
        int lastRight = 0;
        for (int i = 0; i < 6; i++) {
            View v = row.itemViews[i];
            assertTrue(v.getWidth() > 0);
            assertTrue("item " + i + " overlaps the previous one", v.getLeft() >= lastRight);
            lastRight = v.getRight();
        }
        assertTrue(lastRight <= 1920);
    }

    @Test
    public void dpadMovesTheSelectionAcrossTheVisibleItems() {
        row.setData(items(4));
        row.setSelected(true);
        row.setIndex(0);
        assertTrue(row.getCurrentView().isSelected());

        assertFalse(row.KeyLeft());
        for (int i = 1; i < 4; i++) {
            assertTrue(row.KeyRight());
            assertSame(row.itemViews[i], row.getCurrentView());
            assertTrue(row.itemViews[i].isSelected());
            assertFalse(row.itemViews[i - 1].isSelected());
        }
        // The two hidden slots are never reached.
        assertFalse(row.KeyRight());
        assertSame(row.itemViews[3], row.getCurrentView());

        assertTrue(row.KeyLeft());
        assertSame(row.itemViews[2], row.getCurrentView());

        row.setSelected(false);
        assertFalse(row.getCurrentView().isSelected());
        assertEquals(View.GONE, row.itemViews[5].getVisibility());
    }
}
