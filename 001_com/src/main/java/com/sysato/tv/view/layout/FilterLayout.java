/*
 * Builds a horizontal filter panel: a clear button, then three scrollable two-column item lists
 * and an order list, separated by one-pixel dividers under a row of titles. measureChildren
 * derives every size from the screen dimensions and the children's measured heights.
 * layoutChildren turns those sizes into rectangles, and onMeasure and onLayout only apply values
 * computed there, so both must have run first. Arrow keys are routed through focusIndex into the
 * views array. Up and down go to the focused child. Left and right try the child first and move to
 * the neighbouring entry, skipping columns without data, only when the child cannot move. Each
 * selection callback stores the chosen item or order index and calls the FilterChangeListener's
 * onDone when the value changes, while the clear button resets everything and always notifies.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sysato.service.types.FilterList.FilterItem;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.DoubleColumnFilterView;
import com.sysato.tv.view.FilterDefaultView;
import com.sysato.tv.view.KeyNavigationListener;
import com.sysato.tvbox.R;

/**
 * 筛选布局
 */
public class FilterLayout extends BaseItemView {

    /**
     * Callback for the owner of this panel: onDone is called after each change to the selected
     * type, area, year or order, and after every reset.
     */
    public interface FilterChangeListener {
        void onDone();
    }

    /**
     * Rows 0, 1 and 2 are read by the constructor as the item arrays for the three columns, and
     * only when this is already non-null at that point.
     */
    public FilterItem[][] filterItems;

    /**
     * Index into views, 0 to 4 from left to right, where 0 is the clear button; the key handlers
     * clamp it back into this range after stepping past either end.
     */
    private int focusIndex;
    public DoubleColumnFilterView typeColumn; //类型过滤列view
    public DoubleColumnFilterView areaColumn; //地域过滤列view
    public DoubleColumnFilterView yearColumn; //年份过滤列view
    public FilterDefaultView defaultView; //默认排序过滤view

    /**
     * Child positions, filled by layoutChildren and applied in onLayout; the Rect objects
     * themselves are allocated in initRects.
     */
    private Rect clearRect;
    private Rect divider1Rect;
    private Rect divider2Rect;
    private Rect divider3Rect;
    private Rect divider4Rect;
    private Rect landDividerRect;
    private Rect titleTypeRect;
    private Rect titleAreaRect;
    private Rect titleYearRect;
    private Rect titleOrderRect;
    private Rect typeScrollRect;
    private Rect areaScrollRect;
    private Rect yearScrollRect;
    private Rect defaultViewRect;

    private FilterChangeListener filterChangeListener;
    private View[] views; //可切换焦点的子view
    /**
     * The view that currently carries the highlight, kept so refreshFocus can restore its normal
     * look before highlighting the next one. It can be an inner view of a column rather than a
     * member of views.
     */
    private View focusedView;

    /**
     * The size fields below are written by measureChildren and read by onMeasure and
     * layoutChildren, so they stay zero until measureChildren has run.
     */
    private int margin;
    private int clearWidth;
    private int clearHeight;
    private int divider1Width;
    private int divider1Height;
    private int divider2Width;
    private int divider2Height;
    private int divider3Width;
    private int divider3Height;
    private int divider4Width;
    private int divider4Height;
    private int landDividerWidth;
    private int landDividerHeight;
    private int titleTypeWidth;
    private int titleTypeHeight;
    private int titleAreaWidth;
    private int titleAreaHeight;
    private int titleYearWidth;
    private int titleYearHeight;
    private int titleOrderWidth;
    private int titleOrderHeight;
    private int totalHeight;
    private int columnHeight;
    private int columnWidth;    // 根据屏幕宽度计算的均分子项的布局宽度
    private int typeColumnWidth;
    private int areaColumnWidth;
    private int yearColumnWidth;
    private int areaColumnHeight;
    private int yearColumnHeight;
    private int firstColumnMeasuredHeight;
    private int secondColumnWidth;
    private int secondColumnHeight;
    private int thirdColumnWidth;
    private int thirdColumnHeight;
    private int defaultViewWidth;
    private int defaultViewHeight;

