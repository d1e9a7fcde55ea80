/*
 * LinearLayoutManager whose arrow-key focus wraps around the ends of the list.
 * onInterceptFocusSearch turns the key into a new adapter position, wrapping past the last item to
 * 0 and before the first item to the last. It then returns the view laid out at that position, and
 * keeps the focused view when the target is out of range.
 */
package com.sysato.tv.view.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.sysato.tv.util.LogUtil;

public class TvLinearLayoutManager  extends LinearLayoutManager {

    private static final String TAG = "TvLinearLayoutManager";

    public TvLinearLayoutManager(Context context) {
        super(context);
    }

    public TvLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public TvLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        int cnt = getItemCount();
        int fromPos = getPosition(focused);
        LogUtil.logMessage("qx_tvbox","start onInterceptFocusSearch: fromPos=" + fromPos);
        switch (direction) {

            case View.FOCUS_RIGHT:
                // 向右移动焦点, 在最后一个的时候, 跳到第一个
                if(canScrollHorizontally()){
                    fromPos += 1;
                    if(fromPos >= cnt){
                        fromPos = 0;
                    }
                }
                break;
            case View.FOCUS_LEFT:
                // 向左移动焦点, 在第一个的时候, 跳到最后一个
                if(canScrollHorizontally()){
                    fromPos -= 1;
                    if(fromPos < 0){
                        fromPos = cnt - 1;
                    }
                }

                break;
            case View.FOCUS_UP:
                // 向上移动焦点, 在第一个的时候, 跳到最后一个
                if(canScrollVertically()){
                    fromPos -= 1;
                    if(fromPos < 0){
                        fromPos = cnt - 1;
                    }
                } else if(canScrollHorizontally()){
                    // 不能纵向滚动时, 按向右移动处理
                    fromPos += 1;
                    if(fromPos >= cnt){
                        fromPos = 0;
                    }
                }

                break;
            case View.FOCUS_DOWN:
                // 向下移动焦点, 在最后一个的时候, 跳到第一个
                if(canScrollVertically()){
                    // In a horizontal-only list, down steps forward with wrap-around, the same as
                    // right and up.
                    fromPos += 1;
                    if(fromPos >= cnt){
                        fromPos = 0;
                    }
                } else if(canScrollHorizontally()){
                    // 不能纵向滚动时, 按向右移动处理
                    fromPos += 1;
                    if(fromPos >= cnt){
                        fromPos = 0;
                    }
                }
                break;
        }
        LogUtil.logMessage("qx_tvbox","end -----onInterceptFocusSearch: fromPos=" + fromPos);
        // findViewByPosition gives null for a position that is not laid out, handing the search
        // back to the framework; an out-of-range position, such as with an empty adapter, returns
        // focused instead, so focus stays where it is.
        if(fromPos >=0 && fromPos < cnt){
            return findViewByPosition(fromPos);
        }else{
            return focused;
        }
    }
}
