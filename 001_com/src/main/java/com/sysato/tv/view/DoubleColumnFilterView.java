/*
 * Lays out filter options as a two-column grid, with navigation by D-pad keys or by clicks.
 * setFilterData places the item views into itemViews[column][row], filling row by row.
 * computeSizes gets the row height from the separate measureView and makes each column half the
 * layout width. layoutRects, onMeasure and onLayout then place each cell at that fixed size. The
 * Key methods move a (column, row) cursor, clamp it to the grid and scroll the container
 * ScrollView so the row stays visible. A click highlights exactly one cell and reports its
 * FilterItem to the listener.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sysato.service.types.FilterList;
import com.sysato.tvbox.R;

/**
 * 双列的筛选的自定义控件
 */
public class DoubleColumnFilterView extends BaseItemView {

    public interface OnFilterItemSelectListener {
        void onFilterItemSelected(FilterList.FilterItem filterItem);
    }

    private FilterList.FilterItem[] filterItems;
    /**
     * Indexed [column][row] in the same way as itemViews.
     */
    private Rect[][] itemRects;

    private int selectedColumn = 0;
    private int selectedRow = 0;

    private int totalWidth;
    private int totalHeight;
    private int itemWidth;
    private int itemHeight;
    private ScrollView scrollView;

    /**
     * Indexed [column][row]. When the item count is odd, the right cell of the last row stays
     * null.
     */
    public TextView[][] itemViews;
    private OnFilterItemSelectListener listener;

    public DoubleColumnFilterView(Context context) {
        super(context);
    }

