/*
 * Shows five PageItemView tiles and, once expansion data arrives, HomeExpandLayout rows stacked
 * below them. Tile 0 is large, spans two rows on the left, and sits beside a two-by-two block of
 * squares (1 and 2 on top, 3 and 4 below). The Key* methods move selectedIndex and the inherited
 * currentView through this shape. measureViews derives sizes, onMeasure measures children at them,
 * layoutChildren stores rectangles and onLayout places children there. After expansion, pressing
 * down from the grid's bottom sets the inherited atTop flag, and keys go to the inherited row
 * movement methods until resetRowIndex clears it.
 */
package com.sysato.tv.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.models.api.HomePagerExpandBaseResult;
import com.sysato.tv.view.HomeExpandLayout;
import com.sysato.tv.view.item.BaseMenuItemView;
import com.sysato.tv.view.item.PageItemView;

public class FiveItemHomePagerView extends RowContainerView {
    private static final String TAG = "c";

    HomePagerBaseResult   homeData   = null;
    /**
     * Tile index equals slot: 0 is the large tile, 1 and 2 are the top squares, and 3 and 4 are
     * the bottom squares.
     */
    PageItemView[]     itemViews = null;
    Rect[]             itemBounds = null;
    int[]              itemWidths;
    int[]              itemHeights;
    int                 smallItemSize;
    int                 wideItemWidth;
    int                largeItemHeight;
    int                 bannerWidth;
    int                 bannerHeight;
    int                itemGap;
    int                      margin;
    private int              expandedGap;
    /**
     * Left inset of tile 1's background. It is added on both sides of every tile size and
     * subtracted from each position so the content lands on the grid.
     */
    int                 itemPadding;
    /**
     * Copy of isSelected from the latest onFocusEnter call.
     */
    boolean hasFocus = false;
    private HomePagerExpandBaseResult.Data[] expandData;

    /**
     * Size class per tile: 1 is wideItemWidth by largeItemHeight (tile 0 only), and 2 is a
     * smallItemSize square.
     */
    private static final int[] ROW_TYPES = new int[] {1,
            2, 2, 2, 2};

    int firstColumnX;
    int topMargin;
    private boolean     expanded;

    private int viewWidth;
    private int viewHeight;

    /**
     * Starts at -1 in the constructor, meaning nothing is selected.
     */
    int selectedIndex;

    public FiveItemHomePagerView(Context context) {
        this(context, null);
    }

    public FiveItemHomePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        itemViews = new PageItemView[5];
        itemBounds = new Rect[5];
        itemWidths = new int[5];
        itemHeights = new int[5];

