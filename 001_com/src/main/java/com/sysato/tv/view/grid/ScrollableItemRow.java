/*
 * Lays out a home row of seven tiles, with tall tile 0 on the left spanning both rows, tiles 1 to
 * 3 on top and tiles 4 to 6 beneath them, then stacks expand rows below and routes remote keys
 * among them. measureViews computes tile sizes from the screen width, onMeasure forces each tile
 * to those sizes, layoutChildren turns them into rectangles and onLayout places the views there,
 * so sizes must be computed before measuring. Key handlers move selectedIndex within the tiles and
 * scroll horizontally with a Scroller that computeScroll applies each frame. Once expand data is
 * set and focus passes below the tiles, atTop is set and keys go to moveLeft, moveRight,
 * moveToNextRow and moveToPrevRow instead.
 */
package com.sysato.tv.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.models.api.HomePagerExpandBaseResult;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.HomeExpandLayout;
import com.sysato.tv.view.item.BaseMenuItemView;
import com.sysato.tv.view.item.PageItemView;

public class ScrollableItemRow extends RowContainerView {
  /**
   * When true, KeyTop and setSelected(true) leave the highlighted tile unchanged; KeyTop still
   * reports the key as handled.
   */
  public boolean keyLocked = false;
  
  private static final String TAG = "f";
  
  /**
   * 每个坑位的类型（0 普通图、1 横图、2 竖图）
   */
  private static final int[] itemKinds = { 2, 1, 0, 0, 0, 1, 0 };

  /**
   * 左侧留空宽度
   */
  int leftMargin;
  /**
   * 坑位与扩展行之间的间距
   */
  int verticalGap;
  /**
   * 每一项间距宽度
   */
  int gap;
  /**
   * 普通坑位宽度
   */
  int itemWidth;
  /**
   * 横图坑位宽度
   */
  int wideWidth;
  /**
   * 横图坑位高度
   */
  int shortHeight;
  /**
   * 竖图坑位宽度
   */
  int squareWidth;
  /**
   * 竖图坑位高度
   */
  int squareHeight;
  int cardWidth;
  int cardHeight;
  /**
   * 3格坑位宽度
   */
  private int spanWidth;
  /**
   * 2格坑位宽度
   */
  private int pairWidth;
  private int rowSpacing;

  /**
   * 当前选中的坑位位置索引
   */
  private int selectedIndex;
  
  private int savedIndex;

  /**
   * 全部坑位占用的总宽度
   */
  private int contentWidth4;

  /**
   * 坑位展示数据
   */
  private HomePagerBaseResult.Data[] pageItems;
  /**
   * 坑位点击监听
   */
  private OnClickListener itemClickListener2;

  /**
   * 滚动控制器
   */
  private Scroller scroller2;
  private int scrollRange;
  PageItemView[] itemViews;
  private Rect[] itemBounds;
  /**
   * 各坑位宽度
   */
  int[] itemWidths;
  /**
   * 各坑位高度
   */
  int[] itemHeights;

  private HomePagerExpandBaseResult.Data[] expandData;
  /**
   * Set by the first accepted setExpendData call and not cleared in this class; together with
   * atTop it decides whether keys go to the tiles or to the expand rows.
   */
  private boolean expandLoaded;

  /**
   * Taken from the last onMeasure specs; measuredHeight limits each expand row's vertical scroll
   * in layoutChildren.
   */
  private int measuredWidth;
  private int measuredHeight;

  /**
   * Tile sizes include this padding on both sides, and layout shifts each tile left by it.
   */
  int itemPadding;

  public ScrollableItemRow(Context context) {
    this(context, null);
  }

  public ScrollableItemRow(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.scroller2 = new Scroller(context);

    this.itemViews = new PageItemView[7];
    this.itemBounds = new Rect[7];
    this.itemWidths = new int[7];
    this.itemHeights = new int[7];
 
    PageItemView itemView;
    
    for (int i = 0; i < 7; i++) {     
      itemView = new PageItemView (context);
      itemViews[i] = itemView;
      if (itemViews[i] != null) {
        itemViews[i].setOnClickListener(this.itemClickDispatcher);
        itemViews[i].setIndex(i);
        addView(itemViews[i]);
        itemBounds[i] = new Rect();
      }
    }

    // Tile 0's background padding is taken as the padding of every tile, so tile 0 needs a
    // background.
    Rect padding = new Rect();
    ((View) this.itemViews[0]).getBackground().getPadding(padding);
    this.itemPadding = padding.left;

    this.selectedIndex = -1;
  }