    //用户选中的结果
    public FilterItem selectedType;
    public FilterItem selectedArea;
    public FilterItem selectedYear;
    /**
     * 0 matches the state resetSelection restores, so choosing order 0 right after a reset raises
     * no callback.
     */
    public int selectedOrder = 0;

    public ImageView landDivider;
    public ImageView divider1;
    public ImageView divider2;
    public ImageView divider3;
    public ImageView divider4;
    public TextView titleType;
    public TextView titleArea;
    public TextView titleYear;
    public TextView titleOrder;
    public ScrollView typeScroll;
    public ScrollView areaScroll;
    public ScrollView yearScroll;

    public TextView clearBtn;

    public FilterLayout(Context context) {
        super(context);

        init();
        // Inflating with this view as parent adds the layout's children to it, which is why the
        // findViewById lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.filter_window_layout, this);
        clearBtn = (TextView) findViewById(R.id.clear_btn);
        divider1 = (ImageView) findViewById(R.id.divide1st);
        divider2 = (ImageView) findViewById(R.id.divide2nd);
        divider3 = (ImageView) findViewById(R.id.divide3rd);
        divider4 = (ImageView) findViewById(R.id.divide4th);
        landDivider = (ImageView) findViewById(R.id.divide_land);
        titleType = (TextView) findViewById(R.id.title_type);
        titleArea = (TextView) findViewById(R.id.title_area);
        titleYear = (TextView) findViewById(R.id.title_year);
        titleOrder = (TextView) findViewById(R.id.title_order);
        typeScroll = (ScrollView) findViewById(R.id.type_scroll);
        areaScroll = (ScrollView) findViewById(R.id.area_scroll);
        yearScroll = (ScrollView) findViewById(R.id.year_scroll);
        defaultView = (FilterDefaultView) findViewById(R.id.filter_default);
        defaultView.resetSelection();
        defaultView.setOnFilterDefaultItemSelectListener(orderSelectListener);

        // Entries are in left-to-right screen order (clear, type, area, year, order), which lets
        // KeyLeft and KeyRight move by decrementing and incrementing focusIndex. Slots 1 to 4 are
        // filled at the end of the constructor, once the columns exist.
        views = new View[5];
        views[0] = clearBtn;

        setBackgroundColor(getResources().getColor(R.color.filter_bg_color));
        // Focus starts on the clear button, matching focusIndex 0; the highlight itself is only
        // drawn once refreshFocus runs.
        focusedView = clearBtn;

        // Each column is created, wired to its selection listener, placed inside its ScrollView
        // and given that container, so each column and its scroller stay paired.
        if (typeColumn == null) {
            typeColumn = new DoubleColumnFilterView(mContext);
            areaColumn = new DoubleColumnFilterView(mContext);
            yearColumn = new DoubleColumnFilterView(mContext);

            typeColumn.setOnDoubleColumnItemSelectListener(typeSelectListener);
            yearColumn.setOnDoubleColumnItemSelectListener(yearSelectListener);
            areaColumn.setOnDoubleColumnItemSelectListener(areaSelectListener);

            typeScroll.addView(typeColumn);
            areaScroll.addView(areaColumn);
            yearScroll.addView(yearColumn);

            typeColumn.setContainerScrollView(typeScroll);
            areaColumn.setContainerScrollView(areaScroll);
            yearColumn.setContainerScrollView(yearScroll);
        }

        if (filterItems != null) {
            FilterItem[] typeItems = filterItems[0];
            FilterItem[] areaItems = filterItems[1];
            FilterItem[] yearItems = filterItems[2];
            typeColumn.setFilterData(yearItems);
            areaColumn.setFilterData(areaItems);
            yearColumn.setFilterData(typeItems);
        }

        // Clicking clear resets every selection through resetSelection.
        clearBtn.setOnClickListener(clearClickListener);
        views[1] = typeColumn;
        views[2] = areaColumn;
        views[3] = yearColumn;
        views[4] = defaultView;
    }

