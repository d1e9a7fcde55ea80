/*
 * Abstract RecyclerView layout manager base that also supplies scroll vectors for smooth
 * scrolling; the constructors record the row count, span count and a per-item width and height,
 * and create an empty map of per-position rectangles.
 */
package app.com.tvrecyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;

public abstract class ModuleLayoutManager extends RecyclerView.LayoutManager implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    /**默认的分隔块宽度*/
    private final int itemWidth, itemHeight;

    /**保存每个block的位置，宽高信息*/
    private final SparseArray<Rect> itemRects;

    private final int rowCount;

    /**存放子项的矩形**/
    private final Rect itemRect = new Rect();

    private int spanCount;

    /**
     * Uses a fixed item size of 380 by 380; the four-argument constructor below takes the width
     * and height from the caller instead.
     */
    public ModuleLayoutManager(int rowCount, int spanCount) {
        this.spanCount = spanCount;
        this.itemWidth = 380;
        this.itemHeight = 380;
        this.rowCount = rowCount;
        itemRects = new SparseArray<>();
    }

    public ModuleLayoutManager(int rowCount, int spanCount, int itemWidth, int itemHeight) {
        this.spanCount = spanCount;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.rowCount = rowCount;
        itemRects = new SparseArray<>();
    }
}
