/*
 * Shows three stacked text items for the hot, rating and latest filters, tracks a key-driven
 * selection among them and reports clicks to a listener. createViews inflates the items,
 * createRects allocates their rects, bindViews sets labels and the click handler, and addViews
 * attaches them. measureViews and layoutViews compute sizes and positions that onMeasure and
 * onLayout then apply, so the items and rects must exist before those run. Up and down keys move
 * selectedIndex within the three items, while clicks change only the views' selected state and
 * notify the listener with the item index.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sysato.tvbox.R;

public class FilterDefaultView extends BaseItemView
{
    /**
     * Receives the index of a clicked item, which equals one of the FILTER_ constants because
     * createViews sets each item's id to its index.
     */
    public static interface OnFilterItemSelectListener
    {
        void onItemSelected(int id);
    }
    
    public static final int FILTER_HOT = 0;
    public static final int FILTER_RATE = 1;
    public static final int FILTER_LATEST = 2;
    /**
     * Number of items; the loops and the rect array in this class are sized by it.
     */
    public static final int TOTAL_COUNT = 3;
    
    public TextView[] items;
    public int itemHeight;
    
    private Rect[] itemRects;
    private int padding;
    private int totalWidth;
    private int totalHeight;
    private int itemWidth;
    /**
     * Index that key navigation points at, kept within FILTER_HOT to FILTER_LATEST by KeyTop and
     * KeyBottom.
     */
    private int selectedIndex = 0;
    
    private OnFilterItemSelectListener listener;
    
    public FilterDefaultView(Context context)
    {
        super(context);
    }
    
    public FilterDefaultView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    /**
     * Increments, then clamps. At index 2 it becomes 3, is pulled back to 2 and returns false, so
     * the key is reported as not handled here. From 0 or 1 it moves down and returns true.
     */
    @Override
    public boolean KeyBottom()
    {
        selectedIndex++;
        
        if (selectedIndex > TOTAL_COUNT - 1)
        {
            selectedIndex = TOTAL_COUNT - 1;
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Horizontal keys are never consumed by this vertical list.
     */
    @Override
    public boolean KeyLeft()
    {
        return false;
    }
    
    @Override
    public boolean KeyRight()
    {
        return false;
    }
    
    /**
     * Mirror of KeyBottom: at 0 it drops to -1, is reset to FILTER_HOT and returns false.
     */
    @Override
    public boolean KeyTop()
    {
        selectedIndex--;
        
        if (selectedIndex < FILTER_HOT)
        {
            selectedIndex = FILTER_HOT;
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Sizes all items from the first one. Width is viewWidth minus padding on both sides, and
     * height is whatever the first item needs at that width. With viewWidth 300, padding 20 and a
     * 40px item, itemWidth is 260 and totalHeight is 120. It returns early, leaving the sizes
     * unchanged, if createViews has not run yet.
     */
    @Override
    public void measureViews()
    {
        padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        
        if (items == null)
        {
            return;
        }
        
        itemWidth = viewWidth - padding * 2;
        items[FILTER_HOT].measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemHeight = items[FILTER_HOT].getMeasuredHeight();
        totalWidth = itemWidth;
        totalHeight = itemHeight * TOTAL_COUNT;
    }
    
    @Override
    public void createViews(Context context)
    {
        items = new TextView[3];
        
        for (int i = 0; i < TOTAL_COUNT; i++)
        {
            items[i] = (TextView) LayoutInflater.from(mContext).inflate(R.layout.filter_item, null);
            items[i].setId(i);
        }
    }
    
    /**
     * Stacks the items top to bottom, each shifted right by padding; with itemHeight 40 the third
     * item spans 80 to 120. itemRects must already exist from createRects.
     */
    @Override
    public void layoutViews(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < TOTAL_COUNT; i++)
        {
            itemRects[i].left = padding;
            itemRects[i].right = itemRects[i].left + itemWidth;
            itemRects[i].top = itemHeight * i;
            itemRects[i].bottom = itemRects[i].top + itemHeight;
        }
    }
    
    @Override
    public void createRects()
    {
        itemRects = new Rect[TOTAL_COUNT];
        
        for (int i = 0; i < TOTAL_COUNT; i++)
        {
            itemRects[i] = new Rect();
        }
    }
    
    /**
     * Assigns labels by constant index and routes every item's click to the shared clickListener.
     */
    @Override
    public void bindViews(Context context)
    {
        items[FILTER_HOT].setText(R.string.filter_hot);
        items[FILTER_RATE].setText(R.string.filter_rate);
        items[FILTER_LATEST].setText(R.string.filter_latest);
        
        for (int i = 0; i < TOTAL_COUNT; i++)
        {
            items[i].setOnClickListener(clickListener);
        }
    }
    
    @Override
    public void addViews()
    {
        for (int i = 0; i < TOTAL_COUNT; i++)
        {
            addView(items[i]);
        }
    }
    
    /**
     * Returns the item that key navigation currently points at.
     */
    @Override
    public View getCurrentView()
    {
        return items[selectedIndex];
    }
    
    /**
     * Moves both the key index and the visual selected state back to the first item, deselecting
     * the other two.
     */
    public void resetSelection()
    {
        selectedIndex = 0;
        items[0].setSelected(true);
        items[1].setSelected(false);
        items[2].setSelected(false);
    }
    
    /**
     * Places each existing item in the rect computed by layoutViews. Null items are skipped, but
     * itemRects is read unconditionally.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        
        final int count = TOTAL_COUNT;
        for (int i = 0; i < count; i++)
        {
            final TextView child = items[i];
            if (child != null)
            {
                child.layout(itemRects[i].left, itemRects[i].top, itemRects[i].right, itemRects[i].bottom);
            }
        }
    }
    
    /**
     * Forces each item to exactly the itemWidth by itemHeight found in measureViews and reports
     * totalWidth by totalHeight, ignoring the parent's specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        for (int index = 0; index < TOTAL_COUNT; index++)
        {
            TextView item = items[index];
            if (item != null)
            {
                item.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            }
        }
        
        setMeasuredDimension(totalWidth, totalHeight);
    }
    
    /**
     * Clears every item's selected state before marking the clicked one, so at most one item
     * appears selected. The listener gets the view id, which is the item index.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            for (int i = 0; i < TOTAL_COUNT; i++)
            {
                items[i].setSelected(false);
            }
            
            view.setSelected(true);
            int id = view.getId();
            
            if (listener != null)
            {
                listener.onItemSelected(id);
            }
        }
    };
    
    public void setOnFilterDefaultItemSelectListener(OnFilterItemSelectListener l)
    {
        this.listener = l;
    }
}