  private boolean scrollRightIntoView(int duration) {
    // Scrolls so the tile's right edge ends leftMargin inside the screen: right 2000, displayWidth
    // 1920, scrollX 0 and leftMargin 125 give a 205 pixel scroll, leaving the edge at 1795.
    // Returns whether a scroll started.
    if (itemBounds[selectedIndex].right > BaseItemView.displayWidth + getScrollX()) {
      scroller2.startScroll(getScrollX(), 0, itemBounds[selectedIndex].right - 
          BaseItemView.displayWidth - getScrollX() + leftMargin, 0, duration);
      invalidate();
      return true;
    }
    return false;
  }

  private boolean scrollLeftIntoView(int duration) {
    // Scrolls so the tile's left edge ends leftMargin from the left, the final scrollX being left
    // - leftMargin; returns whether a scroll started.
    if (getScrollX() > itemBounds[selectedIndex].left) {
      scroller2.startScroll(getScrollX(), 0, 
          itemBounds[selectedIndex].left - getScrollX() - leftMargin, 0, duration);
      invalidate();
      return true;
    }
    return false;
  }

  private boolean scrollRightAnimated() {
    return scrollRightIntoView(250);
  }

  private boolean scrollLeftAnimated() {
    return scrollLeftIntoView(250);
  }
  
  @Override
  public boolean KeyBottom() {
    boolean result = true;
    savedIndex = pairWidth;
    if (currentView != null) {
      currentView.setSelected(false);
    }
    
    boolean lastRow = false;
    if (selectedIndex / 4 + 1 >= 2) {
      lastRow = true;
    }
    
    if (selectedIndex == 0) {
      lastRow = true;
    }
    
    if (expandLoaded && lastRow) {
      atTop = true;
    }
    
    // atTop stays true while focus is already in the expand rows, so further presses keep moving
    // down through them.
    if (expandLoaded && atTop) {
      result = moveToNextRow();
    }else{      
      if (currentView != null) {
        selectedIndex = ((PageItemView) currentView).getIndex();
      }
      
      if (selectedIndex < 0) {
        result = false;
      } else {
        if (lastRow) {
          currentView.setSelected(true);
          result = false;
        }else{
          if (selectedIndex == 7) {
            selectedIndex = 6;
          }
          
          if ((itemViews[selectedIndex] != null)
            && (itemViews[(selectedIndex + 4 - 1)] != null) && (selectedIndex != 0)) {
           
            if (currentView != null) {
              currentView.setSelected(false);
            }
            selectedIndex += 3;
            currentView = itemViews[selectedIndex];
            currentView.setSelected(true);
          }else{
            result = false;
          }
        }
      }
    }
    return result;
  }
  
  @Override
  public boolean KeyLeft() {
    
    if (expandLoaded && atTop) {
      return moveLeft();
    }
    
    if (currentView != null) {
      selectedIndex = ((PageItemView) currentView).getIndex();
    }
    
    if (selectedIndex < 0)
      return false;
    
    if ((selectedIndex % 4) == 0) {
      if (selectedIndex > 0) {
        currentView = itemViews[selectedIndex];
        if (currentView != null) {
          currentView.setSelected(false);
        }
        selectedIndex = 0;
        currentView = itemViews[selectedIndex];
        if (currentView != null) {
          currentView.setSelected(true);
        }
        this.scrollLeftAnimated();
        return true;
      }
      return false;
    }
    if ((selectedIndex % 4) == 0) {
      return false;
    }
    if (currentView != null) {
      currentView.setSelected(false);
    }
    selectedIndex--;
    currentView = itemViews[selectedIndex];
    if (currentView != null) {
      currentView.setSelected(true);
    }
    scrollLeftAnimated();
    return true;
  }
  
  @Override
  public boolean KeyRight() {
    if (expandLoaded && atTop) {
      return moveRight();
    }
    
    if (currentView != null) {
      selectedIndex = ((PageItemView) currentView).getIndex();
    }
    
    if (selectedIndex < 0)
      return false;
    
    if (selectedIndex % 4 == 3 || selectedIndex == 6)
      return false;
        
    if (currentView != null) {
      currentView.setSelected(false);
    }
    selectedIndex++;
    if (selectedIndex == 7)
      return false;
    currentView = itemViews[selectedIndex];
    if (currentView != null) {
      currentView.setSelected(true);
    }
    scrollRightAnimated();
    
    return true;
  }