    /**
     * Moves the visual highlight. The old view gets the normal item background back, then
     * getCurrentView picks the new one, which for a navigating child is that child's own focused
     * inner view. The clear button shows focus through its selected state, while other text views
     * switch between the normal colour list and opaque black text.
     */
    private void refreshFocus() {
        if (focusedView != null) {
            focusedView.setBackgroundResource(R.drawable.filter_item_focuse_bg);
            if (focusedView.getId() == R.id.clear_btn) {
                focusedView.setSelected(false);
            } else if (focusedView instanceof TextView) {
                ((TextView)focusedView).setTextColor(getResources().getColorStateList(R.color.filter_item_text));
            }
        }
        // Recomputed after every change to focusIndex or to a child's inner focus, which is why
        // each key handler that moves focus calls this method.
        focusedView = getCurrentView();
        if (focusedView != null) {
            focusedView.setBackgroundColor(getResources().getColor(R.color.filter_selected_color));
            if (focusedView.getId() == R.id.clear_btn) {
                focusedView.setSelected(true);
            } else if (focusedView instanceof TextView) {
                ((TextView)focusedView).setTextColor(0xFF000000);
            }
        }
    }

    /**
     * Returns the direct child at focusIndex, or null outside 0 to 4. The null ends the skip loops
     * in KeyLeft and KeyRight once they step off either end, since null is never an instance of
     * DoubleColumnFilterView.
     */
    private View getThisCurrentView() {
        if (focusIndex < 0 || focusIndex > 4) {
            return null;
        }
        return views[focusIndex];
    }

    /**
     * Vertical keys belong to the focused child alone. When it does not implement
     * KeyNavigationListener, the key is reported unhandled and the highlight is not touched.
     */
    @Override
    public boolean KeyBottom() {
        View v = getThisCurrentView();
        if (v instanceof KeyNavigationListener) {
            boolean result = ((KeyNavigationListener)v).KeyBottom();
            refreshFocus();
            return result;
        }
        return false;
    }

    /**
     * The child first tries to move left inside itself; only when it returns false does focus pass
     * to the previous entry in views, skipping columns whose hasData is false. Example: from the
     * year column (3) with an empty area column, the index goes to 2, area is skipped, and it
     * stops at 1 if the type column has data.
     */
    @Override
    public boolean KeyLeft() {
        View v = getThisCurrentView();
        if (v instanceof KeyNavigationListener) {
            boolean result = ((KeyNavigationListener)v).KeyLeft();
            if (!result) {
                focusIndex--;//move to left view
                while (getThisCurrentView() instanceof DoubleColumnFilterView) {
                    if (!((DoubleColumnFilterView)getThisCurrentView()).hasData()) {
                        focusIndex--;
                    } else {
                        break;
                    }
                }
                // Falling off the left end restores index 0 and reports the key as not consumed,
                // without redrawing the highlight.
                if (focusIndex < 0) {
                    focusIndex = 0;
                    return false;
                }
            }
            refreshFocus();
            return true;
        } else {
            // For a child without its own navigation, the step is a plain decrement with no
            // skipping of empty columns.
            focusIndex--;//move to left view
            if (focusIndex < 0) {
                focusIndex = 0;
                return false;
            }
            refreshFocus();
            return true;
        }
    }

    /**
     * Mirror of KeyLeft: the child moves right within itself first, and when it returns false,
     * focus steps to the next entry, skipping columns without data.
     */
    @Override
    public boolean KeyRight() {
        View v = getThisCurrentView();
        if (v instanceof KeyNavigationListener) {
            boolean result = ((KeyNavigationListener)v).KeyRight();
            if (!result) {
                focusIndex++;//move to right view
                while (getThisCurrentView() instanceof DoubleColumnFilterView) {
                    if (!((DoubleColumnFilterView) getThisCurrentView()).hasData()) {
                        focusIndex++;
                    } else {
                        break;
                    }
                }
                // Stepping past the order list at 4 gives index 5, which getThisCurrentView maps
                // to null and so ends the loop. The index is clamped back to 4 and the key is
                // returned unconsumed.
                if (focusIndex > 4) {
                    focusIndex = 4;
                    return false;
                }
            }
            refreshFocus();
            return true;
        } else {
            // A do-while, so at least one step is taken before the skip test. Example: from the
            // clear button with empty type and area columns, the index goes 1, 2, then stops at 3
            // if the year column has data. If all three columns are empty it reaches 4, the order
            // list, which is not a column and ends the loop.
            do{
                focusIndex++;//move to right view
            } while (getThisCurrentView() instanceof DoubleColumnFilterView && ! ((DoubleColumnFilterView)getThisCurrentView()).hasData());
            if (focusIndex > 4) {
                focusIndex = 4;
                return false;
            }
            refreshFocus();
            return true;
        }

    }

