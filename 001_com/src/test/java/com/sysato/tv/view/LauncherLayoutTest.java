/*
 * Checks LauncherLayout at 1920x1080: its top bar, title strip, pager and timer are placed on
 * screen with the top bar above the titles and the titles above the pager, and D-pad keys move the
 * current part between positions 1 (start), 0 (titles) and 2 (top bar) and within the titles and
 * the top bar. Title moves are reported to the listener set in setUp, which collects their indices
 * in clicked. The layout is measured again whenever titles or login state change widths.
 */
package com.sysato.tv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.view.View;

import com.sysato.tv.view.layout.LauncherLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The home screen body at 1920x1080: Up/Down between pager, titles and top bar; Left/Right in each. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherLayoutTest {
    /**
     * A context that is also the layout's listener; both login callbacks do nothing here.
     */
    private static class Host extends ContextWrapper implements LauncherLayout.ViewControlListener {
        Host() {
            super(RuntimeEnvironment.getApplication());
        }

        public void onNotLogined() {
        }

        public void onLogined() {
        }
    }

    private LauncherLayout layout;
    /**
     * Title positions in the order the listener received them.
     */
    private final List<Integer> clicked = new ArrayList<>();

    @Before
    public void setUp() {
        layout = new LauncherLayout(new Host());
        layout.titles.setPageTitles(new String[] {"Home", "Movies", "Kids"});
        layout.titles.setTitleClickListener(new LauncherTitlesView.TitleClickListener() {
            @Override
            public void onTitleClick(int titlePosition) {
                clicked.add(titlePosition);
            }
        });
        layout.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1920, 1080);
    }

    @Test
    public void partsAreLaidOutOnTheScreen() {
        // Each part has a size and lies within the 1920x1080 screen.
        View[] parts = {layout.topBar, layout.titles, layout.pager, layout.timer};
        for (View v : parts) {
            assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
            assertTrue(v.getLeft() >= 0 && v.getRight() <= 1920 && v.getTop() >= 0 && v.getBottom() <= 1080);
        }
        assertTrue(layout.titles.getTop() < layout.pager.getTop());
        assertTrue(layout.topBar.getTop() < layout.titles.getTop());
        // The top bar ends left of the raised title strip, logged out and in, with the catalogue's four tabs.
        assertTrue(layout.topBar.getRight() + " > " + layout.titles.getLeft(), layout.topBar.getRight() < layout.titles.getLeft());
        // Four titles and the logged-in bar change widths, so the layout is measured and laid out
        // again before the same check.
        layout.titles.setPageTitles(new String[] {"Recommend", "Movies", "Children", "Apps"});
        layout.topBar.setLoggedIn(true);
        layout.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1920, 1080);
        assertTrue(layout.topBar.getRight() + " > " + layout.titles.getLeft(), layout.topBar.getRight() < layout.titles.getLeft());
    }

    @Test
    public void dpadMovesBetweenAndWithinTheParts() {
        // The layout starts at position 1; Up moves to the titles at 0.
        assertEquals(1, layout.getCurPos());
        layout.KeyTop();
        assertEquals(0, layout.getCurPos());
        assertTrue(layout.titles.isSelected());

        // The titles go round: Left from the first lands on the last, and each move is reported.
        layout.KeyLeft();
        layout.KeyRight();
        layout.KeyRight();
        // Starting at 0 of three titles: Left wraps to 2, Right wraps to 0, Right gives 1.
        assertEquals(java.util.Arrays.asList(2, 0, 1), clicked);
        layout.titles.setTitlePosition(2);
        // Setting the position from code does not call the listener; the count stays 3.
        assertEquals(3, clicked.size());

        layout.KeyTop();
        // Up again moves from the titles (0) to the top bar (2), and the titles lose selection.
        assertEquals(2, layout.getCurPos());
        assertTrue(layout.topBar.isSelected());
        assertFalse(layout.titles.isSelected());
        View first = layout.getCurrentView();
        assertTrue(first.isSelected());
        // The first top-bar item has nothing to its left, so the bar returns false.
        assertFalse(layout.topBar.KeyLeft());
        layout.KeyRight();
        View second = layout.getCurrentView();
        assertNotSame(first, second);
        assertTrue(second.isSelected());
        assertFalse(first.isSelected());
        // Without a recommend picture the settings item is the last one.
        layout.KeyRight();
        layout.KeyRight();
        View last = layout.getCurrentView();
        // At the last item Right returns false and the current item stays.
        assertFalse(layout.topBar.KeyRight());
        assertSame(last, layout.getCurrentView());

        layout.KeyBottom();
        // Down from the top bar goes to the titles (0), down again back to position 1.
        assertEquals(0, layout.getCurPos());
        layout.KeyBottom();
        assertEquals(1, layout.getCurPos());
        assertFalse(layout.topBar.isSelected());
    }

    @Test
    public void titlesWithoutPagesAreLocked() {
        // After reset() the titles hold no pages and are locked.
        layout.titles.reset();
        assertTrue(layout.titles.locked);
        // Position 0 is still taken, but the locked titles are not selected and refuse Right.
        layout.setCurPos(0);
        assertEquals(0, layout.getCurPos());
        assertFalse(layout.titles.isSelected());
        assertFalse(layout.titles.KeyRight());
    }
}
