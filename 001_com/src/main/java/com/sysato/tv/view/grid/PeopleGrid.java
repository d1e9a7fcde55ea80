/*
 * Shows people from an array in a 5×2 grid, ten per page, binding the requested page in row-major
 * order and hiding the unused cells of the last page.
 */
package com.sysato.tv.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.sysato.tv.models.api.ApiTvPeopleResult;
import com.sysato.tv.view.item.StarItem;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

public class PeopleGrid extends GridContainerView {
	public PeopleGrid(Context context) {
		super(context);
	}

	@Override
	protected void initContentPadding(Rect padding) {
		// Only the sides are set, from the view height (24 at 838); top and bottom keep whatever
		// the Rect already held.
		padding.left = viewHeight * 24 / 838;
		padding.right = padding.left;
	}

	private void bindPeopleItem(StarItem item, ApiTvPeopleResult.PeopleItem peopleItem) {
		ImageLoader
				.load(peopleItem.imageUrl, item.imageView, R.drawable.default_item_image);
		item.titleView.setText(peopleItem.name);
		item.setTag(peopleItem);
		item.setOnClickListener(this.itemClickDispatcher);
	}

	/**
	 * Ten per page: 23 people give 3 pages, and page 2 binds cells 0 to 2 with people 20 to 22.
	 * Cells are shown first, so a page past the end leaves them visible with their earlier
	 * bindings.
	 */
	public void setPeoplePage(ApiTvPeopleResult.PeopleItem[] peopleItems, int page) {
		hideStateViews();
		int peopleLength = peopleItems == null ? 0 : peopleItems.length;
		for (int col = 0; col < getColumnNum(); col++) {
			for (int row = 0; row < getRowNum(); row++) {
				itemViews[col][row].setVisibility(VISIBLE);
			}
		}
		int pageNum = peopleLength / (getColumnNum() * getRowNum())
				+ (peopleLength % (getColumnNum() * getRowNum()) == 0 ? 0 : 1);
		if (page + 1 > pageNum) {
			return;
		}
		if (page + 1 == pageNum) {
			int num = peopleLength % (getColumnNum() * getRowNum());
			if (num == 0)
				num = getColumnNum() * getRowNum();
			for (int col = 0; col < getColumnNum(); col++) {
				for (int row = 0; row < getRowNum(); row++) {
					// Row-major numbering, col + row * 5, so the top row is 0 to 4.
					int index = col + row * getColumnNum();
					if (peopleItems == null || index >= num) {
						itemViews[col][row].setVisibility(GONE);
						continue;
					}
					bindPeopleItem((StarItem) itemViews[col][row],
							peopleItems[index + page * getColumnNum()
									* getRowNum()]);
				}
			}
		} else {
			for (int col = 0; col < getColumnNum(); col++) {
				for (int row = 0; row < getRowNum(); row++) {
					int index = col + row * getColumnNum();
					if (peopleItems == null) {
						itemViews[col][row].setVisibility(GONE);
						continue;
					}
					bindPeopleItem((StarItem) itemViews[col][row],
							peopleItems[index + page * getColumnNum()
									* getRowNum()]);
				}
			}
		}
	}

	@Override
	protected View createItemView(Context context) {
		return new StarItem(context);
	}

	@Override
	protected int getColumnNum() {
		return 5;
	}

	@Override
	protected int getRowNum() {
		return 2;
	}

	@Override
	protected int getTotalRow() {
		// Two rows even when the last page fills only the top one.
		return getRowNum();
	}

	@Override
	public void refreshData() {

	}
}
