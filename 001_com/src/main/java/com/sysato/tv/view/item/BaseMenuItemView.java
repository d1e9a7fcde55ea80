/*
 * Abstract base for menu item views. Subclasses supply the title, index, superscript, type and
 * background setters, and they must place their own children because onLayout here does nothing.
 * It offers helpers that measure a child at its natural or an exact size and lay a child out from
 * a Rect. It also stores a child menu id and plays scale animations when the selection changes.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sysato.tvbox.R;

public abstract class BaseMenuItemView extends ViewGroup {
    /**
     * True until the first setSelected call; it stops that first unselect from playing a shrink
     * animation on an item that was never enlarged.
     */
    private boolean isInitCreate = true;

    private Context mContext;
    /**
     * Stays -1 until setChildMenuId is called.
     */
    private int mChildMenuId = -1;

    public abstract void setTitle(String title);

    public abstract void setTitle(String[] title);

    public abstract void setIndex(int index);

    public abstract void setSuperscript(String superscript);

    public abstract void setType(int type);

    public abstract void setBgUrl(String url);

    public abstract int getIndex();

    public BaseMenuItemView(Context context) {
        this(context, null);
    }

    public BaseMenuItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseMenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    protected void measureView(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    protected void measureView(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    protected void layoutView(View view, Rect rect) {
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    public int getChildMenuId() {
        return mChildMenuId;
    }

    public void setChildMenuId(int childMenuId) {
        this.mChildMenuId = childMenuId;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        startSelectAnimation(selected);
    }

    private void startSelectAnimation(boolean isSelect) {
        if (isSelect) {
            Animation scaleAnim = AnimationUtils.loadAnimation(mContext, R.anim.select_item);
            scaleAnim.setFillAfter(true);
            startAnimation(scaleAnim);
            // bringToFront moves the item to the end of the parent's child order, so its enlarged
            // form draws over its neighbors.
            bringToFront();
        } else if (isInitCreate) {
            //do not start animation
        } else {
            Animation scaleAnim = AnimationUtils.loadAnimation(mContext, R.anim.unselect_item);
            scaleAnim.setFillAfter(true);
            startAnimation(scaleAnim);
        }
        // The flag is cleared after any call, whichever branch ran.
        isInitCreate = false;
    }


    protected float px2sp(int pxValue) { //sp
        // Half a pixel is subtracted before dividing by scaledDensity: 30px at scaledDensity 1.5
        // gives 29.5/1.5 ≈ 19.67.
        return (pxValue - 0.5f) / getResources().getDisplayMetrics().scaledDensity;
    }
}