  /**
   * Up key. Moves by three, so 4→1, 5→2, 6→3. In the first expand row, the tile at selectedIndex is
   * highlighted again before focus moves up.
   */
  @Override
  public boolean KeyTop() {
    if (expandLoaded && atTop) {
      if (rowIndex == 0) {
        currentView = itemViews[selectedIndex];
        currentView.setSelected(true);
      }
      return moveToPrevRow();
    }
    
    if (currentView != null) {
      selectedIndex = ((PageItemView) currentView).getIndex();
    }
    
    if (selectedIndex < 0)
      return false;
        
    if ((selectedIndex / 4) <= 0) {
      // 当前为第一行
      return false;
    }
    
    if ((itemViews[selectedIndex] != null)
        && (itemViews[selectedIndex - 3] != null)) {
      if (!keyLocked) {
        if (currentView != null) {
          currentView.setSelected(false);
        }
        this.selectedIndex -= 3;
        currentView = itemViews[selectedIndex];
        currentView.setSelected(true);
      }
    } else {
      return false;
    }
    
    return true;
  }

  @Override
  public void measureViews() {
    super.measureViews();

    screenWidth = getResources().getDisplayMetrics().widthPixels;

    this.leftMargin = (this.layoutWidth * 502 / 8000);
    this.gap = (screenWidth * 20 / 1920);
    
    this.itemWidth = (screenWidth * 1326/8000);
    this.verticalGap = (screenWidth * 20/1920);
    
    this.wideWidth = (itemWidth * 2 + gap);
    this.shortHeight = itemWidth;
    this.squareWidth = itemWidth;
    this.squareHeight = (itemWidth * 2 + gap);
    this.cardWidth = (viewHeight * 198/838);
    this.cardHeight = (viewHeight * 118/838);

    this.spanWidth = (this.itemWidth * 3 + this.gap * 2);
    this.pairWidth = (this.itemWidth * 2 + this.gap);

    this.rowSpacing = (this.screenHeight * 70/1080);
    this.contentWidth4 = (this.itemWidth * 2 + this.spanWidth + this.gap * 2);
    
    this.leftMargin = ((BaseItemView.displayWidth - this.contentWidth4) / 2);
    for (int i = 0; i < 7; i++) {
      if (this.itemViews[i] == null) {
        int j = i - 4;
        if (j >= 0) {
          this.itemWidths[i] = this.itemWidths[j];
        }
      }else{
        if (this.itemKinds[i] == 0) {
          // itemWidths and itemHeights hold the outer size, the content size plus itemPadding on
          // each side, which onMeasure applies exactly.
          this.itemWidths[i] = (this.itemWidth + this.itemPadding * 2);
          this.itemHeights[i] = (this.itemWidth + this.itemPadding * 2);
        } else if (this.itemKinds[i] == 1) {
          this.itemWidths[i] = (this.wideWidth + this.itemPadding * 2);
          this.itemHeights[i] = (this.shortHeight + this.itemPadding * 2);
        } else if (this.itemKinds[i] == 2) {
          this.itemWidths[i] = (this.squareWidth + this.itemPadding * 2);
          this.itemHeights[i] = (this.squareHeight + this.itemPadding * 2);
        }
      }
    }
    this.scrollRange = (this.layoutWidth - this.leftMargin * 2);
  }

  @Override
  public void smoothScrollTo(int x, int y) {
    // Distances are measured from where the running animation will end, not from the present
    // scroll, so repeated calls still aim at the absolute target.
    smoothScrollBy(x - this.scroller2.getFinalX(), y         
        - this.scroller2.getFinalY());
  }
  
  @Override
  public void onFocusEnter(int direction, int routeDir, RowContainerView fromRow,
      boolean scrollTo) {
    // Direction 0 starts at tile 0 and direction 1 at tile 3; any other value keeps the previous
    // selectedIndex. A tile is highlighted only when scrollTo is true.
    if (direction == 0)
      this.selectedIndex = 0;
    else if (direction == 1)
      this.selectedIndex = 3;
    
    for (int i = 0; i < 7; i++) {
      if (itemViews[i] != null) {
        itemViews[i].setSelected((scrollTo) && (i == selectedIndex));
      }
    }
  }

  public void onDataCleared() {
  }
  
  public void setPageData(HomePagerBaseResult data,
      OnClickListener listener) {
    // Null or empty data is ignored; at most seven entries are bound, and with fewer the remaining
    // tiles keep what they showed before.
    if (data != null && data.data != null && data.data.length > 0) {
      this.itemClickListener2 = listener;
      this.pageItems = data.data;
      int num = this.pageItems.length;

      int index = 0;
      for (int i = 0; (i < num) && (i < 7); i++) {
        index = i;
        PageItemView itemView = itemViews[index];
        itemView.setData(this.pageItems[i]);
        itemView.setTag(this.pageItems[i]);
      }
    }
  }
  
