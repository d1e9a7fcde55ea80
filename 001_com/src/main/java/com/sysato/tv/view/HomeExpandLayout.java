/*
 * Lays out one horizontal strip of menu items under a bold title, with sizes scaled from a
 * 1920x1080 reference to the real screen. setData must run first. It reads the show type to choose
 * the item count, the item view class and the gap, builds the items by reflection, fills them from
 * the data's item beans and creates the title. onMeasure then sizes the title and gives every item
 * the first item's natural size. onLayout places the title at the top left and the items in one
 * row beneath it, overlapping their background padding.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysato.tv.models.api.HomePagerExpandBaseResult;
import com.sysato.tv.util.LogUtil;
import com.sysato.tv.view.item.BaseMenuItemView;

import java.lang.reflect.Constructor;

public class HomeExpandLayout extends ViewGroup {
    private static final String logTag = "k";

    private Rect titleRect;
    private Rect paddingRect;
    /**
     * Item beans from the last setData call; only the first itemCount of them are bound to views,
     * and any extra beans are ignored.
     */
    private HomePagerExpandBaseResult.Data.ItemsBean[] itemBeans;


    private HomePagerExpandBaseResult.Data data;
    private int screenWidth;
    private int screenHeight;

    /**
     * Computed in onMeasure and reported as this view's measured height.
     */
    private int totalHeight;
    /**
     * Title and item sizes are filled in onMeasure from the children's natural sizes, and onLayout
     * relies on them, so layout must follow a measure pass.
     */
    private int titleWidth;
    private int titleHeight;
    private int itemWidth;
    private int itemHeight;

    private int leftMargin;
    private int topMargin;
    private int itemGap;
    private int bottomGap;
    private int itemCount;
    private String itemClassName;
    private TextView titleView;
    /**
     * One view per slot, created in setData; a slot stays null when its class cannot be
     * instantiated.
     */
    public BaseMenuItemView[] items;
    private int layoutType;
    /**
     * Left padding of the first item's background; it stays 0 if that item has no background.
     */
    private int bgPadding;
    private Context context;

    public int getIndex() {
        return index;
    }

    private int index;


    public HomeExpandLayout(Context context) {
        this(context, null);
    }

    public HomeExpandLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeExpandLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initSizes();
        initRects();
    }

    private void initRects() {
        titleRect = new Rect();
        paddingRect = new Rect();
    }

    /**
     * Scales reference pixel sizes for a 1920x1080 screen to the actual display; on a 1280-wide
     * screen leftMargin is 130*1280/1920 = 86 after integer division.
     */
    private void initSizes() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        leftMargin = 130 * screenWidth / 1920;
        topMargin = 30 * screenHeight / 1080;
        // This default gap is replaced by setData for show types 0 to 4.
        itemGap = 40 * screenWidth / 1920;
        bottomGap = 70 * screenHeight / 1080;
    }

    public int getChildItemCount() {
        return items != null ? items.length : 0;
    }

    public BaseMenuItemView getChildItem(int position) {
        // Once items exist, position must lie in 0..itemCount-1 or the array access throws.
        return items != null ? items[position] : null;
    }

    /**
     * Subtracts half a pixel, then divides by the scaled density; with 32 px and a scaled density
     * of 2 the result is 15.75 sp.
     */
    protected float toSpValue(int pxValue) {
        DisplayMetrics r = getResources().getDisplayMetrics();
        return (pxValue - 0.5F) / (r.scaledDensity);
    }


    /**
     * setData picks the view class from this table by index: 0 for show types 0 to 3, and 1 for
     * show type 4.
     */
    private static final String[] itemClassNames
            = new String[]{
            "com.sysato.tv.view.item.ExpandItemView"
            , "com.sysato.tv.view.widget.CircleView"
            , "com.sysato.tv.view.item.StarItemView"};

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        if (titleView != null) {
            titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        }

        // Items start below the title plus topMargin, shifted up by bgPadding so that the drawn
        // content, not the padded background edge, sits at that distance.
        int top = titleRect.bottom + topMargin - bgPadding;
        int bottom = top + itemHeight;
        left = leftMargin - bgPadding;
        for (int i = 0; i < itemCount; i++) {
            items[i].layout(left, top, left + itemWidth, bottom);
            // Each step is itemWidth plus itemGap minus both paddings; with leftMargin 130,
            // itemWidth 300, itemGap 20 and bgPadding 10, items start at 120, 420, 720, and the
            // content of neighbouring items is exactly 20 px apart.
            left = left + itemWidth + itemGap - bgPadding * 2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (titleView != null) {
            // Measured once unbounded to learn its natural size, then again with exactly that size
            // so its measured size is fixed.
            titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    , MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            titleWidth = titleView.getMeasuredWidth();
            titleHeight = titleView.getMeasuredHeight();
            titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
            titleRect.left = leftMargin;
            titleRect.top = 0;
            titleRect.right = leftMargin + titleWidth;
            titleRect.bottom = titleHeight;
        }

        if (items != null && itemCount > 0) {
            // Only the first item is measured freely; its size becomes the exact size for every
            // item, so all items in the row are the same size.
            items[0].measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    , MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            itemWidth = items[0].getMeasuredWidth();
            itemHeight = items[0].getMeasuredHeight();


            for (int i = 0; i < itemCount; i++) {
                items[i].measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            }

            if (items[0].getBackground() != null) {
                items[0].getBackground().getPadding(paddingRect);
                bgPadding = paddingRect.left;
            }
        }

        // The height covers the title, the items, the top margin and the bottom gap, minus the
        // padding overlap; the width is always the screen width, whatever the parent offers.
        totalHeight = titleHeight + itemHeight + topMargin + bottomGap - bgPadding * 2;
        setMeasuredDimension(screenWidth, totalHeight);

    }

    public void setData(HomePagerExpandBaseResult.Data data) {
        LogUtil.logMessage(logTag, "set data: " + (data.items != null ? data.items.length : 0));

        // Clears the previous title and items so that repeated calls rebuild the strip from
        // scratch.
        removeAllViews();
        this.data = data;
        this.itemBeans = this.data.items;
        this.layoutType = this.data.showType;

        // The show type decides how many items are shown, which view class renders them and their gap.
        switch (layoutType) {
            case 0:
            case 1:
                itemCount = 3;
                this.itemClassName = itemClassNames[0];
                itemGap = 20 * screenWidth / 1920;
                break;
            case 2:
                itemCount = 4;
                this.itemClassName = itemClassNames[0];
                itemGap = 20 * screenWidth / 1920;
                break;
            case 3:
                itemCount = 6;
                this.itemClassName = itemClassNames[0];
                itemGap = 30 * screenWidth / 1920;
                break;
            case 4:
                itemCount = 7;
                this.itemClassName = itemClassNames[1];
                itemGap = 40 * screenWidth / 1920;
                break;
            // Other show types keep the count, class and gap from the previous call; on a first
            // call that means zero items.
            default:
                break;
        }

        items = new BaseMenuItemView[itemCount];

        for (int i = 0; i < itemCount; i++) {

            try {
                // The class is loaded by name and built through its Context constructor; it must
                // extend BaseMenuItemView for the cast to hold.
                Class<?> cls = Class.forName(itemClassName);
                Constructor<?> constructor = cls.getConstructor(Context.class);
                items[i] = (BaseMenuItemView) constructor.newInstance(context);
                items[i].setType(layoutType);
            } catch (Exception e) {
                LogUtil.logMessage(logTag, "setData: e=" + e);
            }

            if (items[i] != null) {
                addView(items[i]);
            }
        }

        // The title is added after the items, so it is the last child.
        titleView = new TextView(context);
        addView(titleView);


        if (itemBeans != null && itemBeans.length > 0) {
            int length = itemBeans.length;

            for (int i = 0; i < itemCount; i++) {

                // When there are fewer beans than slots, the remaining item views get no data.
                if (i >= length) {
                    break;
                }

                items[i].setTitle(itemBeans[i].title);
                items[i].setBgUrl(itemBeans[i].imageUrl);
                items[i].setSuperscript(itemBeans[i].superscriptUrl);
                // The click URL is kept as the view's tag.
                items[i].setTag(itemBeans[i].clickUrl);
                items[i].setChildMenuId(itemBeans[i].id);

            }
        }

        String title = this.data.title;
        // 32 px converted to sp, so that the title ends up close to 32 px on screen whatever the
        // density.
        titleView.setTextSize(toSpValue(32));
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        titleView.setText(title);
    }

    /**
     * Only stored here and returned by getIndex; nothing else in this class reads it.
     */
    public void setIndex(int index) {
        this.index = index;
    }
}
