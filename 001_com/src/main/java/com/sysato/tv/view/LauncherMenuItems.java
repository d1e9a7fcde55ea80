/*
 * A launcher menu that lays out home page items in a two-row grid, filled column by column, so
 * item i sits at column i/2 and row i%2. setLauncherItemData builds one LauncherMenuItem view per
 * entry. measureItems then sizes the grid from the first item, layoutItems computes each item's
 * rectangle, and onLayout applies those rectangles. The move methods change selectedIndex, select
 * the item at the new index and deselect the others. When the selection leaves a window of five
 * columns starting at firstVisibleColumn, a Scroller animates the menu sideways, and computeScroll
 * drives that animation.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.sysato.tv.models.api.LauncherHomePage$HomePageItem;
import com.sysato.tvbox.R;

public class LauncherMenuItems extends LauncherMenuBase
{

    /**
     * Chosen by index modulo 10, so item 10 reuses the first color. The two items of a column get
     * colors five entries apart, for example bg0 and bg5.
     */
    private static final int itemBackgroundColors[] = {
        R.color.launcher_menu_item_bg0, R.color.launcher_menu_item_bg5, R.color.launcher_menu_item_bg1, R.color.launcher_menu_item_bg6, R.color.launcher_menu_item_bg2,
        R.color.launcher_menu_item_bg7, R.color.launcher_menu_item_bg3, R.color.launcher_menu_item_bg8, R.color.launcher_menu_item_bg4, R.color.launcher_menu_item_bg9
    };
    private int itemCount;
    private int itemHeight;
    private Rect itemRects[];
    private int itemWidth;
    public LauncherMenuItem items[];
    public int itemStep;
    private int totalWidth;
    LauncherMenuListener listener;
    int selectedIndex = 0;
    private int firstVisibleColumn = 0;
    /**
     * Set when new data arrives. The next onLayout clears it and posts scrollRunnable once.
     */
    private boolean pendingFocus = false;
    private Runnable scrollRunnable = new ScrollToSelectedTask(this);
    private android.view.View.OnClickListener itemClickListener = new LauncherItemClickListener(this);
    private Scroller scroller;

    public LauncherMenuItems(Context context)
    {
        this(context, null);
    }

    public LauncherMenuItems(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        scroller = new Scroller(context);
    }

    /**
     * Returns -1 for an empty or unrecognized type, and bindData receives that -1.
     */
    private int getIconResource(String s)
    {
        int i = -1;
        if (!TextUtils.isEmpty(s))
        {
            if ("myqianxun".equals(s))
                i = R.drawable.launcher_icon_sysato;
            else if ("search".equals(s))
                i = R.drawable.launcher_icon_search;
            else if ("update".equals(s))
                i = R.drawable.launcher_icon_update;
            else if ("setting".equals(s))
                i = R.drawable.launcher_icon_line;
        }
        return i;
    }

    /**
     * Scrolls so that column i starts at the left edge, with a target x of i * itemStep. The
     * duration is 2 ms per pixel of travel: with itemStep 200 and scrollX 0, reaching column 2
     * moves 400 px over 800 ms. Any running animation is stopped first so that the new one starts
     * from the current scroll position.
     */
    private void scrollToColumn(int i)
    {
        firstVisibleColumn = i;
        if (!scroller.isFinished())
            scroller.abortAnimation();
        int j = getScrollX();
        int k = i * itemStep - j;
        scroller.startScroll(j, 0, k, 0, 2 * Math.abs(k));
        invalidate();
    }

    /**
     * Does nothing when items is null or i is not below itemCount.
     */
    private void setMenuItemSelect(int i)
    {
        if (items != null && i < itemCount)
        {
            for (int j = 0; j < itemCount; j++)
            {
                if (items[j].isSelected() && j != i)
                    items[j].setSelected(false);
            }
            items[i].setSelected(true);
        }
    }

    /**
     * Selects a given item view rather than an index, taking selectedIndex from the position
     * stored on the view. Nothing changes when the view has no position.
     */
    private void setMenuItemSelect(LauncherMenuItem launchermenuitem)
    {
        LauncherPosition launcherposition = launchermenuitem.getLaucherPos();
        if (launcherposition != null)
        {
            // items are laid out in two rows: index = column * 2 + row
            selectedIndex = launcherposition.column * 2 + launcherposition.row;
            int i = 0;
            do
            {
                if (i >= itemCount)
                    break;
                if (items[i].isSelected() && !launchermenuitem.equals(items[i]))
                    items[i].setSelected(false);
                i++;
            } while (true);
            launchermenuitem.setSelected(true);
        }
    }

    @Override
    public void attachContext(Context context)
    {
    }

    /**
     * Called while drawing. Each call moves to the Scroller's interpolated x and requests another
     * frame until the animation ends.
     */
    @Override
    public void computeScroll()
    {
        if (scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public void detachContext(Context context)
    {
    }

    /**
     * Expects items to exist and selectedIndex to be in range.
     */
    @Override
    public View getCurrentView()
    {
        return items[selectedIndex];
    }

    @Override
    public void layoutItems(boolean changed, int left, int top, int right, int bottom)
    {
        // totalWidth is itemWidth + 4 * itemStep, so this centers five columns and works out to
        // (itemWidth - itemStep) / 2. Each item is then centered in its cell: with itemWidth 180
        // and itemStep 200, the offset is -10 and column 0 gets left = -10 + 100 - 90 = 0. The two
        // rows are centered half a step above and half a step below the middle of menuHeight.
        int offsetX = (totalWidth - 5 * itemStep) / 2;
        int index = 0;
        do
        {
            if (index >= itemCount)
                break;
            int row = index % 2;
            int column = index / 2;
            itemRects[index].left = (itemStep / 2 + (column * itemStep + offsetX)) - itemWidth / 2;
            itemRects[index].right = itemRects[index].left + itemWidth;
            itemRects[index].top = menuHeight / 2 - itemStep / 2 + row * itemStep - itemHeight / 2;
            itemRects[index].bottom = itemRects[index].top + itemHeight;
            index++;
        } while (true);
    }

    @Override
    public boolean moveDown()
    {
        boolean flag;
        // Only an item in the top row (even index) with an item below it can move down. For
        // example, with 5 items index 4 stays put and false is returned for the caller to handle.
        if (selectedIndex % 2 < 1 && selectedIndex < -1 + itemCount)
        {
            selectedIndex = 1 + selectedIndex;
            setMenuItemSelect(selectedIndex);
            flag = true;
        } else
        {
            flag = false;
        }
        return flag;
    }

    @Override
    public boolean moveLeft()
    {
        // Keeps the row and moves one column left, scrolling back when that column is left of the
        // visible window. It returns true even at the edge, so the key is consumed.
        if (selectedIndex >= 2)
        {
            selectedIndex = selectedIndex - 2;
            int i = selectedIndex / 2;
            if (i < firstVisibleColumn)
                scrollToColumn(i);
            setMenuItemSelect(selectedIndex);
        }
        return true;
    }

    @Override
    public boolean moveRight()
    {
        // When the new column is at or past firstVisibleColumn + 5, it scrolls so that column
        // becomes the last visible one. With firstVisibleColumn 0, moving into column 5 scrolls to
        // column 1.
        if (2 + selectedIndex < itemCount)
        {
            selectedIndex = 2 + selectedIndex;
            int i = selectedIndex / 2;
            if (i >= 5 + firstVisibleColumn)
                scrollToColumn(1 + (i - 5));
            setMenuItemSelect(selectedIndex);
        }
        return true;
    }

    @Override
    public boolean moveUp()
    {
        boolean flag;
        // Only the bottom row (odd index) can move up.
        if (selectedIndex % 2 > 0)
        {
            selectedIndex = -1 + selectedIndex;
            setMenuItemSelect(selectedIndex);
            flag = true;
        } else
        {
            flag = false;
        }
        return flag;
    }

    @Override
    public void measureItems()
    {
        // Every item is assumed to be the size of the first one, and itemStep comes from its
        // cellSize. Nothing changes when there are no items.
        if (itemCount > 0)
        {
            items[0].measure(android.view.View.MeasureSpec.makeMeasureSpec(-1, android.view.View.MeasureSpec.UNSPECIFIED), android.view.View.MeasureSpec.makeMeasureSpec(menuHeight / 2, android.view.View.MeasureSpec.AT_MOST));
            itemWidth = items[0].getMeasuredWidth();
            itemHeight = items[0].getMeasuredHeight();
            itemStep = items[0].cellSize;
            totalWidth = itemWidth + 4 * itemStep;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        int index = 0;
        do
        {
            if (index >= itemCount)
                break;
            items[index].layout(itemRects[index].left, itemRects[index].top, itemRects[index].right, itemRects[index].bottom);
            index++;
        } while (true);
        // Posted so that the scroll runs after the current layout pass, and only once per data
        // set.
        if (pendingFocus)
        {
            pendingFocus = false;
            post(scrollRunnable);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int index = 0;
        do
        {
            if (index >= itemCount)
                break;
            // Each item gets at most half the menu height, which is one row. The menu's own width
            // is totalWidth whatever spec it is given.
            items[index].measure(android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED), android.view.View.MeasureSpec.makeMeasureSpec(menuHeight / 2, android.view.View.MeasureSpec.AT_MOST));
            index++;
        } while (true);
        setMeasuredDimension(totalWidth, menuHeight);
    }

    @Override
    public void release()
    {
    }

    @Override
    public void reset()
    {
    }

    /**
     * Null input leaves the current items in place. Any other input replaces all child views and
     * stores each item's column and row. It then re-measures and requests layout.
     */
    public void setLauncherItemData(LauncherHomePage$HomePageItem ahomepageitem[])
    {
        if (ahomepageitem == null)
            return;
        removeAllViews();
        itemCount = ahomepageitem.length;
        items = new LauncherMenuItem[itemCount];
        itemRects = new Rect[itemCount];
        for (int i = 0; i < itemCount; i++)
        {
            itemRects[i] = new Rect();
            items[i] = new LauncherMenuItem(viewContext);
            items[i].bindData(ahomepageitem[i], getIconResource(ahomepageitem[i].type), itemBackgroundColors[i % itemBackgroundColors.length]);
            items[i].setLaucherPos(new LauncherPosition(i / 2, i % 2));
            items[i].setOnClickListener(itemClickListener);
            addView(items[i]);
        }

        pendingFocus = true;
        measureItems();
        refreshLayout();
    }

    public void setListener(LauncherMenuListener laucherMenuListener)
    {
        listener = laucherMenuListener;
    }

    /**
     * true highlights item 0. false only resets selectedIndex to 0 and does not deselect the item
     * views.
     */
    @Override
    public void setSelected(boolean flag)
    {
        if (flag)
            setMenuItemSelect(0);
        else
            selectedIndex = 0;
    }

}
