/*
 * A horizontal row whose children are stepped through with left and right keys instead of Android
 * focus. One child at a time is marked selected, and an attached HorizontalScrollView is scrolled
 * to keep that child visible. focusIndex is the shared state. It stays -1 until setSelected(true)
 * sets it to 0 or a right key moves it to 0, and removeAllViews resets it. The scroll view has to
 * be supplied through setHorizontalScrollView; without it, selection still changes but nothing
 * scrolls.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.sysato.tv.view.KeyNavigationListener;
import com.sysato.tv.view.item.SpecialVideoItem;

public class DirectionLinearLayout extends LinearLayout implements KeyNavigationListener{
    /**
     * Index of the selected child; -1 means none is selected yet.
     */
    private int focusIndex = -1;
    private HorizontalScrollView scrollView;

    public DirectionLinearLayout(Context context) {
        super(context);
    }

    public DirectionLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Out-of-range indices are ignored. Each child is deselected before the target is selected, so
     * at most one stays selected.
     */
    private void setChildSelected(int index) {
        int itemWidth;
        int childCount = getChildCount();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        if ((index < 0) || (index >= childCount)) return;
        View itemView = getChildAt(index);
        if (itemView == null) return;
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).setSelected(false);
        }
        itemView.setSelected(true);
        // SpecialVideoItem reports its own totalWidth instead of its measured width. Positions
        // below are index × this width, so every item is treated as being as wide as the selected
        // one.
        if (itemView instanceof SpecialVideoItem) {
            SpecialVideoItem itemViewN = (SpecialVideoItem) itemView;
            itemWidth  = itemViewN.totalWidth;
        } else {
            itemWidth = itemView.getMeasuredWidth();
        }
        // With itemWidth 300, paddings 20, viewport 1000 and scrollX 0, index 3 gives right =
        // 1220. That is beyond 980, so the view scrolls to 240. Both checks compare against the
        // scrollX read before either scroll.
        if (scrollView != null) {
            int width = scrollView.getMeasuredWidth();
            int scrollX = scrollView.getScrollX();
            int right = (index + 1) * itemWidth + paddingLeft;
            if (right > scrollX + width - paddingRight) {
                scrollView.scrollTo(right - width + paddingRight, 0);
            }
            int left = index * itemWidth;
            if (scrollX > left) {
                scrollView.scrollTo(left, 0);
            }
        }
    }

    @Override
    public boolean KeyTop() {
        return false;
    }

    @Override
    public boolean KeyBottom() {
        return false;
    }

    @Override
    public boolean KeyLeft() {
        int childCount = getChildCount();
        if (childCount == 0) {
            return false;
        }
        // Returns false at the first child or with nothing selected, so the caller can move focus
        // outside this row.
        if (!(focusIndex > 0)) {
            return false;
        }
        focusIndex--;
        setChildSelected(focusIndex);
        return true;
    }

    @Override
    public boolean KeyRight() {
        int childCount = getChildCount();
        if (childCount == 0) {
            return false;
        }
        // From -1 the first right press selects child 0; at the last child it returns false so the
        // key can go elsewhere.
        if (!(focusIndex < childCount - 1)) {
            return false;
        }
        focusIndex++;
        setChildSelected(focusIndex);
        return true;
    }

    /**
     * Unlike getCurrentView, which always returns null, this returns the selected child itself.
     */
    public View getCurrentFocusView() {
        int childCount = getChildCount();
        if ((focusIndex >= 0) && (childCount > 0)) {
            return getChildAt(focusIndex);
        } else {
            return null;
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    @Override
    public void removeAllViews() {
        // Reset before removal so a later key press does not act on an index left over from the
        // old children.
        focusIndex = -1;
        super.removeAllViews();
    }

    public void setHorizontalScrollView(HorizontalScrollView v) {
        this.scrollView = v;
    }

    @Override
    public View getCurrentView() {
        return null;
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    /**
     * Selecting the row always restarts at the first child. Deselecting clears every child's
     * selection but keeps focusIndex, so the next KeyLeft or KeyRight moves on from the old
     * position.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        int childCount = getChildCount();

        if (childCount > 0 && selected) {
            focusIndex = 0;
            setChildSelected(focusIndex);
        } else {
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child != null) {
                    child.setSelected(false);
                }
            }
        }
    }
}
