/*
 * Checks ChannelSubTypeView on a 1920x1080 screen: measuring it repeatedly must not add children
 * again, sub-types set on its bar become item views laid out edge to edge beside the one
 * indicator, and a single sub-type becomes the current item with the indicator aligned under it.
 * The measure helper lays a view out at an exact size from the origin so child bounds can be
 * compared.
 */
package com.sysato.tv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.sysato.service.types.AllType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1920dp-h1080dp-land-mdpi")
public class BaseItemViewTest {

    private static void measure(View v, int w, int h) {
        // EXACTLY specs force the given size, and layout() at 0,0 fixes the child positions
        // compared below.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    @Test
    public void itemViewIsBuiltOnceHoweverOftenMeasured() {
        ChannelSubTypeView view = new ChannelSubTypeView(RuntimeEnvironment.getApplication());
        int children = view.getChildCount();
        // Three passes: if views were built on each measure, the child count would grow.
        for (int i = 0; i < 3; i++) {
            measure(view, 1920, 100);
        }
        assertEquals(children, view.getChildCount());
        // The bar calls initialize() again itself; it still holds only its one indicator, so the
        // sub-types can be filled in.
        assertEquals(1, view.subTypeBar.getChildCount());

        AllType.Item[] items = new AllType.Item[3];
        for (int i = 0; i < 3; i++) {
            items[i] = new AllType.Item();
            items[i].id = i;
            items[i].name = "t" + i;
        }
        view.subTypeBar.setSubTypes(items);
        measure(view, 1920, 100);
        // One indicator plus three item views.
        assertEquals(4, view.subTypeBar.getChildCount());
        // The first item ends exactly where the second begins, so there is no gap or overlap
        // between them.
        assertEquals(view.subTypeBar.itemViews[0].getRight(), view.subTypeBar.itemViews[1].getLeft());
    }

    @Test
    public void aSingleSubTypeIsTheCurrentOneWithTheIndicatorUnderIt() {
        ChannelSubTypeView view = new ChannelSubTypeView(RuntimeEnvironment.getApplication());
        AllType.Item item = new AllType.Item();
        item.id = 1;
        item.name = "Only";
        view.setSubTypes(new AllType.Item[] { item });
        measure(view, 1920, 100);
        // With one item, it is the current view and the current sub-type without any key press.
        assertSame(view.subTypeBar.itemViews[0], view.getCurrentView());
        assertSame(item, view.subTypeBar.getCurSubType());
        assertEquals(view.subTypeBar.itemViews[0].getLeft(), view.subTypeBar.indicator.getLeft());
        // Selecting the bar animates the indicator and then colours the current item.
        view.setSelected(true);
        // Advancing the main looper one second lets the indicator animation and the colouring
        // after it run; the test only requires that they finish without an exception.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
