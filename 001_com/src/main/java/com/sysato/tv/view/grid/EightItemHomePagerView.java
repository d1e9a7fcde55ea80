/*
 * Shows eight PageItemView tiles as two rows of four, with HomeExpandLayout rows stacked below
 * once expansion data arrives, and moves a selection through them with the Key* methods. A tile's
 * row is index / 4 and its column is index % 4, and selectedIndex together with the inherited
 * currentView tracks which tile is selected. measureViews derives sizes from the screen width,
 * onMeasure measures children at them, layoutChildren stores one rectangle per child and onLayout
 * places children there. After expansion, pressing down from the bottom row sets the inherited
 * atTop flag, and keys then go to the inherited row movement methods until resetRowIndex clears
 * it.
 */
package com.sysato.tv.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.models.api.HomePagerExpandBaseResult;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.HomeExpandLayout;
import com.sysato.tv.view.item.BaseMenuItemView;
import com.sysato.tv.view.item.PageItemView;

public class EightItemHomePagerView extends RowContainerView {

    /**
     * Each tile's own index equals its slot, and the key handlers read it back through getIndex().
     */
    private PageItemView[] itemViews = null;

    /**
     * Size class per tile slot, read by measureViews: 0 is a square of itemWidth, and 1 is
     * bigWidth wide and itemHeight tall. Slots 3 and 6 are wide, so each row holds three squares
     * and one wide tile.
     */
    private static final int[] COLUMN_TYPES = new int[] {
            0, 0, 0, 1,
            0, 0, 1, 0 };

    private HomePagerExpandBaseResult.Data[] expandData;

    private HomePagerBaseResult.Data[]   pageData;
    private View.OnClickListener clickListener;
    private int verticalGap;
    private int rowHeight;
    private int itemWidth;
    private int bigWidth;
    private int itemHeight;
    private int leftPadding;
    private int topPadding;
    private int contentWidth2;
    private int mediumWidth;
    private int wideWidth = 0;
    private int tallHeight;
    private int tallWidth;

    public int itemGap = 0;

    /**
     * Left inset of the tile background drawable. It is added on both sides of every tile size and
     * subtracted from each position, so the tile content, not its background padding, lands on the
     * computed grid.
     */
    private int backgroundPadding;

    private int extraSize;

    private boolean expanded;

    /**
     * A value of -1 means no tile is selected, and the key handlers return false in that state.
     */
    private int selectedIndex = -1;

    private int viewWidth;
    private int viewHeight;

    private Rect[] itemBounds = null;
    private int[] itemWidths;
    private int[] itemHeights;

    public EightItemHomePagerView(Context context) {
        this(context, null);
    }

    /**
     * Every tile gets the shared itemClickDispatcher, so clicks on tiles and on expansion items go
     * through the same inherited listener.
     */
    public EightItemHomePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        itemViews = new PageItemView[8];
        itemBounds = new Rect[8];
        itemWidths = new int[8];
        itemHeights = new int[8];
        for (int i = 0; i < 8; i++) {
            itemViews[i] = new PageItemView(context);
            itemViews[i].setIndex(i);
            itemViews[i].setOnClickListener(itemClickDispatcher);
            addView(itemViews[i]);
            itemBounds[i] = new Rect();
        }