    /**
     * Delegated like KeyBottom, with the highlight refreshed afterwards because the child's inner
     * focus may have moved.
     */
    @Override
    public boolean KeyTop() {
        View v = getThisCurrentView();
        if (v instanceof KeyNavigationListener) {
            boolean result =  ((KeyNavigationListener)v).KeyTop();
            refreshFocus();
            return result;
        }
        return false;
    }

    /**
     * Widths are fixed fractions of the screen. With a 1920 by 1080 screen, each column is
     * 1920*7/32 = 420, the order list 1920*5/32 = 300, and margin 1080/40 = 27.
     */
    @Override
    public void measureChildren() {
        margin = screenHeight / 40;
        // Measured with no constraints so the clear button takes its natural size, which
        // layoutChildren then centres.
        clearBtn.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        clearWidth = clearBtn.getMeasuredWidth();
        clearHeight = clearBtn.getMeasuredHeight();
        columnWidth = screenWidth * 7 / 32;
        typeColumn.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        firstColumnMeasuredHeight = typeColumn.getMeasuredHeight();
        // The second and third columns reuse the type column's width and measured height instead
        // of measuring themselves.
        secondColumnWidth = columnWidth;
        secondColumnHeight = firstColumnMeasuredHeight;
        thirdColumnWidth = secondColumnWidth;
        thirdColumnHeight = secondColumnHeight;
        defaultViewWidth = screenWidth * 5 / 32;
        defaultView.measure(MeasureSpec.makeMeasureSpec(defaultViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        defaultViewHeight = defaultView.getMeasuredHeight();
        // The order list's row height sets columnHeight below, so the order list has to be
        // measured first.
        int defaultViewItemHeight = defaultView.itemHeight;

        // Three columns, the order list and the four one-pixel vertical dividers; with the example
        // sizes, 3*420+300+4 = 1564.
        landDividerWidth = 3 * columnWidth + defaultViewWidth + 4;
        titleType.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleTypeWidth = columnWidth;
        titleTypeHeight = titleType.getMeasuredHeight();
        titleArea.measure(MeasureSpec.makeMeasureSpec(secondColumnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleAreaWidth = secondColumnWidth;
        titleAreaHeight = titleArea.getMeasuredHeight();
        titleYear.measure(MeasureSpec.makeMeasureSpec(thirdColumnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleYearWidth = thirdColumnWidth;
        titleYearHeight = titleYear.getMeasuredHeight();
        titleOrder.measure(MeasureSpec.makeMeasureSpec(defaultViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleOrderWidth = defaultViewWidth;
        titleOrderHeight = titleOrder.getMeasuredHeight();

        typeColumnWidth = columnWidth;
        // Each column scroller shows exactly five rows of the order list's row height, whatever
        // the column's own content height is.
        columnHeight = 5 * defaultViewItemHeight;
        areaColumnWidth = secondColumnWidth;
        areaColumnHeight = columnHeight;
        yearColumnWidth = thirdColumnWidth;
        yearColumnHeight = columnHeight;

        divider1Width = 1;
        landDividerHeight = 1;
        // Panel height is one margin above and one below the columns, the one-pixel horizontal
        // divider, the title row and the columns. Every vertical divider spans this full height.
        totalHeight = margin * 2 + landDividerHeight + titleTypeHeight + columnHeight;
        divider1Height = totalHeight;
        divider2Width = divider1Width;
        divider2Height = totalHeight;
        divider3Width = divider1Width;
        divider3Height = totalHeight;
        divider4Width = divider1Width;
        divider4Height = totalHeight;

    }

    @Override
    public void onAttach(Context context) {

    }

    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        // Splits the width left over after the clear button and the divider-to-order-list block
        // into two equal gaps, one before and one after the clear button, so the block ends at the
        // right screen edge. Example: (1920-1564-120)/2 = 118 with a 120-pixel clear button puts
        // divider1 at 356, and 356+1564 = 1920.
        int horizontalMargin = (screenWidth - 3 * columnWidth - defaultViewWidth - 4 - clearWidth) / 2;

        clearRect.left = horizontalMargin;
        clearRect.right = clearRect.left + clearWidth;
        // Centred vertically within the whole panel height, not within the title or column area.
        clearRect.top = (totalHeight - clearHeight) / 2;
        clearRect.bottom = clearRect.top + clearHeight;

        divider1Rect.left = clearRect.right + horizontalMargin;
        divider1Rect.right = divider1Rect.left + divider1Width;
        divider1Rect.top = 0;
        divider1Rect.bottom = divider1Rect.top + divider1Height;

        // Titles sit on the top edge, and each starts right after the divider on its left, so the
        // chain of divider, title, divider fixes every later left edge.
        titleTypeRect.left = divider1Rect.right;
        titleTypeRect.right = titleTypeRect.left + titleTypeWidth;
        titleTypeRect.top = 0;
        titleTypeRect.bottom = titleTypeRect.top + titleTypeHeight;


        divider2Rect.left = titleTypeRect.right;
        divider2Rect.right = divider2Rect.left + divider2Width;
        divider2Rect.top = 0;
        divider2Rect.bottom = divider2Rect.top + divider2Height;

        titleAreaRect.left = divider2Rect.right;
        titleAreaRect.right = titleAreaRect.left + titleAreaWidth;
        titleAreaRect.top = 0;
        titleAreaRect.bottom = titleAreaRect.top + titleAreaHeight;

        divider3Rect.left = titleAreaRect.right;
        divider3Rect.right = divider3Rect.left + divider3Width;
        divider3Rect.top = 0;
        divider3Rect.bottom = divider3Rect.top + divider3Height;

        titleYearRect.left = divider3Rect.right;
        titleYearRect.right = titleYearRect.left + titleYearWidth;
        titleYearRect.top = 0;
        titleYearRect.bottom = titleYearRect.top + titleYearHeight;

        divider4Rect.left = titleYearRect.right;
        divider4Rect.right = divider4Rect.left + divider4Width;
        divider4Rect.top = 0;
        divider4Rect.bottom = divider4Rect.top + divider4Height;

        titleOrderRect.left = divider4Rect.right;
        titleOrderRect.right = titleOrderRect.left + titleOrderWidth;
        titleOrderRect.top = 0;
        titleOrderRect.bottom = titleOrderRect.top + titleOrderHeight;

        landDividerRect.left = titleTypeRect.left;
        landDividerRect.right = landDividerRect.left + landDividerWidth;
        // Placed under the order title, so the title row height used here is titleOrderHeight,
        // while totalHeight was computed from titleTypeHeight.
        landDividerRect.top = titleOrderRect.bottom;
        landDividerRect.bottom = landDividerRect.top + landDividerHeight;

        // Equals 2 * margin because totalHeight was built from these same terms; half goes above
        // the columns and the rest is left below. Example: margin 27 gives 54, so the columns
        // start 27 pixels under the horizontal divider.
        int leavedVerticalMargin = totalHeight - columnHeight - titleTypeHeight - 1;
        typeScrollRect.left = titleTypeRect.left;
        typeScrollRect.right = typeScrollRect.left + typeColumnWidth;
        typeScrollRect.top = landDividerRect.bottom + leavedVerticalMargin / 2;
        typeScrollRect.bottom = typeScrollRect.top + columnHeight;

        areaScrollRect.left = titleAreaRect.left;
        areaScrollRect.right = areaScrollRect.left + areaColumnWidth;
        // All lists share the type column's top so their rows line up.
        areaScrollRect.top = typeScrollRect.top;
        areaScrollRect.bottom = areaScrollRect.top + areaColumnHeight;

        yearScrollRect.left = titleYearRect.left;
        yearScrollRect.right = yearScrollRect.left + yearColumnWidth;
        yearScrollRect.top = typeScrollRect.top;
        yearScrollRect.bottom = yearScrollRect.top + yearColumnHeight;

        defaultViewRect.left = titleOrderRect.left;
        defaultViewRect.right = defaultViewRect.left + defaultViewWidth;
        defaultViewRect.top = typeScrollRect.top;
        // Uses the order list's measured height, so it gets its full content height instead of the
        // five-row scroller height.
        defaultViewRect.bottom = defaultViewRect.top + defaultViewHeight;
    }

    /**
     * Allocates the rectangles that layoutChildren fills in place; this must run before
     * layoutChildren or onLayout, which dereference them without null checks.
     */
    @Override
    public void initRects() {
        clearRect = new Rect();
        divider1Rect = new Rect();
        divider2Rect = new Rect();
        divider3Rect = new Rect();
        divider4Rect = new Rect();
        landDividerRect = new Rect();
        titleTypeRect = new Rect();
        titleAreaRect = new Rect();
        titleYearRect = new Rect();
        titleOrderRect = new Rect();
        typeScrollRect = new Rect();
        areaScrollRect = new Rect();
        yearScrollRect = new Rect();
        defaultViewRect = new Rect();
    }

    @Override
    public void onDetach(Context context) {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Clears the stored choices and the visible selection in every list, then notifies the
     * listener even when nothing was selected. The three columns are created together in the
     * constructor, so checking typeColumn covers all of them.
     */
    public void resetSelection() {
        selectedType = null;
        selectedArea = null;
        selectedYear = null;
        selectedOrder = 0;
        if (typeColumn != null) {
            typeColumn.resetSelection();
            yearColumn.resetSelection();
            areaColumn.resetSelection();
        }
        defaultView.resetSelection();
        if (filterChangeListener != null) {
            filterChangeListener.onDone();
        }
    }

    /**
     * A repeat of the current item, compared by reference, is ignored, so onDone fires only when
     * the stored type changes; year, area and order below follow the same pattern.
     */
    private DoubleColumnFilterView.OnFilterItemSelectListener typeSelectListener
            = new  DoubleColumnFilterView.OnFilterItemSelectListener() {
        @Override
        public void onFilterItemSelected(FilterItem item) {
            if (selectedType == item) {
                return;
            }
            selectedType = item;
            if (filterChangeListener != null) {
                filterChangeListener.onDone();
            }
        };
    };

    private DoubleColumnFilterView.OnFilterItemSelectListener yearSelectListener
            = new  DoubleColumnFilterView.OnFilterItemSelectListener() {
        @Override
        public void onFilterItemSelected(FilterItem item) {
            if (selectedYear == item) {
                return;
            }
            selectedYear = item;
            if (filterChangeListener != null) {
                filterChangeListener.onDone();
            }
        };
    };

    private DoubleColumnFilterView.OnFilterItemSelectListener areaSelectListener
            = new  DoubleColumnFilterView.OnFilterItemSelectListener() {
        @Override
        public void onFilterItemSelected(FilterItem item) {
            if (selectedArea == item) {
                return;
            }
            selectedArea = item;
            if (filterChangeListener != null) {
                filterChangeListener.onDone();
            }
        };
    };

    /**
     * Stores the order as an index into the order list; an index equal to the current one raises
     * no callback.
     */
    private FilterDefaultView.OnFilterItemSelectListener orderSelectListener
            = new FilterDefaultView.OnFilterItemSelectListener() {

        @Override
        public void onItemSelected(int index) {
            if (selectedOrder == index) {
                return;
            }
            selectedOrder = index;
            if (filterChangeListener != null) {
                filterChangeListener.onDone();
            }
        }
    };



    private View.OnClickListener clearClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            resetSelection();
        }
    };

    /**
     * Resolves to the innermost focused view: a navigating child supplies its own focused item,
     * other entries are returned directly, and an out-of-range focusIndex yields null.
     */
    @Override
    public View getCurrentView() {
        View currentView = getThisCurrentView();
        if (currentView instanceof KeyNavigationListener) {
            return ((KeyNavigationListener)currentView).getCurrentView();
        }
        return currentView;

    }

    /**
     * Only applies the rectangles filled by layoutChildren; no positions are calculated here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        clearBtn.layout(clearRect.left, clearRect.top, clearRect.right, clearRect.bottom);
        divider1.layout(divider1Rect.left, divider1Rect.top, divider1Rect.right, divider1Rect.bottom);
        divider2.layout(divider2Rect.left, divider2Rect.top, divider2Rect.right, divider2Rect.bottom);
        divider3.layout(divider3Rect.left, divider3Rect.top, divider3Rect.right, divider3Rect.bottom);
        divider4.layout(divider4Rect.left, divider4Rect.top, divider4Rect.right, divider4Rect.bottom);
        landDivider.layout(landDividerRect.left, landDividerRect.top, landDividerRect.right, landDividerRect.bottom);
        titleType.layout(titleTypeRect.left, titleTypeRect.top, titleTypeRect.right, titleTypeRect.bottom);
        titleArea.layout(titleAreaRect.left, titleAreaRect.top, titleAreaRect.right, titleAreaRect.bottom);
        titleYear.layout(titleYearRect.left, titleYearRect.top, titleYearRect.right, titleYearRect.bottom);
        titleOrder.layout(titleOrderRect.left, titleOrderRect.top, titleOrderRect.right, titleOrderRect.bottom);
        typeScroll.layout(typeScrollRect.left, typeScrollRect.top, typeScrollRect.right, typeScrollRect.bottom);
        areaScroll.layout(areaScrollRect.left, areaScrollRect.top, areaScrollRect.right, areaScrollRect.bottom);
        yearScroll.layout(yearScrollRect.left, yearScrollRect.top, yearScrollRect.right, yearScrollRect.bottom);
        defaultView.layout(defaultViewRect.left, defaultViewRect.top, defaultViewRect.right, defaultViewRect.bottom);
    }

    /**
     * Forces each child to the exact sizes measureChildren stored. The scroll containers get the
     * fixed five-row height, while the columns inside them are measured with unspecified height so
     * their content can be taller and scroll. The panel always reports screenWidth by totalHeight,
     * replacing what the superclass measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        clearBtn.measure(MeasureSpec.makeMeasureSpec(clearWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(clearHeight, MeasureSpec.EXACTLY));
        divider1.measure(MeasureSpec.makeMeasureSpec(divider1Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(divider1Height, MeasureSpec.EXACTLY));
        divider2.measure(MeasureSpec.makeMeasureSpec(divider2Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(divider2Height, MeasureSpec.EXACTLY));
        divider3.measure(MeasureSpec.makeMeasureSpec(divider3Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(divider3Height, MeasureSpec.EXACTLY));
        divider4.measure(MeasureSpec.makeMeasureSpec(divider4Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(divider4Height, MeasureSpec.EXACTLY));
        landDivider.measure(MeasureSpec.makeMeasureSpec(landDividerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(landDividerHeight, MeasureSpec.EXACTLY));
        titleType.measure(MeasureSpec.makeMeasureSpec(titleTypeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleTypeHeight, MeasureSpec.EXACTLY));
        titleArea.measure(MeasureSpec.makeMeasureSpec(titleAreaWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleAreaHeight, MeasureSpec.EXACTLY));
        titleYear.measure(MeasureSpec.makeMeasureSpec(titleYearWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleYearHeight, MeasureSpec.EXACTLY));
        titleOrder.measure(MeasureSpec.makeMeasureSpec(titleOrderWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleOrderHeight, MeasureSpec.EXACTLY));
        typeScroll.measure(MeasureSpec.makeMeasureSpec(typeColumnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(columnHeight, MeasureSpec.EXACTLY));
        areaScroll.measure(MeasureSpec.makeMeasureSpec(areaColumnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(areaColumnHeight, MeasureSpec.EXACTLY));
        yearScroll.measure(MeasureSpec.makeMeasureSpec(yearColumnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(yearColumnHeight, MeasureSpec.EXACTLY));
        typeColumn.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        areaColumn.measure(MeasureSpec.makeMeasureSpec(secondColumnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        yearColumn.measure(MeasureSpec.makeMeasureSpec(thirdColumnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        defaultView.measure(MeasureSpec.makeMeasureSpec(defaultViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Kept current for defaultViewRect, whose height layoutChildren takes from this field.
        defaultViewHeight = defaultView.getMeasuredHeight();
        setMeasuredDimension(screenWidth, totalHeight);
    }

    /**
     * Only one listener is kept: a new call replaces the old one, and null stops all
     * notifications.
     */
    public void setOnFilterChangeListener(FilterChangeListener listener) {
        filterChangeListener = listener;
    }

    /**
     * Selecting the panel redraws the highlight for the current focus, while deselecting leaves it
     * as it is; the call is not passed on to the superclass.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            refreshFocus();
        }
    }
}
