/*
 * Shows a FilterLayout in a transparent popup as wide as the screen, placed at the bottom, and
 * drives it from the D-pad. Key-down events arrive through the layout's OnKeyListener. Arrow keys
 * go to the navigation methods, which forward to the layout, and center or enter clicks the
 * layout's current view. The three data setters fill the layout's columns once each, and
 * buildSummary joins the current selections into slash-separated text.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.sysato.service.types.FilterList;
import com.sysato.tv.view.layout.FilterLayout;
import com.sysato.tvbox.R;

public class FilterPopupWindow extends PopupWindow implements View.OnKeyListener, KeyNavigationListener {
    public static final String CLASS_NAME = FilterPopupWindow.class.getCanonicalName();
    private final WindowManager windowManager;
    public FilterLayout filterLayout;

    private final Context context;
    private View anchorView;

    private int screenWidth;
    private DoubleColumnFilterView sortFilter;
    private DoubleColumnFilterView categoryFilter;
    private DoubleColumnFilterView regionFilter;

    private FilterList.FilterItem[] categoryItems;
    private FilterList.FilterItem[] regionItems;
    private FilterList.FilterItem[] sortItems;

    public FilterPopupWindow(Context context, View anchorView) {
        super(context);
        this.anchorView = anchorView;
        this.context = context;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        filterLayout = new FilterLayout(this.context);
        setContentView(filterLayout);

        // Lets the layout take focus so that key events reach onKey.
        filterLayout.setFocusableInTouchMode(true);
        filterLayout.setOnKeyListener(this);

        screenWidth = windowManager.getDefaultDisplay().getWidth();

        setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setWidth(screenWidth);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The background is fully transparent, so only the layout's own drawing shows.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        setAnimationStyle(R.style.filter_anim_style);
    }

    @Override
    public boolean KeyBottom() {
        return filterLayout.KeyBottom();
    }

    @Override
    public boolean KeyLeft() {
        return filterLayout.KeyLeft();
    }

    @Override
    public boolean KeyRight() {
        return filterLayout.KeyRight();
    }

    @Override
    public boolean KeyTop() {
       return filterLayout.KeyTop();
    }

    /**
     * Maps order ids 0 to 2 to their string resources; any other id yields -1, which buildSummary
     * skips.
     */
    private int titleResourceFor(int id) {
        switch (id) {
            case 0:
                return R.string.filter_hot;
            case 1:
                return R.string.filter_rate;
            case 2:
                return R.string.filter_latest;
            default:
                return -1;
        }
    }

    /**
     * Joins type, area, year and order with '/', each part only when it is set, then drops the
     * leading slash left when type is missing. With only area X and year Y set, the builder holds
     * /X/Y and the result is X/Y; with nothing set, the result is an empty string.
     */
    public String buildSummary() {
        StringBuilder sb = new StringBuilder();
        if (filterLayout.selectedType != null) {
            sb.append(filterLayout.selectedType.name);
        }
        if (filterLayout.selectedArea != null) {
            sb.append("/").append(filterLayout.selectedArea.name);
        }
        if (filterLayout.selectedYear != null) {
            sb.append("/").append(filterLayout.selectedYear.name);
        }
        int res = titleResourceFor(filterLayout.selectedOrder);
        if (res > 0) {
            sb.append("/").append(context.getResources().getText(res));
        }
        String s = sb.toString();
        s = s.startsWith("/") ? s.substring(1) : s;
        return s;
    }

    public void setFilterChangeListener(FilterLayout.FilterChangeListener listener) {
        filterLayout.setOnFilterChangeListener(listener);
    }

    /**
     * Ignores every call after the first one with non-null data. Category items go into the
     * layout's areaColumn, and the layout is refreshed after the change.
     */
    public void setCategoryData(FilterList.FilterItem[] data) {
        if (categoryItems != null) {
            return;
        }
        categoryFilter = filterLayout.areaColumn;
        categoryItems = data;
        categoryFilter.setFilterData(categoryItems);
        filterLayout.refreshLayout();
    }

    public void show() {
        // Shown at the bottom with no offset, and the layout is then marked selected.
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        filterLayout.setSelected(true);
    }

    /**
     * Region items go into yearColumn, under the same rule of applying only the first non-null
     * data.
     */
    public void setRegionData(FilterList.FilterItem[] data) {
        if (regionItems != null) {
            return;
        }
        regionFilter = filterLayout.yearColumn;
        regionItems = data;
        regionFilter.setFilterData(regionItems);
        filterLayout.refreshLayout();
    }

    /**
     * Sort items go into typeColumn, again only once.
     */
    public void setSortData(FilterList.FilterItem[] data) {
        if (sortItems != null) {
            return;
        }
        sortFilter = filterLayout.typeColumn;
        sortItems = data;
        sortFilter.setFilterData(sortItems);
        filterLayout.refreshLayout();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public View getCurrentView() {
        return filterLayout.getCurrentView();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only key-down events are handled; key-up and any other action return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    return this.KeyTop();

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return this.KeyBottom();

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return this.KeyLeft();

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return this.KeyRight();

                // Center and enter are consumed even when there is no current view to click.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    View current = getCurrentView();
                    if (current != null) {
                        current.performClick();
                    }
                    return true;

                default:
                    break;
            }
        }
        return false;
    }
}