    @Override
    public void computeSizes() {
        // The row height is measured at the column width, layoutWidth / 2, that itemWidth is
        // set to below.
        measureView.measure(View.MeasureSpec.makeMeasureSpec(layoutWidth / 2, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Row height comes from a spare view inflated from the same layout as the items, so it
        // does not depend on any item's text.
        itemHeight = measureView.getMeasuredHeight();
        if (itemViews != null) {
            final int length = filterItems.length;
            // Rows are the item count rounded up by half. Example: 5 items give 5/2 + 5%2 = 3
            // rows.
            int length2 = length / 2;
            length2 += length % 2;

            itemWidth = layoutWidth / 2;
            totalHeight = length2 * itemHeight;
            totalWidth = 2 * itemWidth;
        }
    }

    public void setContainerScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setOnDoubleColumnItemSelectListener(OnFilterItemSelectListener listener) {
        this.listener = listener;
    }

    private TextView createItemView(FilterList.FilterItem filterItem) {
        TextView view = (TextView) LayoutInflater.from(viewContext).inflate(R.layout.filter_item, null);
        // An item with an empty name is shown as the "all" option and starts highlighted.
        if (TextUtils.isEmpty(filterItem.name)) {
            view.setText(getResources().getString(R.string.filter_all));
            view.setSelected(true);

        } else {
            view.setText(filterItem.name);
        }
        view.setOnClickListener(itemClickListener);
        // The FilterItem is kept in the tag so the click listener can report it back.
        view.setTag(filterItem);
        return view;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int length = filterItems.length;
            int length2 = length / 2;
            length2 += length % 2;
            // Clears every non-null cell first so that only the clicked cell ends up highlighted.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < length2; j++) {
                    if (itemViews[i][j] != null) {
                        itemViews[i][j].setSelected(false);
                    }
                }
            }

            v.setSelected(true);

            FilterList.FilterItem filterItem = (FilterList.FilterItem) v.getTag();
            if (filterItem != null) {
                if (listener != null) {
                    listener.onFilterItemSelected(filterItem);
                }
            }
        }
    };

    @Override
    public View getCurrentView() {
        if (itemViews == null) {
            return null;
        }

        // Can be null when the cursor sits on the empty right cell of a short last row; KeyBottom
        // and KeyRight check for that.
        return itemViews[selectedColumn][selectedRow];
    }

    @Override
    public boolean KeyTop() {
        // Returns false and leaves the row at 0 when already on the top row; otherwise returns
        // true.
        selectedRow--;
        if (selectedRow < 0) {
            selectedRow = 0;
            return false;
        }

        // Scrolls up only when the new row's top is above the current scroll position, aligning
        // that row with the top.
        if (scrollView != null && (scrollView.getScrollY() > selectedRow * itemHeight)) {
            scrollView.scrollTo(0, selectedRow * itemHeight);
        }
        return true;
    }

    @Override
    public boolean KeyBottom() {
        selectedRow++;

        final int length = filterItems.length;
        final int rowNum = length / 2 + length % 2;
        // Clamps to the last row and returns false when the cursor is already there.
        if (selectedRow > rowNum - 1) {
            selectedRow = rowNum - 1;
            return false;
        }

        // 最后一行如果没有占满两列，单独处理
        if (getCurrentView() == null) {
            selectedColumn--;
        }

        int offset = itemHeight * 4;
        // Scrolls once the row falls more than four rows below the scroll position, so that the
        // row ends up fifth from the top. Example: with 60 px rows, scrollY 0 and selectedRow 5, 0
        // + 240 < 300, so the view scrolls to (5-4)*60 = 60.
        if (scrollView != null && scrollView.getScrollY() + offset < selectedRow * itemHeight) {
            scrollView.scrollTo(0, (selectedRow - 4) * itemHeight);
        }

        return true;
    }

    @Override
    public boolean KeyLeft() {
        selectedColumn--;
        if (selectedColumn < 0) {
            selectedColumn = 0;
            return false;
        }
        return true;
    }

    @Override
    public boolean KeyRight() {
        selectedColumn++;
        // The grid has only columns 0 and 1; returns false at the right edge.
        if (selectedColumn > 1) {
            selectedColumn = 1;
            return false;

        } else if (getCurrentView() == null) {
            // 最后一行如果没有占满两列，单独处理
            selectedRow--;
            // Moving right into the empty last cell instead moves the cursor up a row, to the
            // right cell of the row above.
            if (selectedRow < 0) {
                selectedRow = 0;
                return false;
            }
        }
        return true;
    }

    public void resetSelection() {
        selectedColumn = 0;
        selectedRow = 0;
        // Needs setContainerScrollView to have been called first, since the ScrollView is used
        // before any other check.
        scrollView.scrollTo(0, 0);

        if (filterItems == null) {
            return;
        }

        final int length = filterItems.length;
        int length2 = length / 2;
        length2 += length % 2;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < length2; j++) {
                if (itemViews[i][j] != null) {
                    itemViews[i][j].setSelected(false);
                }
            }
        }

        // Leaves only the top-left cell highlighted, matching the reset cursor.
        itemViews[0][0].setSelected(true);
    }

    @Override
    public void createRects() {
        if (filterItems == null) {
            return;
        }

        final int length = filterItems.length;
        final int rowNum = length / 2 + length % 2;
        // Sized from filterItems, so it must be rebuilt when the data changes. layoutRects only
        // creates the rects when they are missing.
        itemRects = new Rect[2][rowNum];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < rowNum; j++) {
                itemRects[i][j] = new Rect();
            }
        }
    }

    @Override
    public void layoutRects(boolean changed, int left, int top, int right, int bottom) {

        if (filterItems == null) {
            return;
        }

        if (itemRects == null) {
            createRects();
        }

        final int length = filterItems.length;
        final int rowNum = length / 2 + length % 2;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < rowNum; j++) {
                Rect rect = itemRects[i][j];
                if (rect != null) {
                    // Column i starts at itemWidth*i and row j at itemHeight*j. Example: with
                    // 300x60 cells, cell [1][2] spans x 300..600 and y 120..180.
                    rect.left = itemWidth * i;
                    rect.right = itemRects[i][j].left + itemWidth;
                    rect.top = itemHeight * j;
                    rect.bottom = itemRects[i][j].top + itemHeight;
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (filterItems == null) {
            return;
        }

        final int length = filterItems.length;
        final int rowNum = length / 2 + length % 2;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < rowNum; j++) {
                TextView view = itemViews[i][j];
                if (view != null) {
                    // Uses the Rects filled by layoutRects. Null cells, such as the empty last
                    // right cell, are skipped.
                    view.layout(itemRects[i][j].left, itemRects[i][j].top, itemRects[i][j].right,
                            itemRects[i][j].bottom);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (filterItems == null) {
            return;
        }

        final int length = filterItems.length;
        final int rowNum = length / 2 + length % 2;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < rowNum; j++) {
                TextView view = itemViews[i][j];
                if (view != null) {
                    view.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
                }
            }
        }

        // Reports the grid size set by computeSizes instead of the parent's measure specs.
        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override
    public void prepareViews(Context context) {
        // Spare copy of the item layout, used only by computeSizes to find the row height.
        measureView = (TextView) LayoutInflater.from(viewContext).inflate(R.layout.filter_item,
                null);
        measureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void attachViews(Context context) {
    }

    @Override
    public void detachViews() {
    }

    public TextView measureView;

    // 如果有数据，返回true；否则返回false
    public boolean hasData() {
        return filterItems != null;
    }

    public void setFilterData(FilterList.FilterItem[] filters) {

        // Null or empty input is ignored, and the previous items and views stay in place.
        if (filters == null || filters.length == 0) {
            return;
        }

        filterItems = filters;

        // Drops the previous item views before new ones are added.
        if (getChildCount() > 0) {
            this.removeAllViews();
        }

        final int length = filters.length;
        final int rowNum = length / 2 + length % 2;
        itemViews = new TextView[2][rowNum];
        for (int i = 0; i < length; i++) {
            TextView textView = createItemView(filters[i]);

            // Item i goes to column i%2 and row i/2. Example: with 5 items, items 0, 2 and 4 fill
            // column 0, rows 0 to 2, and items 1 and 3 fill column 1, rows 0 and 1.
            int row = i / 2;
            int col = i % 2;
            int index2 = row + col;
            if (col > 0) {
                index2 -= 1;

            } else if (index2 >= rowNum) {
                index2 = rowNum - 1;
            }

            itemViews[col][index2] = textView;

            addView(textView);
        }

        // Hands off to the base class so that sizes and rects can be worked out again for the new
        // item count.
        refreshLayout();
    }
}
