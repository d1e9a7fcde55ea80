/*
 * Lays out a fixed grid of item views, getColumnNum() columns by getRowNum() rows, stored as
 * itemViews[column][row] with matching itemRects, on top of the loading, error and empty-content
 * views inherited from RowContainerView. Setup depends on order: initItemViews creates the cells,
 * initRects allocates their rects, measureViews derives itemHeight from the container height and
 * itemWidth from the first cell, and layoutChildren spreads the columns evenly before onLayout
 * applies the rects. Selection is kept as selectedColumn and selectedRow, with -1 meaning none.
 * The Key handlers shift these indices, and moveSelection clears every cell and marks only the
 * chosen one as selected.
 */
package com.sysato.tv.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public abstract class GridContainerView extends RowContainerView {

    /**
     * Indexed [column][row] and filled by initItemViews; the measure, layout and visibility loops
     * all read it, so none of them may run before it exists.
     */
    public View itemViews[][];
    protected Rect contentPadding;
    protected int itemPadding, itemWidth, itemHeight;
    /**
     * A value of -1 in either index means no cell is selected; getCurrentView, setSelected,
     * isSelectionLost and moveSelection all test for that.
     */
    protected int selectedColumn = -1, selectedRow = -1;
    /**
     * Same [column][row] shape as itemViews; the values are computed in layoutChildren and applied
     * to the cells in onLayout.
     */
    protected Rect itemRects[][];

    public GridContainerView(Context context) {
        super(context);
    }

    // direct: 0 上, 1 下, 2 左, 3 右
    private boolean moveSelection(int direct, boolean isMoving) {
        // Every cell is cleared first, so at most one cell is selected afterwards. The method
        // returns true on every path, so Key handlers that return its result report the key as
        // handled whenever they move.
        boolean result = false;
        int columnNum = getColumnNum();
        int rowNum = getRowNum();
        for (int i = 0; i < columnNum; i++) {
            for (int j = 0; j < rowNum; j++) {
                itemViews[i][j].setSelected(false);
            }
        }
        // With either index at -1 the call only clears the grid, which is what setSelected(false)
        // relies on.
        if (selectedColumn >= 0 && selectedRow >= 0) {
            // 处于错过焦点状态，按某个方向键重新定位焦点
            if (isSelectionLost()) {
                // Down while the selection is lost: the row is kept and its columns are scanned
                // from the last one leftwards. For example, with 4 columns, columns 3, 2, 1 and 0
                // are checked and the first shown cell becomes selectedColumn. If no cell is
                // shown, the row moves up by one.
                if (direct == 1) {
                    for (int i = columnNum - 1; i >= 0; i--) {
                        result = itemViews[i][selectedRow].isShown();
                        if (result) {
                            selectedColumn = i;
                            break;
                        }
                    }
                    if (!result) {
                        selectedRow--;
                    }
                } else if (direct == 3) {
                    // Right while the selection is lost: the row steps up, never below 0, and once
                    // it is 0 the column also steps left, never below 0.
                    if (--selectedRow < 0) {
                        selectedRow = 0;
                    }
                    if (selectedRow == 0)
                        selectedColumn--;
                    if (selectedColumn < 0)
                        selectedColumn = 0;
                }
            }
            // When isMoving is false, every cell is left unselected.
            if (isMoving) {
                itemViews[selectedColumn][selectedRow].setSelected(true);
            }
        }
        return true;
    }

    @Override
    public boolean KeyBottom() {
        boolean result = true;
        // The last reachable row index is min(getTotalRow(), getRowNum()) - 1. For example, 3
        // visible rows but 2 rows of data stop the selection at row 1, and false is returned with
        // nothing changed.
        if (selectedRow >= Math.min(getTotalRow(), getRowNum()) - 1) {
            result = false;
        } else {
            selectedRow++;
            result = moveSelection(1, true);
        }
        return result;
    }

    @Override
    public boolean KeyLeft() {
        boolean result;
        // At the first column the key is reported as unhandled and the selection stays where it
        // is.
        if (selectedColumn == 0) {
            result = false;
        } else {
            selectedColumn--;
            result = moveSelection(2, true);
        }
        return result;
    }

    @Override
    public boolean KeyRight() {
        boolean result;
        // Mirrors KeyLeft: at the last column, getColumnNum() - 1, false is returned and nothing
        // moves.
        if (selectedColumn == getColumnNum() - 1) {
            result = false;
        } else {
            selectedColumn++;
            result = moveSelection(3, true);
        }
        return result;
    }

    @Override
    public boolean KeyTop() {
        boolean result = true;
        if (selectedRow == 0) {
            result = false;
        } else {
            selectedRow--;
            result = moveSelection(0, true);
        }
        return result;
    }

    @Override
    public void measureViews() {
        super.measureViews();
        contentPadding = new Rect();
        initContentPadding(contentPadding);
        itemPadding = getItemLinePadding();
        // Rows share the inner height left after padding above, below and between them. With
        // height 600, top and bottom contentPadding of 20, itemPadding 10 and 2 rows: (600 - 40 -
        // 3 * 10) / 2 = 265.
        itemHeight = (height - contentPadding.top - contentPadding.bottom - (getRowNum() + 1) * itemPadding) / getRowNum();
        // Only the first cell is measured, with unspecified width and exact height, and its width
        // is used for every column.
        itemViews[0][0].measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
        itemWidth = itemViews[0][0].getMeasuredWidth();
    }

    @Override
    public void onFocusEnter(int direct, int srcArgs, RowContainerView src, boolean isMoving) {
        // The row comes from the source container's current row, or 0 when there is no source.
        // Direct 0 starts at the first column, direct 1 at the last, and any other value keeps the
        // previous column. srcArgs is then handed to moveSelection as its direction code.
        selectedRow = src == null ? 0 : src.getCurrentRow();
        if (direct == 0) {
            selectedColumn = 0;
        } else if (direct == 1) {
            selectedColumn = getColumnNum() - 1;
        }
        moveSelection(srcArgs, isMoving);
    }

    @Override
    public void initItemViews(Context context) {
        super.initItemViews(context);
        int columnNum = getColumnNum();
        int rowNum = getRowNum();
        itemViews = new View[columnNum][rowNum];
        for (int i = 0; i < columnNum; i++) {
            for (int j = 0; j < rowNum; j++) {
                itemViews[i][j] = createItemView(context);
            }
        }
    }

    protected void initContentPadding(Rect contentPadding) {

    }

    /**
     * Called columnNum * rowNum times from initItemViews, once for each cell.
     */
    protected abstract View createItemView(Context context);

    @Override
    public void addChildViews() {
        int columnNum = getColumnNum();
        int rowNum = getRowNum();
        for (int i = 0; i < columnNum; i++) {
            for (int j = 0; j < rowNum; j++) {
                addView(itemViews[i][j]);
            }
        }
        // Grid cells are added before the inherited state views, so the state views get the higher
        // child indices.
        super.addChildViews();
    }

    @Override
    public void layoutChildren(boolean changed, int left, int top, int right, int bottom) {
        super.layoutChildren(changed, left, top, right, bottom);
        int columnNum = getColumnNum();
        int rowNum = getRowNum();
        // Leftover width is split into columnNum + 1 equal gaps, one before each column and one
        // after the last. With width 1000, no padding and 3 columns of 200: (1000 - 600) / 4 =
        // 100, giving lefts of 100, 400 and 700.
        int padding = (width - contentPadding.left - contentPadding.right - columnNum * itemWidth) / (columnNum + 1);
        for (int i = 0; i < columnNum; i++) {
            for (int j = 0; j < rowNum; j++) {
                itemRects[i][j].left = contentPadding.left + padding + i * (itemWidth + padding);
                itemRects[i][j].right = itemRects[i][j].left + itemWidth;
                // Vertical spacing uses the fixed itemPadding from measureViews rather than a
                // computed gap.
                itemRects[i][j].top = contentPadding.top + itemPadding + j * (itemHeight + itemPadding);
                itemRects[i][j].bottom = itemRects[i][j].top + itemHeight;
            }
        }
    }

    @Override
    public void initRects() {
        super.initRects();
        int columnNum = getColumnNum();
        int rowNum = getRowNum();
        itemRects = new Rect[columnNum][rowNum];
        for (int i = 0; i < columnNum; i++) {
            for (int j = 0; j < rowNum; j++) {
                itemRects[i][j] = new Rect();
            }
        }
    }

    @Override
    public void showErrorView() {
        setItemsVisibility(View.GONE);
        super.showErrorView();
    }

    @Override
    public void hideStateViews() {
        // Resets to the top-left cell: moveSelection with isMoving false only clears all cells,
        // and then [0][0] is selected directly.
        setItemsVisibility(View.VISIBLE);
        selectedColumn = 0;
        selectedRow = 0;
        moveSelection(-1, false);
        itemViews[0][0].setSelected(true);
        super.hideStateViews();
    }

    protected abstract int getColumnNum();

    @Override
    public int getCurrentRow() {
        return selectedRow;
    }

    @Override
    public View getCurrentView() {
        // While the error view is shown, the container itself is returned instead of a cell, as it
        // also is when nothing is selected.
        if (errorView.isShown()) {
            return this;
        }
        return selectedColumn >= 0 && selectedRow >= 0 ? itemViews[selectedColumn][selectedRow] : this;
    }

    protected int getItemLinePadding() {
        return 0;
    }

    protected abstract int getRowNum();

    protected abstract int getTotalRow();

    @Override
    public void showLoadingView() {
        setItemsVisibility(View.GONE);
        super.showLoadingView();
    }

    @Override
    public void showContentView() {
        setItemsVisibility(View.GONE);
        super.showContentView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int columnNum = getColumnNum();
        int rowNum = getRowNum();
        for (int i = 0; i < columnNum; i++)
            for (int j = 0; j < rowNum; j++)
                itemViews[i][j].layout(itemRects[i][j].left, itemRects[i][j].top,
                        itemRects[i][j].right, itemRects[i][j].bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int columnNum = getColumnNum();
        int rowNum = getRowNum();
        // Every cell is forced to the itemWidth by itemHeight size found in measureViews,
        // replacing the unspecified width used there for the first cell.
        for (int i = 0; i < columnNum; i++)
            for (int j = 0; j < rowNum; j++)
                itemViews[i][j].measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public void removeAllViews() {
        // Dropping the selection here means a later setSelected(true) starts again at [0][0].
        selectedColumn = -1;
        selectedRow = -1;
        super.removeAllViews();
    }

    @Override
    public void setSelected(boolean selected) {
        // This override does not call super. Passing true picks cell [0][0] only when nothing is
        // selected yet; passing false forgets the selection and clears every cell.
        if (selected) {
            if (selectedColumn < 0 || selectedRow < 0) {
                selectedColumn = 0;
                selectedRow = 0;
                moveSelection(-1, true);
            }
        } else {
            if (selectedColumn >= 0 && selectedRow >= 0) {
                selectedColumn = -1;
                selectedRow = -1;
                moveSelection(-1, false);
            }
        }
    }

    private void setItemsVisibility(int visibility) {
        int columnNum = getColumnNum();
        int rowNum = getRowNum();
        for (int i = 0; i < columnNum; i++)
            for (int j = 0; j < rowNum; j++)
                itemViews[i][j].setVisibility(visibility);
    }

    protected boolean isSelectionLost() {
        // Lost means no cell is chosen, or that neither the chosen cell nor any of the content,
        // loading and error views is shown.
        return (selectedColumn < 0 || selectedRow < 0) || !(contentView.isShown() || loadingView.isShown() || errorView.isShown() ||
                itemViews[selectedColumn][selectedRow].isShown());
    }
}
