/*
 * Shows one page of dig topics in a 3-column by 2-row grid of TopicItem cells, binding the image,
 * title, tag and click handling for each. It pages the same way as the cover grid, but with six
 * items per page, and it accepts a null array.
 */
package com.sysato.tv.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.sysato.tv.models.api.ApiTvDigResult;
import com.sysato.tv.view.item.TopicItem;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

public class DigGridPage extends GridContainerView {

    public DigGridPage(Context context) {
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
        return 3;
    }

    @Override
    protected void initContentPadding(Rect padding) {
        // Insets scale from an 838-pixel reference height. Multiplying before dividing keeps
        // integer precision, so a view 419 pixels high gets 18 pixels left and right and 13 pixels
        // top and bottom.
        padding.left = viewHeight * 36 / 838;
        padding.right = padding.left;
        padding.top = viewHeight * 27 / 838;
        padding.bottom = padding.top;
    }

    @Override
    protected View createItemView(Context context) {
        return new TopicItem(context);
    }

    @Override
    public void refreshData() {

    }

    private void bindDigItem(TopicItem item, ApiTvDigResult.DigItem data) {
        ImageLoader.loadImage(data.imagePath, item.imageView, R.drawable.default_item_image);
        item.titleView.setText(data.title);
        item.setTag(data);
        item.setOnClickListener(itemClickDispatcher);
    }

    public void bindDigPage(ApiTvDigResult.DigItem[] items, int pageIndex) {
        hideStateViews();
        // A null array counts as zero items, which makes totalPage 0, so the method returns before
        // any cell is bound.
        int totalCount = items == null ? 0 : items.length;

        //全部显示
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                itemViews[i][j].setVisibility(View.VISIBLE);
            }
        }

        int totalPage = totalCount / 6;
        int lastPageRemain = totalCount % 6;
        // lastPageItems is 6 when the count divides evenly. With 8 items, totalPage becomes 2, and
        // pageIndex 1 binds items 6 and 7 into the first two columns of the top row and hides the
        // other four cells.
        int lastPageItems = lastPageRemain == 0 ? 6 : lastPageRemain;
        if (lastPageRemain != 0) totalPage += 1;
        int page = pageIndex + 1;
        if (page > totalPage) return;
        boolean lastPage = page == totalPage;
        // itemViews is indexed [column][row]; items fill the page row by row
        if (lastPage) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 2; j++) {
                    // This is the row-major position on the page for column i and row j, so row 1,
                    // column 0 is position 3.
                    int itemIndex = j * 3 + i;
                    if (items != null && itemIndex < lastPageItems) {
                        bindDigItem((TopicItem) itemViews[i][j], items[pageIndex * 6 + itemIndex]);
                    } else {
                        itemViews[i][j].setVisibility(View.GONE);
                    }
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 2; j++) {
                    int itemIndex = j * 3 + i;
                    if (items != null) {
                        bindDigItem((TopicItem) itemViews[i][j], items[pageIndex * 6 + itemIndex]);
                    } else {
                        itemViews[i][j].setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
