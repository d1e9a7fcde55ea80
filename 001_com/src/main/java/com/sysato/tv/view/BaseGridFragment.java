/*
 * Lays out a list of items as a grid of absolutely positioned cells inside a vertically scrolling
 * RelativeLayout, and moves one selection over them with the four move methods. A subclass
 * supplies buildGrid, which onCreateView calls once the scroll view and grid layout exist.
 * setItems turns the raw list into one item view per entry, choosing the view class by itemType.
 * selectedIndex, focusedView and itemViews hold the shared selection state: each move clears the
 * old view's selected flag, changes the index and marks the new view.
 */
package com.sysato.tv.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.tv.apps.BaseAppsFragment;
import com.sysato.tv.models.api.AppLaunchInfo;
import com.sysato.tv.models.api.InstallNecessaryResult;
import com.sysato.tv.view.item.AppItemView;
import com.sysato.tv.view.item.AppItemView2;
import com.sysato.tv.view.item.DownloadItemView;

import java.util.ArrayList;

public abstract class BaseGridFragment extends BaseAppsFragment {
    /**
     * Width in pixels used to scale layout constants written for a 1920-pixel-wide screen, as in
     * 15 * screenWidth / 1920.
     */
    protected int screenWidth;
    protected ScrollView scrollView;
    protected RelativeLayout gridLayout;

    /**
     * One view per item, indexed by the item's position in items; the array type follows itemType.
     */
    protected View[] itemViews;
    /**
     * Elements must match itemType: AppLaunchInfo for 1, ApkDownloadInfo for 2 and
     * InstallNecessaryResult.AppInfo for 3, because createItemView casts them unchecked.
     */
    protected ArrayList items;
    protected View.OnClickListener itemClickListener;
    protected int itemType;

    protected int columnCount;
    protected int itemWidth;
    protected int itemHeight;
    protected int rowCount;
    /**
     * Row-major position of the selected cell in items and itemViews; its row is selectedIndex /
     * columnCount and its column is selectedIndex % columnCount.
     */
    protected int selectedIndex = 0;
    protected View focusedView;

    protected abstract void buildGrid();

    private void createItemViewArray(int count) {
        switch (itemType) {
            case 1:
                itemViews = new AppItemView[count];
                break;
            case 2:
                itemViews = new DownloadItemView[count];
                break;
            case 3:
                itemViews = new AppItemView2[count];
                break;
        }
    }

    /**
     * Each view carries its position as its tag, so the shared click listener can tell which item
     * was pressed; an itemType outside 1 to 3 yields null.
     */
    private View createItemView(int position) {
        View view = null;

        switch (itemType) {
            case 1:
                view = new AppItemView(getActivity());
                view.setTag(position);
                view.setOnClickListener(itemClickListener);

                ((AppItemView)view).setData((AppLaunchInfo)items.get(position));
                break;
            case 2:
                view = new DownloadItemView(getActivity());
                view.setTag(position);
                view.setOnClickListener(itemClickListener);

                ((DownloadItemView)view).setData((ApkDownloadInfo)items.get(position));
                break;
            case 3:
                view = new AppItemView2(getActivity());
                view.setTag(position);
                view.setOnClickListener(itemClickListener);

                ((AppItemView2)view).setViewDate((InstallNecessaryResult.AppInfo)items.get(position));
                break;
        }

        return view;
    }