  public void setPageStatus(boolean b_is_sub){
    setPageItemStatus(b_is_sub);
  }
  
  @Override
  public void layoutChildren(boolean hasChanged, int left, int top, int right, int bottom) {
    int bottom2 = 0;
    // baseX centres five normal tiles and four gaps: at 1920 wide with itemWidth 318, (1920 -
    // 1670) / 2 = 125.
    int baseX = (BaseItemView.displayWidth - (this.itemWidth * 5 + this.gap * 4)) / 2;
    int offsetY = this.gap * 2 - this.itemPadding;
    int index = 0;
    
    for (int i = 0; i < 2; i++) {
      // 第二行从第一列竖图之后开始
      int offsetX = (i == 0) ? baseX - this.itemPadding
          : this.itemWidth + baseX + this.gap - this.itemPadding;

      for (int j = 0; (j < 4) && (index != 7); j++, index++) {
        if (itemBounds[index] != null) {
          itemBounds[index].left = offsetX;
          itemBounds[index].right = (itemBounds[index].left + this.itemWidths[index]);
          itemBounds[index].top = offsetY;
          itemBounds[index].bottom = (itemBounds[index].top + this.itemHeights[index]);
          bottom2 = itemBounds[index].bottom;
        }
        // itemWidths includes padding on both sides, so subtracting 2 * itemPadding steps by
        // content width plus gap: with 318-wide tiles, tile 1 starts at 125 + 338 = 463 before the
        // padding shift.
        offsetX += this.itemWidths[index] + this.gap - this.itemPadding * 2;
      }
      offsetY += this.itemWidth + this.gap;
    }

    int rowCount = (rowViews != null) ? rowViews.length : 0;
 
    // Tile 0 and tile 6 both end 2 * itemWidth + gap plus padding below the top, so expand rows
    // start verticalGap under that shared edge.
    int currHeight = bottom2 + this.verticalGap;
 
    for (int k = 0; k < rowCount; k++) {
      rowBounds[k].left = 0;
      rowBounds[k].top = currHeight;
      // rowLefts[k] holds the row's measured width and rowWidths[k] its measured height, as filled
      // in onMeasure.
      rowBounds[k].right = (rowBounds[k].left + rowLefts[k]);
      rowBounds[k].bottom = (rowBounds[k].top + rowWidths[k]);
      currHeight += rowWidths[k];
      // The vertical scroll that brings the row's bottom plus two rowSpacing inside a view
      // measuredHeight tall, or 0 if it already fits.
      rowScrollY[k] = Math.max(0, rowBounds[k].bottom + this.rowSpacing * 2 - this.measuredHeight);  
    }
  }
  
  public void smoothScrollBy(int distanceX, int distanceY) {
    // Starts from the scroller's final position, so a new distance adds to any scroll still
    // running; the duration is the Scroller default.
    this.scroller2.startScroll(this.scroller2.getFinalX(),
        this.scroller2.getFinalY(), distanceX, distanceY);
    invalidate();
  }

  @Override
  public void computeScroll() {
    // While the animation runs, each frame copies its position into the view's scroll and requests
    // another frame.
    if (this.scroller2.computeScrollOffset()) {
      int x = this.scroller2.getCurrX();
      int y = this.scroller2.getCurrY();
      setScrollX(x);
      setScrollY(y);

      postInvalidate();
    }

    super.computeScroll();
  }
  
  @Override
  public int getCurrentRow() {
    // 0 to 3 give row 0 and 4 to 6 row 1; -1, nothing selected, also gives 0 by integer division.
    return this.selectedIndex / 4;
  }
  
  @Override
  public View getCurrentView() {
    
    if (this.currentView != null) {
      return this.currentView;
    }
    
    return null;
  }
  
  @Override
  public void refreshData() {
    // Only the tile highlight is cleared and the index reset to 0; currentView keeps its value.
    if (selectedIndex != -1) {
      itemViews[selectedIndex].setSelected(false);
      selectedIndex = 0;
    }
    smoothScrollTo(0, 0);
  }
  
  @Override
  public void resetRowIndex() {
    super.resetRowIndex();
    smoothScrollTo(0, 0);
    // Clearing atTop returns key handling to the tiles, and tile 0 becomes selected.
    atTop = false;
    if (this.currentView != null) {
      this.currentView.setSelected(false);
    }
    this.selectedIndex = 0;
    this.currentView = this.itemViews[this.selectedIndex];
    this.currentView.setSelected(true);
  }

