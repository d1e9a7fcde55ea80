/*
 * Shows a horizontally centered, vertically scrolling list of fixed-height rows from an
 * OptionAdapter, building only rows near the visible window and handing rows from outside it back
 * to the adapter for reuse. A measure pass derives the row size from a sample row 0. The adapter's
 * observer either rebuilds every row (onChanged) or only refreshes the focus and highlight flags
 * of built rows (onInvalidated). D-pad up and down move the selection, wrap at both ends,
 * auto-repeat while held and scroll the selected row into view; a touch picks the row under the
 * finger. The adapter's selectedIndex and highlightIndex and the sizes held here are shared by all
 * the nested classes.
 */
package com.sysato.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ScrollView;

import com.sysato.tvbox.R;

/**
 * 垂直滚动的选项列表控件
 */
public class OptionListView extends ViewGroup {
    private ScrollView scrollView;
    private OptionContainer container;
    private OptionAdapter adapter;
    private OptionListener listener;

    /**
     * Row size from the sample row measured in onMeasure; both stay 0 until an adapter is set and
     * a measure pass runs.
     */
    private int itemWidth, itemHeight; // Item尺寸
    /**
     * Last measured size of this view; onMeasure compares against these to decide whether to
     * derive the row size again.
     */
    private int viewWidth, viewHeight; // 控件尺寸

    //按键事件相关
    private int lastKeyCode;
    /**
     * Repeat task for a held up key: first posted 500 ms after the press, then it reposts itself
     * every 20 ms, moving one row each time until onKeyUp or a press of the other direction
     * removes it.
     */
    private Runnable scrollUpTask = new Runnable() {
        public void run() {
            moveUp(1);
            /* 定时滚动 */
            postDelayed(this, 20);
        }
    };
    /**
     * Same as scrollUpTask but moving down.
     */
    private Runnable scrollDownTask = new Runnable() {
        public void run() {
            moveDown(1);
            /* 定时滚动 */
            postDelayed(this, 20);
        }
    };

    /**
     * 隐藏滚动条，滚动时填充可见项
     */
    private class OptionScrollView extends ScrollView {
        public OptionScrollView(Context context) {
            super(context);
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);

        }