        for (int i = 0; i < 5; i++) {
            itemViews[i] = new PageItemView(context);
            itemViews[i].setIndex(i);
            itemViews[i].setOnClickListener(itemClickDispatcher);
            addView(itemViews[i]);
            itemBounds[i] = new Rect();
        }
        Rect padding = new Rect();
        itemViews[1].getBackground().getPadding(padding);
        itemPadding = padding.left;
        selectedIndex = -1;
    }

    @Override
    public boolean KeyBottom() {
        if (currentView != null) {
            currentView.setSelected(false);
        }
        // the first item spans both rows, so it counts as being in the last row
        boolean isInLastRow = false;

        if((selectedIndex / 3) >= 1)
            isInLastRow = true;

        if (selectedIndex == 0) {
            isInLastRow = true;
        }


        // After expansion, pressing down from tile 0, 3 or 4 hands control to the expansion rows
        // through atTop.
        if(expanded && isInLastRow)
            atTop = true;


        if (expanded && atTop) {
            return moveToNextRow();
        } else if (isInLastRow) {
            // Without expansion, the last row keeps its selection and returns false so the key can
            // be handled elsewhere.
            if (currentView != null) {
                currentView.setSelected(true);
            }
            return false;
        } else {
            if (currentView != null) {
                currentView.setSelected(false);
            }
            selectedIndex += 2;
            currentView = itemViews[selectedIndex];
            currentView.setSelected(true);
            return true;
        }
    }

    @Override
    public boolean KeyLeft() {
        if (currentView != null) {
            currentView.setSelected(false);
        }
        if (expanded && atTop) {
            return moveLeft();
        } else {
            if (currentView != null) {
                if (currentView instanceof PageItemView) {
                    selectedIndex = ((PageItemView) currentView).getIndex();
                }else {
                    selectedIndex = 0;
                }
            }
            if (selectedIndex <= 0) {
                return false;
            } else {
                if (currentView != null) {
                    currentView.setSelected(false);
                }
                if (selectedIndex == 3) {
                    selectedIndex = 0;
                } else {
                    selectedIndex--;
                }
                currentView = itemViews[selectedIndex];
                currentView.setSelected(true);
                return true;
            }
        }
    }

    @Override
    public boolean KeyRight() {
        boolean processed = false;
        if(currentView != null)
            currentView.setSelected(false);

        if(expanded && atTop)
            return moveRight();
        if(currentView!= null ){
            if(currentView instanceof PageItemView)
                selectedIndex = ((PageItemView) currentView).getIndex();
            else selectedIndex = 0;
        }

        if(selectedIndex < 0){
            return false;
        }

        if(!(selectedIndex == 2 || selectedIndex == 4 ))
        {
            if(currentView != null)
                currentView.setSelected(false);

            selectedIndex++;

            currentView = itemViews[selectedIndex];
            currentView.setSelected(true);

            processed = true;
        }

        return processed;
    }

    @Override
    public boolean KeyTop() {
        if (currentView != null) {
            currentView.setSelected(false);
        }

        if (expanded && atTop) {
            // When rowIndex is 0, the tile at selectedIndex is selected again before
            // moveToPrevRow, so selectedIndex must be 0 to 4 here.
            if (rowIndex == 0) {
                currentView = itemViews[selectedIndex];
                currentView.setSelected(true);
            }
            return moveToPrevRow();
        } else {// 说明跨行
            if (currentView != null) {
                if (currentView instanceof PageItemView) {
                    selectedIndex = ((PageItemView) currentView).getIndex();
                } else {
                    selectedIndex = 0;
                }
            }
            if (selectedIndex < 0) {
                return false;
            }
            // Indices 0 to 2 give 0 and have no tile above them. Indices 3 and 4 move up two, to 1
            // and 2.
            int numsForEachCol = selectedIndex / 3;

            if (numsForEachCol <= 0) {
                return false;
            } else {
                if (currentView != null) {
                    currentView.setSelected(false);
                }
                selectedIndex = selectedIndex - 2;
                currentView = itemViews[selectedIndex];
                currentView.setSelected(true);
                return true;
            }

        }
    }

    @Override
    public void measureViews() {
        super.measureViews();

        itemGap = (VIEW_HEIGHT * 20 / 1080);


        topMargin = VIEW_HEIGHT * 20 / 1080;
        firstColumnX  = (realUnitWidth * 502 / 8000);
        smallItemSize  = (screenWidth  * 1326 / 8000);
        wideItemWidth = screenWidth * 1326 / 8000 * 3 + ((screenWidth * 12) / 838);
        // Two small rows plus one gap, so 2 * 318 + 20 = 656 at 1920 px, which lines tile 0's
        // bottom up with the bottom squares.
        largeItemHeight = smallItemSize * 2 + itemGap;
        bannerWidth     = baseUnitWidth * 198 / 838;
        bannerHeight    = baseUnitWidth * 118 / 838;
        margin          = screenWidth * 40 / 1920;
        expandedGap     = (VIEW_HEIGHT * 70 / 1080);

        // Each tile size gains twice itemPadding.
        for (int i = 0; i < 5; i++) {
            if (ROW_TYPES[i] == 2) {
                itemWidths[i] = smallItemSize +  (itemPadding << 1);
                itemHeights[i] = smallItemSize + (itemPadding << 1);
            } else if (ROW_TYPES[i] == 1) {
                itemWidths[i] = wideItemWidth +  (itemPadding << 1);
                itemHeights[i] = largeItemHeight + (itemPadding << 1);
            }
        }
    }

    @Override
    public void onFocusEnter(int from, int index, RowContainerView last, boolean isSelected) {
        if (from == 0) {
            selectedIndex = 0;
        } else if (from == 1) {
            selectedIndex = 2;
        }
        if (last != null) {
            last.getCurrentRow();
        }

        for (int i = 0; i < 5; i++) {
            if(itemViews[i] != null) {
                itemViews[i].setSelected(isSelected && i == selectedIndex);
                itemViews[i].setPageItemSelected(isSelected);
            }

        }
        currentView = itemViews[selectedIndex];

        this.hasFocus = isSelected;
        Log.e("video_play", "setCurrentItem: isSelected=" + isSelected);
    }



    public void setPageStatus(boolean focus) {
        setPageItemStatus(focus);
    }

    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        int itemTop = topMargin * 2 - itemPadding;
        int maxRowBottom = 0;
        int curItemIndex = 0;
        for (int i = 0; i < 2; i++) {
            int itemLeft =firstColumnX - itemPadding;
            for (int j = 0; j < 3 && curItemIndex <= 4; j++,curItemIndex++) {
                if (itemBounds[curItemIndex] != null) {
                    if (curItemIndex == 3) {
                        itemLeft = itemLeft + wideItemWidth + itemGap ;
                    }
                    itemBounds[curItemIndex].left = itemLeft;
                    itemBounds[curItemIndex].right = itemBounds[curItemIndex].left + itemWidths[curItemIndex];
                    itemBounds[curItemIndex].top = itemTop;
                    itemBounds[curItemIndex].bottom = itemBounds[curItemIndex].top + itemHeights[curItemIndex];
                    // Ends as tile 4's bottom, where the expansion rows start.
                    maxRowBottom = itemBounds[curItemIndex].bottom;
                }
                itemLeft += itemWidths[curItemIndex] + itemGap - (itemPadding << 1);
            }
            itemTop += (smallItemSize + itemGap);
        }

        int count = rowViews != null ? rowViews.length : 0;
        // Rows stack from x 0 at their measured size: rowLefts holds widths and rowWidths holds
        // heights, as onMeasure fills them.
        int rowTop = maxRowBottom + topMargin;
        for (int i = 0; i < count; i++) {
            rowBounds[i].left = 0;
            rowBounds[i].top = rowTop;
            rowBounds[i].right = rowBounds[i].left + rowLefts[i];
            rowBounds[i].bottom = rowBounds[i].top + rowWidths[i];
            rowTop += rowWidths[i];
            // Example: bottom 1300, expandedGap 70 and viewHeight 1080 give 1300 + 140 - 1080 =
            // 360, and results below 0 become 0.
            rowScrollY[i] = Math.max(0, rowBounds[i].bottom + expandedGap * 2 - viewHeight);
        }

    }

    @Override
    public boolean isInteractive() {
        return super.isInteractive();
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        super.dispatchSetSelected(selected);
    }

    @Override
    public int getCurrentRow() {
        return selectedIndex / 3;
    }

    @Override
    public View getCurrentView() {
        if (currentView != null) {
            return currentView;
        }
        return null;
    }

    @Override
    public void refreshData() {
        if (selectedIndex != -1) {
            itemViews[selectedIndex].setSelected(false);
            selectedIndex =0;
        }
        smoothScrollTo(0, 0);
    }

    @Override
    public void resetRowIndex() {
        super.resetRowIndex();

        smoothScrollTo(0, 0);
        atTop = false;


        if (currentView != null) {
            currentView.setSelected(false);
        }
        selectedIndex = 0;
        currentView = itemViews[selectedIndex];
        currentView.setSelected(true);
    }

    @Override
    public boolean isScrollable() {
        return atTop;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r ,b);
        for (int i = 0; i < 5; i++) {
            if (itemViews[i] != null)
                itemViews[i].layout(itemBounds[i].left, itemBounds[i].top, itemBounds[i].right, itemBounds[i].bottom);
        }

        int count = rowViews != null ? rowViews.length : 0;
        for (int i = 0; i < count; i++) {
            rowViews[i].layout(rowBounds[i].left, rowBounds[i].top, rowBounds[i].right, rowBounds[i].bottom);
        }
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < 5; i++) {
            if (itemViews[i] != null)
                itemViews[i].measure(MeasureSpec.makeMeasureSpec(itemWidths[i], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeights[i], MeasureSpec.EXACTLY));
        }


        int count = rowViews != null ? rowViews.length : 0;
        for (int i = 0; i < count; i++) {
            rowViews[i].measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowLefts[i] = rowViews[i].getMeasuredWidth();
            rowWidths[i] = rowViews[i].getMeasuredHeight();
            rowViews[i].measure(MeasureSpec.makeMeasureSpec(rowLefts[i], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowWidths[i], MeasureSpec.EXACTLY));
        }
    }

    /**
     * Binds entries in order only when there are at most five. With six or more, the loop breaks
     * on its first pass and no tile is bound. Each tile's tag is its position as an Integer, not
     * the data object.
     */
    public void setData(HomePagerBaseResult data) {
        if (data != null && data.data != null && data.data.length > 0) {
            homeData = data;
            int count = data.data.length;
            for (int i = 0; i < count; i++)
            {
                if (count > 5) {
                    break;
                }
                PageItemView iv = itemViews[i];
                iv.setData(data.data[i]);
                iv.setTag(i);
            }
        }
    }

    public void clear() {
    }

    /**
     * Only the first call with a non-empty array takes effect, because expanded then stays true.
     * Expansion items are numbered across all rows from 0, counting null slots, and share
     * itemClickDispatcher with the tiles.
     */
    public void setExpendData(HomePagerExpandBaseResult expendData) {
        if (expendData != null && expendData.data != null && expendData.data.length > 0) {
            if (!expanded) {
                expanded = true;
                this.expandData = expendData.data;
                removeRows();
                int count = expandData !=null?expandData.length:0;
                int itemIndex = 0;
                initRows(count);

                for (int i = 0; i < count; i++) {
                    rowViews[i] = new HomeExpandLayout(context);
                    rowBounds[i] = new Rect();
                    addView(rowViews[i]);
                    rowViews[i].setData(expandData[i]);
                    itemCount+=rowViews[i].getChildItemCount();
                    int childItemCount = rowViews[i].getChildItemCount();
                    for(int j=0;j<childItemCount;j++){
                        BaseMenuItemView view = rowViews[i].items[j];
                        if(view != null){
                            view.setIndex(itemIndex);
                            view.setOnClickListener(itemClickDispatcher);
                        }
                        itemIndex++;
                    }
                }
            }
        }
    }

    public void setPageItemStatus(boolean itemSelected) {
        for (PageItemView item : itemViews) {
            item.setPageItemSelected(itemSelected);
        }
    }

    @Override
    public void setSelected(boolean hasFocus) {
        if (currentView != null) {
            if (currentView instanceof PageItemView) {
                selectedIndex = ((PageItemView) currentView).getIndex();
            }else {
                if (!hasFocus) {
                    currentView.setSelected(false);
                }
                selectedIndex = 0;
            }
            currentView = itemViews[selectedIndex];
        }
        // Losing focus sets the selection to -1 and null and dims tiles 1 to 4 but not tile 0.
        // Gaining focus selects the tile at selectedIndex, defaulting to 0.
        if (!hasFocus) {
            if (selectedIndex >= 0 && currentView != null) {
                currentView.setSelected(false);
            }
            selectedIndex = -1;
            currentView = null;

            for (int i = 0; i < 5; i++)
            {
                if (itemViews[i] != null && i != 0 && itemViews[i] != null) {
                    itemViews[i].dimmed = true;
                }
            }
        } else {
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            currentView = itemViews[selectedIndex];
            if (currentView != null) {
                currentView.setSelected(true);
            }
        }
    }
}
