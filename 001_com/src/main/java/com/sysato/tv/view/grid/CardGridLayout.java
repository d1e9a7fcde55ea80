/*
 * Shows portraits or live rooms as cards in a 4×2 grid, eight per page. setPortraitPage and
 * setRoomPage split the list into pages of eight, bind the cells of the requested page in
 * row-major order and hide the unused cells of the last page. totalCount keeps the list size so
 * getTotalRow can report how many rows the last page fills. A checked portrait starts an
 * asynchronous check when the user is logged in, and the card is marked only if the cell still
 * shows the same link when the reply arrives.
 */
package com.sysato.tv.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.sysato.tv.action.ActionParser;
import com.sysato.tv.action.EmptyAction;
import com.sysato.tv.models.api.ApiPortraitCheckResult;
import com.sysato.tv.models.api.ApiPortraitResult;
import com.sysato.tv.models.api.zhanqi.ApiLiveRoomsListResult;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.view.item.IndexedItemView;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.util.ArrayList;

public class CardGridLayout extends GridContainerView {
	/**
	 * Size of the list last passed to setRoomPage or setPortraitPage; getTotalRow reads it.
	 */
	private int totalCount = 0;

	public CardGridLayout(Context context) {
		super(context);
	}

	@Override
	protected void initContentPadding(Rect padding) {
		// Padding scales with the view height: at 1080 the sides get 1080*280/1867 = 161 and top
		// and bottom 1080*84/830 = 109, after integer division.
		padding.left = viewHeight * 280 / 1867;
		padding.right = padding.left;
		padding.top = viewHeight * 84 / 830;
		padding.bottom = padding.top;
	}

	private static final String TAG = CardGridLayout.class.getCanonicalName();

	/**
	 * Binds one portrait into a cell; index is the portrait's position in the whole list, not in
	 * the page. The link is parsed into an EmptyAction whose targetId and targetParam feed the
	 * check request.
	 */
	public void bindPortraitItem(final IndexedItemView item,
			final ApiPortraitResult.Portrait portrait, int index) {
		ImageLoader.load(portrait.imageUrl, item.imageView,
				R.drawable.default_item_image);
		item.titleView.setText(portrait.introduction);
		item.setTag(portrait.link);
		item.setIndex(index);
		item.badgeView.setVisibility(View.INVISIBLE);
		final EmptyAction action = (EmptyAction) ActionParser
				.parse(portrait.link);
		if (!portrait.checked) {
			item.showUnchecked();
		} else {
			// The server check runs only when logged in and the link parsed to an action;
			// otherwise this branch sets no checked mark.
			if (Preferences.isLoggedIn(viewContext) && null != action) {
				TvApi.checkPortrait(new WebCallback() {
					@Override
					public void onResponse(WebResponse response) {
						if (null != response && null != response.result) {
							ApiPortraitCheckResult data = (ApiPortraitCheckResult) response.result;
							// getTag() is compared with == against the same link reference, so a
							// cell rebound to another portrait while the request was in flight is
							// not marked.
							if (data.status.equals("success") && item.getTag() == portrait.link) {
								item.showChecked();
							}
						}
					}
				}, action.targetId, action.targetParam);
			}
		}
		item.setOnClickListener(itemClickDispatcher);
	}

	public void bindRoomItem(IndexedItemView item,
			ApiLiveRoomsListResult.RoomInfo info) {
		ImageLoader.load(info.picUrl, item.imageView, R.drawable.default_item_image);
		item.titleView.setText(info.title);
		item.setTag(info.videoId);
		// Only rooms whose status is neither 0 nor 1 get a click listener and the playable mark;
		// a reused cell drops those of the room it held before.
		item.badgeView.setVisibility(View.INVISIBLE);
		item.setOnClickListener(null);
		if (info.status != 1 && info.status != 0) {
			item.setOnClickListener(itemClickDispatcher);
			item.showPlayable();
		}
	}

