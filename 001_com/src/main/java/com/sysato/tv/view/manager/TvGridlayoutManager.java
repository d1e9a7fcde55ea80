/*
 * GridLayoutManager that picks focus targets by adapter position arithmetic.
 * onInterceptFocusSearch turns an arrow key into an offset of one position or one span and returns
 * the view at the target when it lies inside the item count. When the normal search still fails,
 * onFocusSearchFailed asks getNextPosition. It uses getPositionDelta and isOutOfRange, which keep
 * focus on the current item instead of leaving the grid edge.
 */
package com.sysato.tv.view.manager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sysato.tv.util.LogUtil;

public class TvGridlayoutManager extends GridLayoutManager {


    public TvGridlayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
        LogUtil.logMessage("qx_tvbox", "onFocusSearchFailed");
        View eventConsumed = super.onFocusSearchFailed(focused, direction, recycler, state);
        // A null result from the base class is passed through; only a non-null result is replaced
        // by the computed neighbor.
        if(eventConsumed== null){
            return null;
        }

        return findViewByPosition(getNextPosition(getPosition(focused), direction));
    }


    @Override
    public View onInterceptFocusSearch(View focused, int direction) {

        // Right and left move by one position, so right from the last column continues on the next
        // row: with 4 spans, position 3 goes to 4.
        int cnt = getItemCount();
        int fromPos = getPosition(focused);
        LogUtil.logMessage("qx_tvbox","start onInterceptFocusSearch: fromPos=" + fromPos);
        switch (direction) {

            case View.FOCUS_RIGHT:
                fromPos += 1;
                break;
            case View.FOCUS_LEFT:
                fromPos -= 1;
                break;
            case View.FOCUS_UP:
                fromPos -= getSpanCount();
                break;
            case View.FOCUS_DOWN:
                fromPos += getSpanCount();
                break;
        }
        LogUtil.logMessage("qx_tvbox","end -----onInterceptFocusSearch: fromPos=" + fromPos);
        // An out-of-range target returns null, letting the normal search continue; other
        // directions leave fromPos unchanged and return the focused item's own view.
        if(fromPos >=0 && fromPos < cnt){
            return findViewByPosition(fromPos);
        }else{
            return null;
        }

    }

    private boolean isOutOfRange(int curPos, int movement) {
        int spanCount = getSpanCount();
        if (Math.abs(movement) == 1) {
            // Single steps are checked against the column curPos % spanCount: with 4 spans,
            // position 7 is column 3 and +1 gives 4, so it is out of range; larger steps are
            // checked against the item count.
            int row = curPos % spanCount;
            int targetCol = row + movement;
            return targetCol < 0 || targetCol >= spanCount;
        } else {
            int targetRow = curPos + movement;
            return targetRow < 0 || targetRow >= getItemCount();
        }
    }

    protected int getNextPosition(int cur, int direction) {
        int movement = getPositionDelta(direction);
        return isOutOfRange(cur, movement) ? cur : cur + movement;
    }

    protected int getPositionDelta(int direction) {
        int line = getSpanCount();
        int orientation = getOrientation();
        // A vertical grid makes left and right single steps and up and down span steps; a
        // horizontal grid swaps them, and unknown directions give 0, which keeps the current
        // position.
        if (orientation == VERTICAL) {
            if (direction == View.FOCUS_LEFT) {
                return -1;
            } else if (direction == View.FOCUS_UP) {
                return -line;
            } else if (direction == View.FOCUS_RIGHT) {
                return 1;
            } else if (direction == View.FOCUS_DOWN) {
                return line;
            }
        } else if (orientation == HORIZONTAL) {
            if (direction == View.FOCUS_LEFT) {
                return -line;
            } else if (direction == View.FOCUS_UP) {
                return -1;
            } else if (direction == View.FOCUS_RIGHT) {
                return line;
            } else if (direction == View.FOCUS_DOWN) {
                return 1;
            }
        }
        return 0;
    }
}