    protected void setItems(ArrayList data) {
        items = data;

        // Old cells are removed first, so a null or empty list leaves an empty grid while
        // itemViews keeps its previous array.
        gridLayout.removeAllViews();

        if (items == null || items.size() <= 0)
            return;

        // Rows round up: 10 items in 4 columns give 10 / 4 + 1 = 3 rows, and the last row holds 10
        // % 4 = 2 cells.
        rowCount = (items.size() % columnCount) == 0 ? (items.size() / columnCount)
                : (items.size() / columnCount + 1);

        createItemViewArray(items.size());

        int padding = 15 * screenWidth / 1920;
        int leftMargin;
        int topMargin;
        int index;

        // Horizontal room left in a 1424-unit-wide area after the cells, split into columnCount +
        // 1 equal gaps; at 1920 px with four 300-pixel cells, width is 224 and space is 44, so
        // column 2 starts at 44 + 344 * 2 = 732.
        int width = 1424 * screenWidth / 1920 - itemWidth * columnCount;
        int space = width / (columnCount + 1);

        for (int i = 0; i < rowCount; i++) {
            int realColCount;

            if (columnCount == 1) {
                realColCount = 1;
            } else if (i == rowCount - 1 && items.size() % columnCount != 0) {
                realColCount = items.size() % columnCount;
            } else {
                realColCount = columnCount;
            }

            for (int j = 0; j < realColCount; j++) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth,
                        itemHeight);

                index = i * columnCount + j;
                itemViews[index] = createItemView(index);

                leftMargin = j == 0 ? space
                        : space + (itemWidth + space) * j;

                // Rows are stacked by top margin: row i starts at 3 * padding plus i times one
                // cell height and one padding.
                topMargin = i == 0 ? 3 * padding
                        : 3 * padding + (itemHeight + padding) * i;

                int bottomMargin = i == rowCount - 1 ? 4 * padding : 2 * padding;

                params.setMargins(leftMargin, topMargin, 0, bottomMargin);

                gridLayout.addView(itemViews[index], params);

                // After a rebuild, the cell at selectedIndex becomes focusedView again, and it is
                // marked selected only while the inherited focused flag is set.
                if (index == selectedIndex) {
                    focusedView = itemViews[selectedIndex];

                    if (focused) {
                        focusedView.setSelected(true);
                    }
                }
            }
        }
    }

    @Override
    public void onFocusChanged(boolean focused) {
        super.onFocusChanged(focused);

        // Before setItems has run, focusedView is null, so it is picked up lazily here from the
        // current index.
        if (focusedView == null && itemViews != null) {
            focusedView = itemViews[selectedIndex];
        }

        if (focusedView != null) {
            focusedView.setSelected(focused);
        }
    }

    @Override
    public boolean moveLeft() {
        // Returns false in the first column, for example index 4 with four columns, and leaves the
        // selection unchanged.
        if (selectedIndex <= 0 || selectedIndex % columnCount == 0)
            return false;

        focusedView.setSelected(false);
        focusedView = itemViews[--selectedIndex];
        focusedView.setSelected(true);

        return true;
    }

    @Override
    public boolean moveRight() {
        if (items == null || selectedIndex >= items.size() || selectedIndex % columnCount == columnCount - 1)
            return false;

        // On the last item the key is consumed without moving, so the selection never leaves the
        // list.
        if (selectedIndex == items.size() - 1) {
            return true;
        } else if (itemViews[selectedIndex + 1] == null) {
            return true;
        }

        focusedView.setSelected(false);
        focusedView = itemViews[++selectedIndex];
        focusedView.setSelected(true);

        return true;
    }

    @Override
    public boolean moveUp() {
        // Moves one row up when there is one; the key counts as consumed even on the first row.
        if (selectedIndex - columnCount >= 0) {
            focusedView.setSelected(false);
            selectedIndex -= columnCount;
            focusedView = itemViews[selectedIndex];

            // Scrolls the grid to the new row number times the cell's measured height.
            scrollView.scrollTo(0, (selectedIndex / columnCount)
                    * focusedView.getHeight());

            if (focusedView != null) {
                focusedView.setSelected(true);
            }
        }

        return true;
    }

    @Override
    public boolean moveDown() {
        // With 10 items and four columns, index 7 gives next = 11, which is past the end, so the
        // selection stays put on the shorter last row but the key is still consumed.
        int next = (selectedIndex + columnCount);

        if (items != null && next < items.size()) {
            if (itemViews[next] == null)
                return true;

            focusedView.setSelected(false);
            selectedIndex = next;
            focusedView = itemViews[selectedIndex];

            scrollView.scrollTo(0, (selectedIndex / columnCount)
                    * itemHeight);

            if (focusedView != null) {
                focusedView.setSelected(true);
            }
        }

        return true;
    }

    @Override
    public View getFocusedView() {
        return focusedView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Selection starts from the first cell each time the view is created; the grid layout
        // exists before buildGrid runs, so subclass code there can add cells to it.
        selectedIndex = 0;

        scrollView = new ScrollView(getActivity());
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setVerticalScrollBarEnabled(false);

        gridLayout = new RelativeLayout(getActivity());
        scrollView.addView(gridLayout, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        buildGrid();
        return scrollView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // From here on gridLayout is null, so setItems must not be called again.
        if (gridLayout != null)
            gridLayout = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
