/*
 * Lays out nine home-screen tiles, one large at slot 0 and eight small, in a fixed three-row
 * arrangement scaled from a 1920-wide design, with a vertical stack of expanded rows below them,
 * and moves a selection among these on directional keys. setData fills the tiles and may rebuild
 * them through initItems so that one slot holds a HistoryItemView; setExpendData adds the rows
 * once. onMeasure computes the sizes that layoutItems turns into bounds for onLayout, so
 * measurement must run before layout. The Key methods step selectedIndex between neighbouring
 * tiles, and once rows exist and focus is among them (atTop), they pass movement to moveLeft,
 * moveRight, moveToNextRow and moveToPrevRow.
 */
package com.sysato.tv.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.models.api.HomePagerExpandBaseResult;
import com.sysato.tv.view.HomeExpandLayout;
import com.sysato.tv.view.item.HistoryItemView;
import com.sysato.tv.view.item.PageItemView;

/**
 * Slot grid: row 0 holds 0 (two rows tall), 1 and 2; row 1 holds 3 and 4 under 1 and 2; row 2
 * holds 5 to 8 across the full width.
 */
public class HomePagerView extends RowContainerView {
    /**
     * Rows from the first accepted setExpendData call; each element feeds one HomeExpandLayout.
     */
    private HomePagerExpandBaseResult.Data[] expandData;
    /**
     * Tile views indexed by slot, replaced wholesale whenever initItems runs.
     */
    private View[] pageItems;
    /**
     * Last accepted tile data, replayed through setData by initItems after a rebuild.
     */
    private HomePagerBaseResult baseResult;
    private Rect tempBounds;
    /**
     * Outer tile sizes from onMeasure, including the background padding on both sides.
     */
    private int [] itemWidths;
    private int [] itemHeights;
    /**
     * Per-slot rectangles filled by layoutItems and applied in onLayout.
     */
    private Rect[] itemBounds;
    private View lastItem;

    /**
     * Slot built as a HistoryItemView by initItems, or -1 when no slot is.
     */
    private int historyIndex = -1;

    /**
     * Left padding of slot 0's background, or 0 without one; used as a uniform inset so that
     * padding falls outside the nominal tile area.
     */
    private int paddingLeft;
    private int contentWidth3;
    private int mediumWidth;

    private int largeItemWidth;
    private int largeItemHeight;
    private int smallItemWidth;
    private int smallItemHeight;
    private int columnGap;
    private int rowGap;

    private int leftOffset; // item left offset of whole screen for center
    private int topMargin; // margin to top

    private int selectedIndex; // last selected child view index

    private int pendingIndex = -1; // pending focus index

    /**
     * Set by the first non-empty setExpendData; gates every key handler's hand-off to the rows.
     */
    private boolean hasExpandData;

    private int viewWidth;

    private int viewHeight;

    private final static String TAG = "e";

    public HomePagerView(Context context) {
        this(context, null);
    }

