/*
 * Shows dig items in a 6×2 grid, twelve per page, binding each cell's image, name, tag and click
 * dispatcher from the requested slice of the list and hiding the cells past the end of the last
 * page.
 */
package com.sysato.tv.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.sysato.tv.models.api.zhanqi.ApiLiveDigResult;
import com.sysato.tv.view.item.DigItemView;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

import java.util.ArrayList;

public class LiveDigGrid extends GridContainerView {
	public LiveDigGrid(Context context) {
		super(context);
	}

	@Override
	protected void initContentPadding(Rect padding) {
		// At a screen width of 1920 the sides get 1920*100/960 = 200 and top and bottom
		// 1920*45/1920 = 45.
		padding.left = screenWidth * 100 / 960;
		padding.right = padding.left;
		padding.top = screenWidth * 45 / 1920;
		padding.bottom = padding.top;
	}

	private void bindDigItem(DigItemView item, ApiLiveDigResult.LiveDigItem digItem) {
		ImageLoader.load(digItem.imageUrl, item.imageView, R.drawable.default_item_image);
		item.titleView.setText(digItem.name);
		item.setTag(digItem);
		item.setOnClickListener(this.itemClickDispatcher);
	}

	/**
	 * Twelve per page: 30 items give 3 pages, and page 2 binds only the top row with items 24 to
	 * 29 and hides the bottom row. A page past the end, page 0 of an empty list included, returns
	 * with every cell visible and bound as before.
	 */
	public void setDigPage(ArrayList<ApiLiveDigResult.LiveDigItem> itemArray, int page) {
		hideStateViews();
		int digNum = itemArray == null ? 0 : itemArray.size();
		for (int col = 0; col < getColumnNum(); col++) {
			for (int row = 0; row < getRowNum(); row++) {
				itemViews[col][row].setVisibility(VISIBLE);
			}
		}
		int pageNum = digNum / (getColumnNum() * getRowNum())
				+ (digNum % (getColumnNum() * getRowNum()) == 0 ? 0 : 1);
		if (page + 1 > pageNum) {
			return;
		}
		if (page + 1 == pageNum) {
			int num = digNum % (getColumnNum() * getRowNum());
			if (num == 0)
				num = getColumnNum() * getRowNum();
			for (int col = 0; col < getColumnNum(); col++) {
				for (int row = 0; row < getRowNum(); row++) {
					int index = col + row * getColumnNum();
					if (itemArray == null || index >= num) {
						itemViews[col][row].setVisibility(GONE);
						continue;
					}
					bindDigItem((DigItemView) itemViews[col][row],
							itemArray.get(index + page * getColumnNum()
									* getRowNum()));
				}
			}
		} else {
			for (int col = 0; col < getColumnNum(); col++) {
				for (int row = 0; row < getRowNum(); row++) {
					int index = col + row * getColumnNum();
					if (itemArray == null) {
						itemViews[col][row].setVisibility(GONE);
						continue;
					}
					bindDigItem((DigItemView) itemViews[col][row],
							itemArray.get(index + page * getColumnNum()
									* getRowNum()));
				}
			}
		}
	}

	@Override
	protected View createItemView(Context context) {
		return new DigItemView(context);
	}

	@Override
	protected int getColumnNum() {
		return 6;
	}

	@Override
	protected int getItemLinePadding() {
		// -20 at a screen width of 1920.
		return -screenWidth * 10 / 960;
	}

	@Override
	protected int getRowNum() {
		return 2;
	}

	@Override
	protected int getTotalRow() {
		// Reports both rows whatever the item count.
		return getRowNum();
	}

	@Override
	public void refreshData() {

	}
}