        // Only tile 0's background padding is read, and it is used for all eight tiles, so that
        // background must already exist when this line runs.
        Rect padding = new Rect();
        itemViews[0].getBackground().getPadding(padding);
        backgroundPadding = padding.left;
    }

    @Override
    public boolean KeyBottom() {
        if (selectedIndex < 0) {
            return false;
        }
        if (currentView != null) {
            currentView.setSelected(false);
        }
        // With expansion, any index from 4 to 7 gives (index / 4) + 1 = 2, so the bottom grid row
        // hands control to the expansion rows through atTop.
        if (expanded && (selectedIndex / 4) + 1 >= 2) {
            atTop = true;
        }

        if(expanded && atTop){
            return moveToNextRow();
        }else {
            if (currentView != null) {
                // currentView's own index takes priority, so the move starts from the tile
                // actually shown as selected.
                selectedIndex = ((PageItemView) currentView).getIndex();
            }
            selectedIndex = selectedIndex + 4;

            if (!expanded && (selectedIndex / 4) >= 2) {
                selectedIndex = selectedIndex - 4;
                if (currentView != null) {
                    currentView.setSelected(true);
                }
                return true;
            }

            if (selectedIndex >= 8) {
                selectedIndex = 7;
            }
            currentView = itemViews[selectedIndex];
            currentView.setSelected(true);
        }
        return true;
    }

    @Override
    public boolean KeyLeft() {
        if (expanded && atTop) {
            return moveLeft();
        } else {
            if (currentView != null) {
                selectedIndex = ((PageItemView) currentView).getIndex();
            }
            if (selectedIndex < 0) {
                return false;
            }
            if ((selectedIndex % 4) == 0) {
                return false;
            } else {
                if (currentView != null) {
                    currentView.setSelected(false);
                }
                selectedIndex--;
                currentView = itemViews[selectedIndex];
                currentView.setSelected(true);
                return true;
            }
        }
    }

    @Override
    public boolean KeyRight() {
        if (expanded && atTop) {
            return moveRight();
        }else {
            if (currentView != null) {
                selectedIndex = ((PageItemView) currentView).getIndex();
            }
            if (selectedIndex < 0) {
                return false;
            }
            if ((selectedIndex % 4) == 3) {
                return false;
            } else {
                if (currentView != null) {
                    currentView.setSelected(false);
                }
                selectedIndex++;
                if (selectedIndex >= 8) {
                    selectedIndex = 5;
                }
                currentView = itemViews[selectedIndex];
                currentView.setSelected(true);
                return true;
            }

        }
    }

    @Override
    public boolean KeyTop() {
        if (currentView != null) {
            currentView.setSelected(false);
        }

        if (expanded && atTop) {
            // When rowIndex is 0, the grid tile at selectedIndex is selected again before
            // moveToPrevRow runs, so selectedIndex must still be a valid tile index here.
            if (rowIndex == 0) {
                currentView = itemViews[selectedIndex];
                currentView.setSelected(true);
            }
            return moveToPrevRow();
        } else {
            if (currentView != null) {
                selectedIndex = ((PageItemView) currentView).getIndex();
            }
            if (selectedIndex < 0) {
                return false;
            }
            // Row 0 (indices 0 to 3) has nothing above it and returns false. Otherwise the index
            // moves up four, so 6 becomes 2.
            int upIndex = selectedIndex / 4;
            if (upIndex <= 0) {
                return false;
            } else {
                if (itemViews[selectedIndex] != null && itemViews[selectedIndex - 4] != null) {
                    selectedIndex = selectedIndex - 4;
                    currentView = itemViews[selectedIndex];
                    currentView.setSelected(true);
                    return true;
                }else {
                    return false;
                }
            }
        }
    }

    @Override
    public void measureViews() {
        super.measureViews();

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        rowHeight = (realUnitWidth * 1326 / 8000);
        itemGap = screenWidth * 20/ 1920;
        itemWidth = (screenWidth * 1326 / 8000);
        topPadding = leftPadding = screenWidth * 20/ 1920;
        verticalGap = (VIEW_HEIGHT * 70 / 1080);
        itemWidth =  BaseItemView.screenWidth  * 1326/ 8000 ;
        // With extraSize 0, bigWidth = 2 * 318 + 20 = 656 at 1920 px. A row of three squares, one
        // wide tile and three gaps then spans 954 + 656 + 60 = 1670, which matches contentWidth2.
        bigWidth = (itemWidth + extraSize) * 2 + itemGap;
        itemHeight = itemWidth;
        tallWidth = itemWidth;
        tallHeight = itemWidth * 2 + itemGap;
        wideWidth = itemWidth * 3 + itemGap * ( 2 );
        mediumWidth = itemWidth* 2 + itemGap ;
        contentWidth2 = itemWidth * 2 + wideWidth + itemGap * 2;
        // Centres the content and replaces the value set above: at 1920 px, (1920 - 1670) / 2 =
        // 125.
        leftPadding = (BaseItemView.screenWidth - contentWidth2) / 2;

        for (int i = 0; i <= 7; i++) {
            if (COLUMN_TYPES[i] == 0) {
                itemWidths[i] = itemWidth + (backgroundPadding << 1);
                itemHeights[i] = itemWidth + (backgroundPadding << 1);
            } else if (COLUMN_TYPES[i] == 1) {
                itemWidths[i] = bigWidth + (backgroundPadding << 1);
                itemHeights[i] = itemHeight + (backgroundPadding << 1);
            } else if (COLUMN_TYPES[i] == 2) {
                itemWidths[i] = tallWidth + (backgroundPadding << 1);
                itemHeights[i] = tallHeight + (backgroundPadding << 1);
            }
        }
    }

    @Override
    public void onFocusEnter(int from, int index, RowContainerView last, boolean isSelected) {
        if (from == 0) {
            selectedIndex = 0;
        } else if (from == 1) {
            selectedIndex = 3;
        }

        for (int i = 0; i < 8; i++){
            itemViews[i].setSelected(isSelected && i == selectedIndex);
        }
    }

    public void setPageStatus(boolean focus) {
        setPageItemStatus(focus);
    }

    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        int itemTop = topPadding * 2 - backgroundPadding;
        int itemLeft = 0;
        int maxRowBottom = 0;
        int curItemIndex = 0;
        for (int i = 0; i < 2; i++) {
            itemLeft = leftPadding - backgroundPadding;
            for (int j = 0; j < 4 && curItemIndex != 8; j++, curItemIndex++) {
                itemBounds[curItemIndex].left = itemLeft;
                itemBounds[curItemIndex].right = itemBounds[curItemIndex].left + itemWidths[curItemIndex];
                itemBounds[curItemIndex].top = itemTop;
                itemBounds[curItemIndex].bottom = itemBounds[curItemIndex].top + itemHeights[curItemIndex];
                // Ends as the bottom of tile 7, the last tile placed, which is where the expansion
                // rows begin.
                maxRowBottom = itemBounds[curItemIndex].bottom;
                itemLeft += itemWidths[curItemIndex] + itemGap - (backgroundPadding << 1);
            }
            itemTop += rowHeight + itemGap;
        }

        int count = rowViews != null ? rowViews.length : 0;
        // Expansion rows are stacked from x 0 at their measured size, as filled in by onMeasure:
        // rowWidths holds heights and rowLefts holds widths.
        int rowTop = maxRowBottom + topPadding;
        for (int i = 0; i < count; i++) {
            rowBounds[i].left = 0;
            rowBounds[i].top = rowTop;
            rowBounds[i].right = rowBounds[i].left + rowLefts[i];
            rowBounds[i].bottom = rowBounds[i].top + rowWidths[i];
            rowTop += rowWidths[i];
            // Scroll offset that fits the row's bottom plus two verticalGaps inside viewHeight,
            // never below 0. Example: bottom 1300, verticalGap 70 and viewHeight 1080 give 1300 +
            // 140 - 1080 = 360.
            rowScrollY[i] = Math.max(0, rowBounds[i].bottom + verticalGap * 2 - viewHeight);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                smoothScrollTo(0, 0);
                if (currentView != null) {
                    currentView.setSelected(false);
                }
                if (selectedIndex >= 0) {
                    itemViews[selectedIndex].setSelected(false);
                }
                selectedIndex = 0;
                currentView = itemViews[selectedIndex];
                currentView.setSelected(true);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        super.dispatchSetSelected(selected);
    }

    @Override
    public int getCurrentRow() {
        return selectedIndex / 4;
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
        if (selectedIndex != - 1) {
            itemViews[selectedIndex].setSelected(false);
            selectedIndex = 0 ;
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
        super.onLayout(changed, l, t, r, b);

        for (int i = 0; i < 8; i++) {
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
        for (int i = 0; i < 8; i++) {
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
     * A null result or null data changes nothing, not even the stored listener. Up to eight
     * entries are bound in order, with each tile tagged by its data object. Extra entries are
     * ignored, and tiles past a shorter array keep their old data.
     */
    public void setPageData(HomePagerBaseResult pageResult, View.OnClickListener listener) {
        if (pageResult != null && pageResult.data != null) {
            this.clickListener = listener;
            this.pageData = pageResult.data;
            int count = pageData.length;
            for (int i = 0; i < count && i < 8; i++) {
                PageItemView iv = itemViews[i];
                iv.setData(pageData[i]);
                iv.setTag(pageData[i]);
            }
        }
    }

    /**
     * Only the first call with a non-empty array takes effect: expanded then stays true, so later
     * calls are ignored. Each entry becomes one HomeExpandLayout row.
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
                    // Expansion items are numbered 0, 1, 2 and so on across all rows, counting
                    // null slots too. Their indices therefore overlap the tiles' 0 to 7, while
                    // both share itemClickDispatcher.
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
        for (PageItemView item : itemViews){
            item.setPageItemSelected(itemSelected);
        }
    }

    @Override
    public void setSelected(boolean hasFocus) {
        if (currentView != null) {
            if (currentView instanceof PageItemView) {
                selectedIndex = ((PageItemView) currentView).getIndex();
            }
        }
        if (hasFocus) {
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            currentView = itemViews[selectedIndex];
            currentView.setSelected(true);
        } else {
            // Losing focus sets the selection to -1 and null and sets dimmed on all eight tiles.
            // dimmed is not cleared in this method.
            if (selectedIndex >= 0) {
                View currentView = getCurrentView();
                if (currentView != null) {
                    currentView.setSelected(false);
                }
                selectedIndex = -1;
                this.currentView = null;
            }
            for (int i = 0; i < 8; i++) {
                if (itemViews[i] != null && itemViews[i] !=null) {
                    itemViews[i].dimmed = true;
                }
            }
        }
    }
}