    public HomePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        initItems(context, attrs, 0);
    }

    private void initItems(Context context, AttributeSet attrs, int defStyle) {
        // Children are removed without requesting layout; setData follows a rebuild with
        // refreshLayout.
        removeAllViewsInLayout();

        // All slot arrays are reallocated, so old bounds and sizes are gone until the next
        // measure.
        pageItems = new View[9];
        itemBounds = new Rect[9];
        itemWidths = new int[9];
        itemHeights = new int[9];

        for (int i = 0; i < 9; ++i) {
             // Only the slot at historyIndex becomes a HistoryItemView, with no click listener or
             // index; each PageItemView records its slot through setIndex, which the key handlers
             // read back.
             if(i == historyIndex){
                lastItem = new HistoryItemView(this.context);
                pageItems[i] = lastItem;
            }else{
                lastItem = new PageItemView(context);
                lastItem.setOnClickListener(itemClickDispatcher);
                pageItems[i] = lastItem;
                ((PageItemView)pageItems[i]).setIndex(i);
            }
            lastItem.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });
            tempBounds = new Rect();
            itemBounds[i] = tempBounds;
            addView(pageItems[i]);
        }
        // On first construction baseResult is still null, so no data is replayed.
        if (baseResult != null) {
            setData(baseResult);
        }

        // Padding is read after the children exist because it comes from slot 0's background;
        // without one the Rect stays zeroed.
        Rect padding = new Rect();
        if (pageItems == null || pageItems.length == 0 || pageItems[0] == null || pageItems[0].getBackground() == null) {
            //do nothing...
        } else {
            pageItems[0].getBackground().getPadding(padding);
        }
        paddingLeft = padding.left;
    }

    private void layoutItems() {
        // Tiles start two small heights down, less the inset: 480 for a 1920-wide view with no
        // padding.
        int top = smallItemHeight * 2 - paddingLeft;
        int left;
        int lastBottom = 0;

        int idx = 0;

        // Walks a 3-by-4 grid: row 0 skips column 3 (slots 0 to 2), row 1 stops at column 2 (slots
        // 3 and 4), row 2 uses all four columns (slots 5 to 8).
        for (int row = 0; row < 3; ++row) {
            left = leftOffset -paddingLeft;

            for (int column = 0; column < 4; ++column) {
                if (row == 0 && column == 3) {
                    continue;
                }
                if (row == 1 && column == 2) {
                    break;
                }
                // Slot 3 starts right of slot 0 and slot 4 right of slot 1, so they sit under
                // slots 1 and 2 beside the tall slot 0.
                if (row == 1) {
                    itemBounds[idx].left = itemBounds[column].right + columnGap  - paddingLeft * 2;
                } else {
                    itemBounds[idx].left = left;
                }
                itemBounds[idx].top = top;
                itemBounds[idx].right = itemBounds[idx].left + itemWidths[idx];
                itemBounds[idx].bottom = itemBounds[idx].top + itemHeights[idx];

                lastBottom = itemBounds[idx].bottom;
                // Subtracting twice the inset cancels both neighbours' padding, keeping visible
                // gaps at columnGap: with paddingLeft 10 at 1920 wide, slot 0 spans 120..960 and
                // slot 1 starts at 960, its content at 970.
                left += itemWidths[idx] + columnGap - paddingLeft * 2;

                idx++;
                // After slot 8 the index would reach 9; holding it at 8 keeps the row step below
                // in range.
                if (idx >= 9) {
                    --idx;
                }
            }
            // Row pitch uses the small height of the next row's first slot, so slot 0 spans two
            // rows: at 1920 wide with no padding rows start at 480, 740 and 1000, and slot 0
            // covers 480..980.
            top += itemHeights[idx] + rowGap - paddingLeft * 2;
        }

        int rowCount = 0;
        if (rowViews != null) {
            rowCount = rowViews.length;
        }

        // Rows stack below the last tile, each at left 0 and sized by the measured width in
        // rowLefts and height in rowWidths.
        int rowTop = lastBottom + rowGap;
        for (int y = 0; y < rowCount; ++y) {
            rowBounds[y].left = 0;
            rowBounds[y].top = rowTop ;
            rowBounds[y].right = rowBounds[y].left + rowLefts[y];
            rowBounds[y].bottom = rowBounds[y].top + rowWidths[y];
            rowTop += rowWidths[y];

            // Scroll needed to show a row's bottom plus twice topMargin; at 1920x1080 a bottom of
            // 1500 gives 1500 + 140 - 1080 = 560, and rows that fit get 0.
            rowScrollY[y] = Math.max(0, rowBounds[y].bottom + topMargin * 2 - viewHeight);
        }
    }

    @Override
    public boolean KeyBottom() {
        // A history tile first tries to move within itself; the page moves down only if it
        // declines.
        if (currentView != null && currentView instanceof HistoryItemView) {
            boolean ret = ((HistoryItemView) pageItems[selectedIndex]).KeyBottom();
            if (ret) {
                return true;
            }
        }
        currentView.setSelected(false);
        // Down maps 0 to 5, 1 and 2 to 3 and 4, 3 and 4 to 7 and 8; a bottom-row slot instead
        // records a pending index of 9 or more.
        if (selectedIndex == 0) {
            selectedIndex += 5;
        } else if (selectedIndex <= 2) {
            selectedIndex += 2;
        } else if (selectedIndex <= 4) {
            selectedIndex += 4;
        } else {
            if (selectedIndex > 4) {
                pendingIndex = selectedIndex + 4 ;
            }
        }

        // With rows, a pending index past the tiles enters them and sets atTop; otherwise the
        // current slot, changed or not, is selected and the key is consumed.
        if (hasExpandData && pendingIndex >= 9) {
            atTop = true;
            return moveToNextRow();
        } else {
            currentView = pageItems[selectedIndex];
            currentView.setSelected(true);
            return true;
        }
    }

    @Override
    public boolean KeyLeft() {
        int newSelectedIndex;
        if (currentView != null) {
            currentView.setSelected(false);
        }

        // While focus is in the rows, horizontal moves belong to them.
        if (hasExpandData && atTop) {
            return moveLeft();
        }

        // A PageItemView reports its slot; any other view counts as the history slot.
        if (currentView != null) {
            selectedIndex = currentView instanceof PageItemView ? ((PageItemView) currentView).getIndex() : historyIndex;
        }
        // Slots 0 and 5 are the left edge and a negative index means no selection, so the key is
        // not consumed and the current view stays deselected.
        if (selectedIndex <= 0 || selectedIndex == 5) {
            return false;
        }

        if (currentView != null) {
            currentView.setSelected(false);
        }
        // Left of slot 3 is the tall slot 0; other slots step to their numeric predecessor.
        if (selectedIndex == 3) {
            newSelectedIndex = 0;
        } else {
            newSelectedIndex = selectedIndex - 1;
        }
        selectedIndex = newSelectedIndex;
        currentView = pageItems[selectedIndex];
        currentView.setSelected(true);
        return true;
    }

    @Override
    public boolean KeyRight() {
        int newSelectedIndex;
        if (currentView != null) {
            currentView.setSelected(false);
        }

        if (hasExpandData && atTop) {
            return moveRight();
        }

        if (currentView != null) {
            selectedIndex = currentView instanceof PageItemView ? ((PageItemView) currentView).getIndex() : historyIndex;
        }
        if (selectedIndex < 0) {
            return false;
        }

        // Slots 2, 4 and 8 end their rows; elsewhere the next slot is the right neighbour,
        // including 0 to 1.
        if (selectedIndex == 2 || selectedIndex == 4) {
            return false;
        }

        if (selectedIndex == 8) {
            return false;
        }
        if (currentView != null) {
            currentView.setSelected(false);
        }
        newSelectedIndex = selectedIndex + 1;
        selectedIndex = newSelectedIndex;
        currentView = pageItems[selectedIndex];
        currentView.setSelected(true);
        return true;
    }

    @Override
    public boolean KeyTop() {
        if (currentView != null && currentView instanceof HistoryItemView) {
            boolean ret = ((HistoryItemView) pageItems[selectedIndex]).KeyTop();
            if (ret) {
                return true;
            }
        }

        int newSelectedIndex;

        if (currentView != null) {
            currentView.setSelected(false);
        }

        // In the rows, up goes to row navigation; from rowIndex 0 the last tile slot is selected
        // again before the call.
        if (hasExpandData && atTop) {
            if (rowIndex == 0) {
                currentView = pageItems[selectedIndex];
                currentView.setSelected(true);
            }
            return moveToPrevRow();
        } else {
            // Resetting here keeps a stale pending index of 9 or more from sending a later
            // KeyBottom into the rows.
            pendingIndex = 0;
        }

        if (selectedIndex < 0) {
            return false;
        }

        // Slots 0 to 2 form the top row, where integer division by 3 gives 0, so the key is not
        // consumed.
        if (selectedIndex / 3 <= 0) {
            return false;
        }

        if (currentView != null) {
            currentView.setSelected(false);
        }

        // Up maps 3 and 4 to 1 and 2, 5 and 6 to the tall slot 0 above them, 7 and 8 to 3 and 4.
        if (selectedIndex <= 4) {
            newSelectedIndex = selectedIndex - 2;
        } else if (selectedIndex <= 6) {
            newSelectedIndex = 0;
        } else {
            newSelectedIndex = selectedIndex - 4;
        }
        selectedIndex = newSelectedIndex;
        currentView = pageItems[selectedIndex];
        currentView.setSelected(true);

        return true;
    }

    @Override
    public void onFocusEnter(int direction, int pageType, RowContainerView oldView, boolean hasFocus) {
        // Direction 0 enters at the large item and 1 at the top-right item 2; any other direction
        // keeps the last index, or enters at the large item when none is selected.
        if (direction == 0) {
            selectedIndex = 0;
        } else if (direction == 1) {
            selectedIndex = 2;
        } else if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        for (int i = 0; i < 9; ++i) {
            if (pageItems[i] != null) {
                pageItems[i].setSelected((hasFocus && i == selectedIndex));
            }
        }
        // The chosen slot becomes currentView and is selected even when hasFocus is false.
        currentView = pageItems[selectedIndex];
        currentView.setSelected(true);
    }

    public void applyPageStatus(boolean hasFocus) {
        setPageItemStatus(hasFocus);
    }

    @Override
    public boolean isFocusGroup() {
        return super.isFocusGroup();
    }

    @Override
    public View getCurrentView() {
        // A history tile reports its inner current view, matching what setSelected(true) stores.
        if (currentView != null) {
            if (currentView instanceof HistoryItemView) {
                return ((HistoryItemView) currentView).getCurrentView();
            } else {
                return currentView;
            }
        } else {
            return null;
        }
    }

    public int getRecordIndex() {
        return historyIndex;
    }

    @Override
    public void refreshData() {
        // The selection mark is cleared and reset to slot 0 only when something was selected;
        // scrolling always returns to the origin.
        if (selectedIndex != -1) {
            pageItems[selectedIndex].setSelected(false);
            selectedIndex = 0;
        }
        smoothScrollTo(0, 0);
    }

    @Override
    public void resetRowIndex() {
        // Leaves the rows, clears the pending move and selects slot 0.
        super.resetRowIndex();
        //clear original state
        smoothScrollTo(0, 0);
        atTop = false;
        if (currentView != null) {
            currentView.setSelected(false);
        }
        selectedIndex = 0;
        pendingIndex = 0;
        currentView = pageItems[selectedIndex];
        currentView.setSelected(true);
    }

    @Override
    public boolean isScrollable() {
        // Only scrollable while focus is in the rows.
        return atTop;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Bounds are recomputed from the last onMeasure sizes on every layout pass.
        layoutItems();

        for (int i = 0; i < 9; ++i) {
                pageItems[i].layout(itemBounds[i].left,
                        itemBounds[i].top,
                        itemBounds[i].right,
                        itemBounds[i].bottom);
        }

        int rowCount = 0;
        if (rowViews != null) {
            rowCount = rowViews.length;
        }

        for(int i = 0; i < rowCount; ++i) {
                rowViews[i].layout(rowBounds[i].left,
                        rowBounds[i].top,
                        rowBounds[i].right,
                        rowBounds[i].bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // topMargin scales with height against 1080 and every other size with width against 1920,
        // so tiles keep their aspect: at 1920 wide, large 820x500, small 400x240, gaps 20, and
        // leftOffset 130 centres a 1660-wide block.
        topMargin = viewHeight * 70 / 1080;
        contentWidth3 = viewWidth * 1700 / 1920;
        mediumWidth = viewWidth * 800 / 1920;
        smallItemWidth = viewWidth * 400 / 1920;
        smallItemHeight = viewWidth * 240 / 1920;
        largeItemWidth = viewWidth * 820 / 1920;
        largeItemHeight = viewWidth * 500 / 1920;
        columnGap = viewWidth * 20 / 1920;
        rowGap = viewWidth * 20 / 1920;
        leftOffset = (viewWidth - viewWidth * 1660 / 1920) / 2;

        for (int i = 0; i < 9; ++i) {
            if (i == 0) {
                // Tiles are measured exactly at nominal size plus padding on both sides, the inset
                // layoutItems removes.
                itemWidths[i] = largeItemWidth + paddingLeft * 2;
                itemHeights[i] = largeItemHeight + paddingLeft * 2;
            } else {
                itemWidths[i] = smallItemWidth + paddingLeft * 2;
                itemHeights[i] = smallItemHeight + paddingLeft * 2;
            }

                pageItems[i].measure(MeasureSpec.makeMeasureSpec(itemWidths[i], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeights[i], MeasureSpec.EXACTLY));
        }

        int rowCount = 0;
        if (rowViews != null) {
            rowCount = rowViews.length;
        }

        for (int k = 0; k < rowCount; ++k) {
            // Each row is measured unconstrained to learn its natural size, then again exactly at
            // that size for layoutItems.
            rowViews[k].measure(MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED));
            // index+9 keeps row indices apart from the page items (index 0..8)
            rowViews[k].setIndex(k + 9);

            rowLefts[k] = rowViews[k].getMeasuredWidth();
            rowWidths[k] = rowViews[k].getMeasuredHeight();

                rowViews[k].measure(MeasureSpec.makeMeasureSpec(rowLefts[k], MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(rowWidths[k], MeasureSpec.EXACTLY));
        }
    }

    public void setCurIndex(int index) {
        // Sets the index only; no view's selected state or currentView changes.
        selectedIndex = index;
    }

    public void setData(HomePagerBaseResult indata) {
        // Null or empty input is ignored, keeping the previous data and views.
        if (indata == null || indata.data == null || indata.data.length <= 0) {
            return;
        }

        baseResult = indata;

        int dataCount = indata.data.length;
        for (int index = 0; index < dataCount; ++index) {
            // Entries beyond the nine slots are dropped.
            if (index >= 9) {
                break;
            }
            View view = pageItems[index];
            // A "history" entry in a slot that still holds a PageItemView, or another entry in the
            // slot of the HistoryItemView, rebuilds all nine items with the HistoryItemView at the
            // history entry's slot, if any. initItems replays baseResult through setData, which
            // now finds the slots matching and does not rebuild again, so the outer loop stops here.
            boolean history = "history".equals(indata.data[index].showType);
            if(history != (view instanceof HistoryItemView)) {
                historyIndex = history ? index : -1;
                initItems(context, null, -1);
                refreshLayout();
                break;
            }
            // History entries bind nothing here; page entries are bound and stored as the view's
            // tag.
            if(!history) {
                ((PageItemView)view).setData(indata.data[index]);
                view.setTag(indata.data[index]);
            }

        }

        // Runs this class's setSelected(true), selecting the current or first slot.
        setSelected(true);
    }

    public void setExpendData(HomePagerExpandBaseResult indata) {
        if (indata == null || indata.data == null || indata.data.length <= 0) return;

        // Only the first non-empty call takes effect; later calls return even with different data.
        if (hasExpandData) {
            return;
        } else {
            hasExpandData = true;
        }

        expandData = indata.data;
        removeRows();

        int rowCount = expandData.length;

        initRows(rowCount);
        int curIndex = 0;

        for (int row = 0; row < rowCount; ++row) {
            rowViews[row] = new HomeExpandLayout(context);
            rowBounds[row] = new Rect();
            addView(rowViews[row]);
            rowViews[row].setData(expandData[row]);

            itemCount += rowViews[row].getChildItemCount();

            int rowItemCount = rowViews[row].getChildItemCount();
            // Items get consecutive indices across all rows starting at 0, advancing even for
            // empty positions, and share the tiles' click dispatcher.
            for (int col = 0; col < rowItemCount; ++col) {
                if (rowViews[row].items[col] != null) {
                    rowViews[row].items[col].setIndex(curIndex);
                    rowViews[row].items[col].setOnClickListener(itemClickDispatcher);
                }
                curIndex++;
            }
        }
    }

    public void setPageItemStatus(boolean hasFocus) {
        // Only PageItemView slots receive the flag; a history tile is skipped.
        for (View view : pageItems) {
            if (view instanceof PageItemView)
                ((PageItemView) view).setPageItemSelected(hasFocus);
        }
    }

    @Override
    public void setSelected(boolean hasFocus) {
        if(currentView != null){
            selectedIndex = currentView instanceof PageItemView ? ((PageItemView) currentView).getIndex() : historyIndex;
        }
        if (hasFocus) {
            if(selectedIndex < 0 ) {
                selectedIndex = 0;
            }
            // For the history slot, selection lands on the HistoryItemView's inner current view
            // rather than the container.
            if (selectedIndex == historyIndex) {
                currentView = ((HistoryItemView) pageItems[selectedIndex]).getCurrentView();
            } else {
                currentView = pageItems[selectedIndex];
            }

            if(currentView != null){
                currentView.setSelected(true);
            }
        } else {
            // Losing focus clears the index and currentView, then marks every slot except 0 as
            // deselected.
            if (selectedIndex >= 0) {
                if(currentView != null){
                    currentView.setSelected(false);
                }
            }
            selectedIndex = -1;
            currentView = null;
            for (int i = 0; i < 9; ++i) {
                if (pageItems[i] != null && i != 0) {
                    if (pageItems[i] != null) {
                        if (pageItems[i] instanceof PageItemView)
                            ((PageItemView) pageItems[i]).pageDeselected = true;
                        else {
                            ((HistoryItemView) pageItems[i]).pageDeselected = true;
                        }
                    }
                }
            }
        }
    }
}
