/*
 * Checks FiveItemHomePagerView and ScrollableItemRow at launcher size: the five tiles' content
 * boxes lie on screen without overlap, and the key methods move the current tile, returning false
 * where a move would leave the view. Tiles are reached only by key moves from the big tile, so the
 * layout test also depends on navigation working. A tile's content box is its bounds minus its
 * background's padding.
 */
package com.sysato.tv.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.view.View;

import com.sysato.tv.view.grid.FiveItemHomePagerView;
import com.sysato.tv.view.grid.ScrollableItemRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The five-tile home page and the recommend row on a 1920x1080 launcher, and the D-pad moving across their tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1920dp-h1080dp-land-mdpi")
public class HomePagerRowTest {
    /**
     * Rebuilt and laid out at 1920x960 before each test.
     */
    private FiveItemHomePagerView page;

    @Before
    public void setUp() {
        page = new FiveItemHomePagerView(RuntimeEnvironment.getApplication());
        // The launcher gives its pager the screen width and half of it in height.
        page.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1920, 960);
    }

    private static Rect content(View v) {
        Rect pad = new Rect();
        // The box leaves out the background's padding, so tiles may meet by their padding yet must
        // not overlap by content.
        v.getBackground().getPadding(pad);
        return new Rect(v.getLeft() + pad.left, v.getTop() + pad.top, v.getRight() - pad.right, v.getBottom() - pad.bottom);
    }

    @Test
    public void tilesAreLaidOutSideBySideOnTheScreen() {
        // Selecting the page makes the big tile current; the walk below visits the other four:
        // right twice along the top, down, then left.
        page.setSelected(true);
        View big = page.getCurrentView();
        assertTrue(page.KeyRight());
        View topMiddle = page.getCurrentView();
        assertTrue(page.KeyRight());
        View topRight = page.getCurrentView();
        assertTrue(page.KeyBottom());
        View bottomRight = page.getCurrentView();
        assertTrue(page.KeyLeft());
        View bottomMiddle = page.getCurrentView();

        View[] all = {big, topMiddle, topRight, bottomMiddle, bottomRight};
        // Each pair is compared once because j starts after i: five tiles give ten checks.
        for (int i = 0; i < all.length; i++) {
            Rect a = content(all[i]);
            assertTrue("tile " + i + " is empty", a.width() > 0 && a.height() > 0);
            assertTrue("tile " + i + " leaves the screen", a.left >= 0 && a.right <= 1920 && a.top >= 0 && a.bottom <= 960);
            for (int j = i + 1; j < all.length; j++) {
                assertFalse("tiles " + i + " and " + j + " overlap", Rect.intersects(a, content(all[j])));
            }
        }
        Rect b = content(big);
        // Both middle tiles start right of the big tile, and the lower one sits below the upper,
        // so the big tile spans both rows.
        assertTrue(content(topMiddle).left > b.right && content(bottomMiddle).left > b.right);
        assertTrue(content(bottomMiddle).top > content(topMiddle).bottom);
        // The big tile is taller than a single top tile.
        assertTrue(b.height() > content(topMiddle).height());
    }

    @Test
    public void dpadMovesAcrossTheTilesAndStopsAtTheEdges() {
        page.setSelected(true);
        View big = page.getCurrentView();
        assertTrue(big.isSelected());
        // From the big tile there is nothing to the left or above, so both keys return false.
        assertFalse(page.KeyLeft());
        assertFalse(page.KeyTop());

        assertTrue(page.KeyRight());
        View topMiddle = page.getCurrentView();
        assertTrue(topMiddle.isSelected());
        // Moving selects the new tile and unselects the old one.
        assertFalse(big.isSelected());
        assertTrue(page.KeyRight());
        View topRight = page.getCurrentView();
        assertTrue(topRight.isSelected());
        // Right at the edge is left to the pager (next page); the tile stays the current one.
        assertFalse(page.KeyRight());
        assertSame(topRight, page.getCurrentView());

        assertTrue(page.KeyBottom());
        // The lower row is the last, so Down there returns false.
        assertFalse(page.KeyBottom());
        assertTrue(page.KeyLeft());
        assertTrue(page.KeyTop());
        // Left then Up from the bottom-right tile reach the top-middle tile.
        assertSame(topMiddle, page.getCurrentView());
        assertTrue(page.KeyBottom());
        // Left from the bottom-middle tile has no lower tile to go to and lands on the big tile.
        assertTrue(page.KeyLeft());
        // Left from the lower row goes back to the big tile.
        assertSame(big, page.getCurrentView());
        assertTrue(big.isSelected());
    }

    @Test
    public void upFromTheRecommendRowsLowerTileGoesBackToTheTileAboveIt() {
        // The row is sized like the page; three Rights from its first tile reach the tile taken
        // here as top-right, then Down its lower neighbour.
        ScrollableItemRow row = new ScrollableItemRow(RuntimeEnvironment.getApplication());
        row.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 1920, 960);
        row.setSelected(true);
        for (int i = 0; i < 3; i++) {
            assertTrue(row.KeyRight());
        }
        View topRight = row.getCurrentView();
        assertTrue(row.KeyBottom());
        View bottomRight = row.getCurrentView();
        // Right at the end of the lower row is left to the pager; the tile stays selected.
        assertFalse(row.KeyRight());
        assertTrue(bottomRight.isSelected());
        // Up returns to the tile the row came down from.
        assertTrue(row.KeyTop());
        assertSame(topRight, row.getCurrentView());
        assertTrue(topRight.isSelected());
    }
}
