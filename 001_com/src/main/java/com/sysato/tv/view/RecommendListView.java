/*
 * Fills the poster views that ItemLineBase provides from a list of recommend items. It shows the
 * first ITEM_COUNT items and hides the remaining posters. The click listener is kept in a field,
 * so posters filled later also get it.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.view.View;

import com.sysato.tv.models.api.SearchRecommendModel;
import com.sysato.tv.view.item.PosterItemView;

import java.util.List;

/**
 * A row of up to six recommended posters, shown when there are no records. Each poster is tagged
 * with its recommend item.
 */
public class RecommendListView extends ItemLineBase {
	private View.OnClickListener itemClickListener;

	public RecommendListView(Context context) {
		super(context);
	}

	public void setItemCLickListener(View.OnClickListener listener) {
		itemClickListener = listener;
		for (PosterItemView v : itemViews) {
			v.setOnClickListener(listener);
		}
	}

	@Override
	public void setData(List data) {
		// Null gives 0 and hides every poster; a list longer than ITEM_COUNT is cut to ITEM_COUNT.
		visibleCount = Math.min(ITEM_COUNT, data == null ? 0 : data.size());
		for (int i = 0; i < ITEM_COUNT; i++) {
			PosterItemView v = itemViews[i];
			if (i < visibleCount) {
				// Items must be SearchRecommendItem, or the cast throws ClassCastException.
				SearchRecommendModel.SearchRecommendItem item = (SearchRecommendModel.SearchRecommendItem) data.get(i);
				v.setTag(item);
				v.setTitle(item.title);
				v.setBgUrl(item.image);
				v.setOnClickListener(itemClickListener);
				v.setVisibility(VISIBLE);
				// A poster is highlighted only while the row has focus and the poster is at the
				// selected index.
				v.setSelected(focused && i == selectedIndex);
			} else {
				// Hidden posters drop their tag so no stale item stays on them.
				v.setTag(null);
				v.setVisibility(GONE);
			}
		}
	}
}