        /**
         * Any scroll, whether by keys, touch or code, adds the rows that overlap the new window.
         * The first row is the one holding the top edge and the end is rounded up so a partly
         * visible bottom row is included: itemHeight 60, viewHeight 200 and t 90 add rows 1 to 4
         * (end 5).
         */
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            int first = t / itemHeight;
            int cnt = adapter.getCount();
            int last = Math.min((t + viewHeight + itemHeight - 1) / itemHeight, cnt);
            container.addItemsInRange(first, last);
        }
    }

    /**
     * 单项容器控件
     */
    private class OptionContainer extends ViewGroup {
        /**
         * Row views indexed by adapter position; only slots in [firstIndex, lastIndex) can hold
         * views, and slots inside that range can still be null when rows were added in separate
         * jumps.
         */
        private OptionItemView[] items;
        private OptionAdapter adapter;
        /**
         * Half-open range of tracked positions; both are -1 when the adapter is empty or absent.
         */
        private int firstIndex = -1;
        private int lastIndex = -1;

        public OptionContainer(Context context) {
            super(context);
        }

        /**
         * Takes one built row out of the tracked range to be passed as convertView for a row of
         * [first, last]. If the range's head already lies inside the new range, the tail row is
         * taken when the tail lies outside it, else nothing is taken; otherwise the head row is
         * taken. The slot is cleared and the range shrinks by one, so the result is null when that
         * slot was empty. Example: tracked [0,5), new [10,15): items[0] is returned and firstIndex
         * becomes 1.
         */
        private OptionItemView obtainReusableItem(int first, int last) {
            if (firstIndex < 0 || lastIndex < 0 || firstIndex >= lastIndex) {
                return null;
            }
            if (firstIndex >= first  && firstIndex <= last) {
                if (lastIndex > last || lastIndex < first) {
                    OptionItemView item = items[lastIndex - 1];
                    items[lastIndex - 1] = null;
                    lastIndex -= 1;
                    return item;
                }
                return null;
            }
            OptionItemView item = items[firstIndex];
            items[firstIndex] = null;
            firstIndex += 1;
            return item;
        }

        /**
         * Runs on onChanged: drops every row view and sizes the array to the new count. With rows,
         * the range restarts empty at 0 and populateVisibleItems fills the window around the
         * selection; with none, the scroll returns to the top.
         */
        public void resetItems() {
            removeAllViews();
            int count = adapter == null ? 0 : adapter.getCount();
            items = new OptionItemView[count];
            if (count > 0) {
                firstIndex = lastIndex = 0;
                populateVisibleItems();
            } else {
                firstIndex = lastIndex = -1;
                if (Build.VERSION.SDK_INT >= 14) {
                    scrollView.setScrollY(0);
                } else {
                    scrollView.scrollTo(0, 0);
                }
            }
        }

        /**
         * Builds each missing row in [first, last), capped at the array length, letting the
         * adapter refill a reused view when one can be taken. Only a view other than the reused
         * one is added as a child. The tracked range then widens to cover [first, last) but never
         * shrinks here, so a jump from [0,5) to [10,15) leaves slots 5 to 9 null inside [5,15).
         */
        public void addItemsInRange(int first, int last) {
            int limit = items.length, i;
            for (i = first; i < last && i < limit; i++) {
                if (items[i] != null) continue;
                OptionItemView olditem = obtainReusableItem(first, last);
                OptionItemView newitem = adapter.createView(i, olditem, this);
                if (newitem != olditem) addView(newitem);
                items[i] = newitem;
            }
            if (firstIndex < 0 || first < firstIndex) {
                firstIndex = first;
            }
            if (lastIndex < 0 || last > lastIndex) {
                lastIndex = last;
            }
        }

        /**
         * Notifies onItemSelected only for a call with selected true whose index is the adapter's
         * current selectedIndex and lies in the tracked range, so a call with selected false never
         * reaches the listener.
         */
        public void dispatchItemSelected(int index, boolean selected) {
            if (index < firstIndex || index >= lastIndex) {
                return;
            }
            if (listener != null && index == adapter.selectedIndex && selected) {
                listener.onItemSelected(OptionListView.this, adapter.selectedIndex);
            }
        }

        /**
         * Replaces the adapter and empties rows and views; the range starts empty at
         * highlightIndex and no rows are built until a later populate or scroll.
         */
        public void setAdapter(OptionAdapter adapter) {
            removeAllViews();
            this.adapter = adapter;
            int count = adapter == null ? 0 : adapter.getCount();
            items = new OptionItemView[count];
            if (count > 0) {
                firstIndex = adapter.highlightIndex;
                lastIndex = adapter.highlightIndex;
            } else {
                firstIndex = lastIndex = -1;
            }
        }

        /**
         * Runs on onInvalidated: a row shows focus only while the list is focused and the row is
         * selectedIndex, and shows the highlight only while selectable and the row is
         * highlightIndex; null slots are skipped.
         */
        public void updateItemStates() {
            boolean focused = adapter.focused;
            int selected = adapter.selectedIndex;
            boolean selectable = adapter.selectable;
            int highlight = adapter.highlightIndex;
            for (int i = firstIndex; i < lastIndex; i++) {
                if (items[i] == null) continue;
                items[i].setItemFocus(focused && i == selected);
                items[i].setItemSelect(selectable && i == highlight);
            }
        }

        /**
         * Places each row at its position times itemHeight, so row 7 with itemHeight 60 sits at
         * 420 to 480 even when rows 0 to 6 were never built.
         */
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int top = firstIndex * itemHeight;
            for (int i = firstIndex; i < lastIndex; i++) {
                if (items[i] != null) {
                    items[i].layout(0, top, itemWidth, top + itemHeight);
                }
                top += itemHeight;
            }
        }

        /**
         * Reports the full list height, itemHeight times count, so the scroll view can scroll over
         * every row while only the tracked ones exist; built rows get the container's own specs.
         */
        protected void onMeasure(int width, int height) {
            int count = adapter == null ? 0 : adapter.getCount();
            for (int i = firstIndex; i < lastIndex; i++) {
                if (items[i] != null) {
                    items[i].measure(width, height);
                }
            }
            setMeasuredDimension(itemWidth, itemHeight * count);
        }
    }

    /**
     * 适配器接口
     */
    public static abstract class OptionAdapter extends BaseAdapter {
        protected int mode = 0;
        protected boolean focused = false;
        /**
         * Row that receives focus and moves with keys and touch; the list reads and writes this
         * field directly.
         */
        protected int selectedIndex = 0;
        protected boolean selectable = true;
        /**
         * Row passed to setItemSelect while selectable is true.
         */
        protected int highlightIndex = 0;

        /**
         * Uses notifyDataSetChanged, so the list rebuilds every row; the other setters use
         * notifyDataSetInvalidated, which only refreshes row states.
         */
        public void setMode(int mode) {
            this.mode = mode;
            notifyDataSetChanged();
        }

        public void setFocused(boolean focus) {
            if (this.focused != focus) {
                this.focused = focus;
                notifyDataSetInvalidated();
            }
        }

        /**
         * Clamps to [0, count-1] and notifies only on change. With count 0 the result is -1,
         * because index 0 is not below count and becomes count - 1.
         */
        public void setSelectedIndex(int index) {
            if (index < 0) {
                index = 0;
            }
            int count = getCount();
            if (index >= count) {
                index = count - 1;
            }
            if (selectedIndex != index) {
                selectedIndex = index;
                notifyDataSetInvalidated();
            }
        }

        public void setSelectable(boolean selectable) {
            if (this.selectable != selectable) {
                this.selectable = selectable;
                notifyDataSetInvalidated();
            }
        }

        /**
         * Unlike setSelectedIndex, the upper clamp applies only when the adapter has rows, so on
         * an empty adapter a negative index becomes 0 and larger ones are kept.
         */
        public void setHighlightIndex(int index) {
            if (index < 0) {
                index = 0;
            }
            int count = getCount();
            if (count > 0 && index >= count) {
                index = count - 1;
            }
            if (highlightIndex != index) {
                highlightIndex = index;
                notifyDataSetInvalidated();
            }
        }

        /**
         * May return convertView, which can be null, refilled for pos; returning that same view
         * keeps it from being added again. Also called with a null parent for the sample row that
         * sets the row size.
         */
        public abstract OptionItemView createView(int pos, View convertView, ViewGroup parent);

        /**
         * Routes BaseAdapter's getView through createView so both paths build rows the same way.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            return createView(pos, convertView, parent);
        }
    }

    /**
     * 选项点击监听器
     */
    public static interface OptionListener {
        public void onItemClick(OptionListView view, int pos);
        public void onItemSelected(OptionListView view, int pos);
    }

    /**
     * 单项基类
     */
    static abstract class OptionItemView extends ViewGroup {
        /**
         * Child with id item_focus from the inflated layout; its selected state marks the focused
         * row.
         */
        private View focusView;
        private int borderWidth;

        /**
         * The layout is inflated straight into this view and must contain a view with id
         * item_focus.
         */
        public OptionItemView(Context context, int layoutID) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(layoutID, this);
            focusView = findViewById(R.id.item_focus);
            // 6 dp in pixels, used as the top and bottom inset of the focus view.
            borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            focusView.layout(0, borderWidth, width, height - borderWidth);
        }

        /**
         * Takes the spec size whatever its mode, so the AT_MOST sample measure in
         * OptionListView.onMeasure yields the full available size unless a subclass overrides
         * this.
         */
        protected void onMeasure(int width, int height) {
            setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height));
        }

        public void setItemFocus(boolean focus) {
            focusView.setSelected(focus);
        }

        /**
         * Does nothing here; subclasses can override it to show the highlight.
         */
        public void setItemSelect(boolean selected) {

        }
    }

    /**
     * onChanged rebuilds rows and relayouts; onInvalidated only refreshes the flags of built rows.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            container.resetItems();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            container.updateItemStates();
        }
    };

    private GestureDetector gestureDetector;

    /**
     * 构造函数
     */
    public OptionListView(Context context) {
        super(context);
        // View tree: this view holds the scroll view, which holds the container of rows.
        scrollView = new OptionScrollView(context);
        addView(scrollView);

        container = new OptionContainer(context);
        scrollView.addView(container);

        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touch Y is in container coordinates, which span the whole list, so y 130 with
                // itemHeight 60 gives row 2. The field is written directly, so no onInvalidated
                // runs and row states are not refreshed here.
                int lastSelect = adapter.selectedIndex;
                adapter.selectedIndex = (int) e.getY() / itemHeight;
                container.dispatchItemSelected(lastSelect, false);
                container.dispatchItemSelected(adapter.selectedIndex, true);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onItemClick(OptionListView.this, adapter.selectedIndex);
                }
                return true;
            }
        };

        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
        // Every container touch goes to the gesture detector and is reported as consumed.
        container.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * 刷新选项
     */
    private void scrollToSelection() {
        // Returns early until an adapter is set and a measure pass has given sizes.
        if (adapter == null || viewHeight <= 0 || itemHeight <= 0) {
            return;
        }

        // Puts the selected row at the top, limited to the last scroll position that still fills
        // the view. Example: itemHeight 60, viewHeight 200, count 10, selected 9: offset 540 is
        // clamped to 400, first rounds up to 7, last is 9 plus one, so rows 7 to 9 are built and
        // the view scrolls to 400.
        int offset = adapter.selectedIndex * itemHeight;
        int count = adapter.getCount();
        int maxScrollTop = count * itemHeight - viewHeight;
        if (maxScrollTop < 0) {
            maxScrollTop = 0;
        }
        if (offset > maxScrollTop) {
            offset = maxScrollTop;
        }

        int first = (offset + itemHeight - 1) / itemHeight;
        int last = Math.min((offset + viewHeight) / itemHeight, count - 1);
        // After the increment last is at most count.
        last++;
        container.addItemsInRange(first, last);
        if (Build.VERSION.SDK_INT >= 14) {
            scrollView.setScrollY(offset);
        } else {
            scrollView.scrollTo(0, offset);
        }
    }

    // 显示当前可视区域内的元素
    private void populateVisibleItems() {
        // Same window as scrollToSelection, used after rebuilds and measure passes; the +1
        // includes the partly visible bottom row, capped at count.
        if (viewHeight <= 0 || itemHeight <= 0) {
            return;
        }

        int count = adapter.getCount();
        if (count <= 0) {
            return;
        }

        int offset = adapter.selectedIndex * itemHeight;
        int maxScrollTop = count * itemHeight - viewHeight;
        if (maxScrollTop < 0) {
            maxScrollTop = 0;
        }
        if (offset > maxScrollTop) {
            offset = maxScrollTop;
        }

        int first = (offset + itemHeight - 1) / itemHeight;
        int last = Math.min((offset + viewHeight) / itemHeight + 1, count);
        container.addItemsInRange(first, last);
        if (Build.VERSION.SDK_INT >= 14) {
            scrollView.setScrollY(offset);
        } else {
            scrollView.scrollTo(0, offset);
        }
    }

    /* 向上滚动 */
    private void moveUp(int step) {
        if (adapter == null) {
            return;
        }
        int lastSelect = adapter.selectedIndex;
        // At the top, wraps to the last row and scrolls to the last full page. Example: count 10,
        // itemHeight 60, viewHeight 200 give maxScrollTop 400 and first 6, so rows 6 to 8 are
        // added (end count - 1) before scrolling to 400.
        if (adapter.selectedIndex <= 0) { // 回到列表末端
            int count = adapter.getCount();
            adapter.setSelectedIndex(count - 1);
            int maxScrollTop = count * itemHeight - viewHeight;
            if (maxScrollTop < 0) {
                maxScrollTop = 0;
            }
            int first = maxScrollTop / itemHeight;
            int last = count - 1;
            container.addItemsInRange(first, last);
            scrollView.scrollTo(0, maxScrollTop);
        } else {
            adapter.setSelectedIndex(lastSelect - step);
            // first is the first fully visible row, scrollY rounded up; a selection above it is
            // scrolled to the top. Example: scrollY 130 and itemHeight 60 give first 3, so
            // selecting row 2 scrolls to 120.
            int first = (scrollView.getScrollY() + itemHeight - 1) / itemHeight;
            if (adapter.selectedIndex < first) { // 回到上一个小屏幕
                scrollView.scrollTo(0, adapter.selectedIndex * itemHeight);
            }
        }
        // Listeners hear only real moves; with a single row the wrap selects the same index and
        // nothing is reported.
        if (lastSelect != adapter.selectedIndex) {
            container.dispatchItemSelected(lastSelect, false);
            container.dispatchItemSelected(adapter.selectedIndex, true);
        }
    }

    /* 向下滚动 */
    private void moveDown(int step) {
        if (adapter == null) {
            return;
        }
        int lastSelect = adapter.selectedIndex;
        int count = adapter.getCount();
        // At the last row, wraps to 0 and builds rows from the top up to viewHeight over
        // itemHeight rounded up, capped at count - 1: viewHeight 200 and itemHeight 60 build rows
        // 0 to 3.
        if (adapter.selectedIndex >= count - 1) { // 回到列表顶端
            adapter.setSelectedIndex(0);
            int last = (viewHeight + itemHeight - 1) / itemHeight;
            int max = count - 1;
            if (last > max) {
                last = max;
            }
            container.addItemsInRange(0, last);
            scrollView.scrollTo(0, 0);
        } else {
            adapter.setSelectedIndex(lastSelect + step);
            int scrollTop = scrollView.getScrollY();
            int count2 = adapter.getCount();
            // last is one past the last fully visible row; a selection past it is scrolled so its
            // bottom meets the view bottom. Example: scrollTop 0, viewHeight 200, itemHeight 60
            // give last 3, so selecting row 3 scrolls to 240 - 200 = 40.
            int last = Math.min((scrollTop + viewHeight) / itemHeight, count2);
            if (adapter.selectedIndex + 1 > last) { // 下一个小屏幕
                scrollView.scrollTo(0, (adapter.selectedIndex + 1) * itemHeight - viewHeight);
            }
        }
        if (lastSelect != adapter.selectedIndex) {
            container.dispatchItemSelected(lastSelect, false);
            container.dispatchItemSelected(adapter.selectedIndex, true);
        }
    }

    /**
     * 方向键控制 上下移动
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Only the first down event of a press acts; key-repeat events carry the same code
                // and are ignored, since the delayed task supplies the repeat. A press of the
                // other direction cancels its task first.
                if (lastKeyCode != keyCode) {
                    lastKeyCode = keyCode;
                    moveUp(1);
                    removeCallbacks(scrollUpTask);
                    removeCallbacks(scrollDownTask);
                    postDelayed(scrollUpTask, 500);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (lastKeyCode != keyCode) {
                    lastKeyCode = keyCode;
                    moveDown(1);
                    removeCallbacks(scrollUpTask);
                    removeCallbacks(scrollDownTask);
                    postDelayed(scrollDownTask, 500);
                }
                return true;

            // Every other key is reported as handled as well.
            default:
                return true;
        }
    }

    /**
     * 方向键控制 上下
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Resets only when the released key is the held one, then stops that direction's
                // repeat task.
                if (lastKeyCode == keyCode) {
                    lastKeyCode = 0;
                }
                removeCallbacks(scrollUpTask);
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (lastKeyCode == keyCode) {
                    lastKeyCode = 0;
                }
                removeCallbacks(scrollDownTask);
                return true;

            default:
                return true;
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centers the scroll view at row width: viewWidth 1000 and itemWidth 400 give left 300.
        int left = (viewWidth - itemWidth) / 2;
        scrollView.layout(left, 0, left + itemWidth, viewHeight);
    }

    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Row size is re-derived when the view size changes or no row size is known yet. It comes
        // from a sample row 0 built with no parent and measured AT_MOST the view size.
        if (width != viewWidth || height != viewHeight || itemHeight <= 0) {
            viewWidth = width;
            viewHeight = height;
            if (adapter != null) {
                // The sample row is only measured and is never added to the view tree.
                View item = adapter.createView(0, null, null);
                if (item != null) {
                    item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                    itemWidth = item.getMeasuredWidth();
                    itemHeight = item.getMeasuredHeight();
                    scrollView.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    // Populates after this pass, once the new sizes are stored, so the window is
                    // rebuilt for them.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            populateVisibleItems();
                        }
                    });
                }
            }
        }
        // Before a row size is known the scroll view takes the full width.
        int scrollWidth = itemWidth > 0 ? itemWidth : width;
        scrollView.measure(MeasureSpec.makeMeasureSpec(scrollWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    /**
     * 添加选项
     */
    public void setOptionAdapter(OptionAdapter adapter) {
        // Moves the observer to the new adapter so the old one no longer triggers rebuilds.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(adapterObserver);
        }
        this.adapter = adapter;
        // The container starts with no rows; scrollToSelection builds the window only if sizes are
        // already known.
        container.setAdapter(adapter);
        scrollToSelection();
    }

    /**
     * 设置监听
     */
    public void setOptionListener(OptionListener listener) {
        this.listener = listener;
    }
}
