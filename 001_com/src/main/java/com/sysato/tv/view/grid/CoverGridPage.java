/*
 * Shows one page of search-result covers in a 5-column by 2-row grid of SearchResultItem cells
 * from GridContainerView. bindCoverPage first makes every cell visible. It then finds the slice of
 * the full list that belongs to the requested page and binds each item's image, title, following
 * flag, tag and click handling into its cell. On a short last page it hides the cells that have no
 * item.
 */
package com.sysato.tv.view.grid;

import android.content.Context;
import android.view.View;

import com.sysato.service.types.BasicItem;
import com.sysato.tv.view.item.SearchResultItem;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

import java.util.List;

public class CoverGridPage extends GridContainerView {

    public CoverGridPage(Context context) {
        super(context);
    }

    @Override
    protected int getTotalRow() {
        return 2;
    }

    @Override
    protected int getRowNum() {
        return 2;
    }

    @Override
    protected int getColumnNum() {
        return 5;
    }

    @Override
    protected int getItemLinePadding() {
        // Item spacing scales with the container height; a 640-pixel-high page gives 20 pixels.
        return viewHeight / 32;
    }

    @Override
    protected View createItemView(Context context) {
        return new SearchResultItem(context);
    }

    @Override
    public void refreshData() {

    }

    private void bindCoverItem(SearchResultItem item, BasicItem data) {
        ImageLoader.loadImage(data.image, item.imageView, R.drawable.default_cover);
        item.titleView.setText(data.title);
        item.setFollowing(data.isFollowing);
        item.setTag(data);
        item.setOnClickListener(itemClickDispatcher);
    }

    /**
     * items is the whole list, not one page, and pageIndex is zero-based. With an empty list or a
     * pageIndex past the end, the method returns after making the cells visible and binds nothing.
     */
    public void bindCoverPage(List<BasicItem> items, int pageIndex) {
        int gridItemCount = 10;
        hideStateViews();
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 2; j++) {
                itemViews[i][j].setVisibility(View.VISIBLE);
            }
        }

        // This is ceiling division: 23 items give 2 + 1 = 3 pages, and 20 items give exactly 2.
        int totalPage = items.size() / gridItemCount + (items.size() % gridItemCount == 0 ? 0 : 1);
        int page = pageIndex + 1;
        if (page > totalPage) return;
        boolean lastPage = page == totalPage;
        int itemIndex;
        // itemViews is indexed [column][row]; items fill the page row by row
        if (lastPage) {
            int remain = items.size() % gridItemCount;
            // A remainder of 0 means the last page is full, so all 10 cells are bound. With 23
            // items and pageIndex 2, remainItem is 3, so the first three columns of the top row
            // get items 20 to 22 and the other seven cells are hidden.
            int remainItem = remain == 0 ? gridItemCount : remain;
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 2; j++) {
                    itemIndex = j * 5 + i;
                    if (itemIndex < remainItem) {
                        bindCoverItem((SearchResultItem) itemViews[i][j], items.get(pageIndex * gridItemCount + itemIndex));
                    } else {
                        itemViews[i][j].setVisibility(View.GONE);
                    }
                }
            }
        } else {
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 2; j++) {
                    itemIndex = j * 5 + i;
                    bindCoverItem((SearchResultItem) itemViews[i][j], items.get(pageIndex * gridItemCount + itemIndex));
                }
            }
        }
    }
}