  @Override
  public boolean isScrollable() {
    // True only while atTop is set, that is after KeyBottom has passed into the expand rows.
    return atTop;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Places children at the rectangles layoutChildren filled, which must be computed before this
    // runs.
    super.onLayout(changed, l, t, r, b);

    int i = 0;
    for (i = 0; i < 7; i++) {
      if (itemViews[i] == null)
        continue;
      itemViews[i].layout(itemBounds[i].left, itemBounds[i].top,
          itemBounds[i].right, itemBounds[i].bottom);
    }

    i = (rowViews != null) ? rowViews.length : 0;
    for (int j = 0; j < i; j++) {     
      rowViews[j].layout(rowBounds[j].left, rowBounds[j].top,
          rowBounds[j].right, rowBounds[j].bottom);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    this.measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    this.measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    // Tile sizes come from measureViews; before it runs the arrays hold 0 and tiles measure at
    // zero size.
    for (int i = 0; i < 7; i++) {
      if (itemViews[i] != null) {
        // EXACTLY forces each tile to its computed size.
        itemViews[i].measure(
            View.MeasureSpec.makeMeasureSpec(this.itemWidths[i], View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(this.itemHeights[i], View.MeasureSpec.EXACTLY));
      }
    }

    int rowCount = (rowViews != null) ? rowViews.length : 0;
    for (int j = 0; j < rowCount; j++) {
      // The first pass, UNSPECIFIED, reads each expand row's natural size; the second fixes it
      // with EXACTLY.
      rowViews[j].measure(
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

      rowLefts[j] = rowViews[j].getMeasuredWidth();

      rowWidths[j] = rowViews[j].getMeasuredHeight();

      rowViews[j].measure(
          View.MeasureSpec.makeMeasureSpec(
              rowLefts[j], View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(
              this.rowWidths[j], View.MeasureSpec.EXACTLY));
    }

    // The row claims screenWidth by viewHeight whatever the parent's specs.
    setMeasuredDimension(screenWidth, viewHeight);
  }

  public void setExpendData(HomePagerExpandBaseResult data) {
    // Only the first non-empty data is accepted; later calls do nothing because expandLoaded stays
    // true.
    if (data != null && data.data != null && data.data.length > 0
        && !expandLoaded) {
      expandLoaded = true;
      this.expandData = data.data;
      removeRows();

      int k = this.expandData != null ? this.expandData.length : 0;
      initRows(k);

      // Item indexes run on across rows: rows of 5 and 4 items get 0 to 4 and 5 to 8, and a null
      // slot still uses up an index.
      int itemIndex = 0;
      for (int i = 0; i < k; i++) {
        this.rowViews[i] = new HomeExpandLayout(this.viewContext);
        this.rowBounds[i] = new Rect();
        addView(this.rowViews[i]);
        this.rowViews[i].setData(this.expandData[i]);
        this.itemCount += this.rowViews[i].getChildItemCount();
        int m = this.rowViews[i].getChildItemCount();
        for (int j = 0; j < m; j++) {
          BaseMenuItemView itemView = this.rowViews[i].items[j];
          if (itemView != null) {
            itemView.setIndex(itemIndex);
            itemView.setOnClickListener(this.itemClickDispatcher);
          }
          itemIndex++;
        }
      }
    }
  }
  
  public void setPageItemStatus(boolean flag){    
    for (PageItemView itemView : itemViews){
      itemView.setPageItemSelected(flag);
      }
  }
  
  
  @Override
  public void setSelected(boolean isSelected) {
    if (currentView != null)
      selectedIndex = ((PageItemView) currentView).getIndex();
    if (isSelected) {
      if (selectedIndex < 0)
        selectedIndex = 0;
      currentView = itemViews[selectedIndex];
      if (!keyLocked) {
        if (currentView != null) {
          currentView.setSelected(true);
        }
        if (!scrollLeftAnimated()) {
          scrollRightAnimated();
        }
      }
    } else {
      if (selectedIndex >= 0) {
        View current = getCurrentView();
        if (current != null) {
          current.setSelected(false);
        }
        selectedIndex = -1;
        currentView = null;
      }
      
      for (int i = 0; i < 7; i++) {
        if ((itemViews[i] != null)
            && ((itemViews[i] instanceof PageItemView)))
          itemViews[i].needsReset = true;
      }
    }
    
  }
}