	/**
	 * An empty or null list makes all eight cells GONE. Pages round up: 19 rooms give 19/8 = 2
	 * plus 1 for the remainder, so 3 pages.
	 */
	public void setRoomPage(ArrayList<ApiLiveRoomsListResult.RoomInfo> viewList, int page) {
		hideStateViews();
		totalCount = (null == viewList) ? 0 : viewList.size();
		for (int col = 0; col < getColumnNum(); col++) {
			for (int row = 0; row < getRowNum(); row++) {
				itemViews[col][row].setVisibility(totalCount == 0 ? GONE : VISIBLE);
			}
		}
		int pageNum = totalCount / (getColumnNum() * getRowNum())
				+ (totalCount % (getColumnNum() * getRowNum()) == 0 ? 0 : 1);
		// A page past the end of a non-empty list returns with every cell visible and bound as before.
		if (page + 1 > pageNum) {
			return;
		}
		// On the last page only the first totalCount % 8 cells are bound, or all eight when the
		// remainder is 0; with 19 rooms, page 2 binds cells 0 to 2 with rooms 16 to 18 and hides
		// cells 3 to 7.
		if (page + 1 == pageNum) {
			int num = totalCount % (getColumnNum() * getRowNum());
			if (num == 0)
				num = getColumnNum() * getRowNum();
			for (int col = 0; col < getColumnNum(); col++) {
				for (int row = 0; row < getRowNum(); row++) {
					// Cells are numbered row-major, col + row * 4, so the top row is 0 to 3 and
					// the bottom row 4 to 7; the list position adds page * 8.
					int index = col + row * getColumnNum();
					if (viewList == null || index >= num) {
						itemViews[col][row].setVisibility(GONE);
						continue;
					}
					bindRoomItem((IndexedItemView) itemViews[col][row],
							viewList.get(index + page * getColumnNum()
									* getRowNum()));

				}
			}
		} else {
			for (int col = 0; col < getColumnNum(); col++) {
				for (int row = 0; row < getRowNum(); row++) {
					int index = col + row * getColumnNum();
					if (viewList == null) {
						itemViews[col][row].setVisibility(GONE);
						continue;
					}
					bindRoomItem((IndexedItemView) itemViews[col][row],
							viewList.get(index + page * getColumnNum()
									* getRowNum()));
				}
			}
		}
	}

	/**
	 * isAdd keeps the state views as they are. Unlike setRoomPage, cells are made VISIBLE even for
	 * an empty list, so page 0 of an empty list returns with every cell visible.
	 */
	public void setPortraitPage(ArrayList<ApiPortraitResult.Portrait> viewList, int page,
			boolean isAdd) {
		if (!isAdd) {
			hideStateViews();
		}
		totalCount = (null == viewList) ? 0 : viewList.size();
		for (int col = 0; col < getColumnNum(); col++) {
			for (int row = 0; row < getRowNum(); row++) {
				itemViews[col][row].setVisibility(VISIBLE);
			}
		}
		int pageNum = totalCount / (getColumnNum() * getRowNum())
				+ (totalCount % (getColumnNum() * getRowNum()) == 0 ? 0 : 1);
		if (page + 1 > pageNum) {
			return;
		}
		if (page + 1 == pageNum) {
			int num = totalCount % (getColumnNum() * getRowNum());
			if (num == 0)
				num = getColumnNum() * getRowNum();
			for (int col = 0; col < getColumnNum(); col++) {
				for (int row = 0; row < getRowNum(); row++) {
					int index = col + row * getColumnNum();
					if (viewList == null || index >= num) {
						itemViews[col][row].setVisibility(GONE);
						continue;
					}
					bindPortraitItem((IndexedItemView) itemViews[col][row],
							viewList.get(index + page * getColumnNum()
									* getRowNum()), index + page
									* getColumnNum() * getRowNum());
				}
			}
		} else {
			for (int col = 0; col < getColumnNum(); col++) {
				for (int row = 0; row < getRowNum(); row++) {
					int index = col + row * getColumnNum();
					if (viewList == null) {
						itemViews[col][row].setVisibility(GONE);
						continue;
					}
					bindPortraitItem((IndexedItemView) itemViews[col][row],
							viewList.get(index + page * getColumnNum()
									* getRowNum()), index + page
									* getColumnNum() * getRowNum());
				}
			}
		}
	}

	@Override
	protected View createItemView(Context context) {
		return new IndexedItemView(context);
	}

	@Override
	protected int getColumnNum() {
		return 4;
	}

	@Override
	protected int getItemLinePadding() {
		// Negative spacing: -10 at a screen width of 1920, since -19200 / 1867 truncates to -10.
		return -screenWidth * 10 / 1867;
	}

	@Override
	protected int getRowNum() {
		return 2;
	}

	@Override
	protected int getTotalRow() {
		// With r = totalCount % 8, this gives 2 rows when r is 0 or above 4, otherwise 1: 13 items
		// leave r = 5 and give 2, while 12 leave r = 4, exactly the top row, and give 1.
		Log.e("tvdebug", "getTotalRow:num: " + totalCount);
		return (totalCount % (getColumnNum() * getRowNum()) > getColumnNum()
				|| totalCount % (getColumnNum() * getRowNum()) == 0) ? getRowNum()
				: getRowNum() - 1;
	}

	@Override
	public void refreshData() {

	}

}
