package com.sysato.tv.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.tv.view.item.PosterItemView;

import java.util.List;

/**
 * A row of six posters placed left to right with a fixed gap. Subclasses bind the data; the row
 * keeps the selected column and whether the row holds the focus.
 */
public abstract class ItemLineBase extends ViewGroup implements KeyNavigationListener {
	protected static final int ITEM_COUNT = 6;

	protected Context context;
	protected PosterItemView[] itemViews;
	/** The same array as itemViews. */
	protected PosterItemView[] posterItems;
	protected int visibleCount;
	protected int selectedIndex;
	protected boolean focused;
	protected int screenWidth;
	private int gap;

	public ItemLineBase(Context context) {
		super(context);
		this.context = context;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		gap = screenWidth * 20 / 1920;
		itemViews = new PosterItemView[ITEM_COUNT];
		posterItems = itemViews;
		for (int i = 0; i < ITEM_COUNT; i++) {
			itemViews[i] = new PosterItemView(context);
			itemViews[i].setIndex(i);
			addView(itemViews[i]);
		}
	}

	public abstract void setData(List data);

	/** Moves the selection to column index, selecting it when the row has the focus. */
	public void setIndex(int index) {
		if (selectedIndex >= 0 && selectedIndex < ITEM_COUNT) {
			itemViews[selectedIndex].setSelected(false);
		}
		selectedIndex = index;
		if (focused && index >= 0 && index < ITEM_COUNT) {
			itemViews[index].setSelected(true);
		}
	}

	@Override
	public void setSelected(boolean selected) {
		focused = selected;
		if (selectedIndex >= 0 && selectedIndex < ITEM_COUNT) {
			itemViews[selectedIndex].setSelected(selected);
		}
	}

	/** The row height: the posters' measured height, measuring one first if needed. */
	public int getViewHeight() {
		if (itemViews[0].getMeasuredHeight() == 0) {
			itemViews[0].measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		return itemViews[0].getMeasuredHeight();
	}

	/** Hides every poster and clears its tag. */
	public void clearItems() {
		for (PosterItemView v : itemViews) {
			v.setTag(null);
			v.setVisibility(View.GONE);
		}
		visibleCount = 0;
	}

	@Override
	public boolean KeyLeft() {
		if (selectedIndex > 0) {
			setIndex(selectedIndex - 1);
			return true;
		}
		return false;
	}

	@Override
	public boolean KeyRight() {
		if (selectedIndex < visibleCount - 1) {
			setIndex(selectedIndex + 1);
			return true;
		}
		return false;
	}

	@Override
	public boolean KeyTop() {
		return false;
	}

	@Override
	public boolean KeyBottom() {
		return false;
	}

	@Override
	public View getCurrentView() {
		if (selectedIndex < 0 || selectedIndex >= ITEM_COUNT) {
			return null;
		}
		return itemViews[selectedIndex];
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < ITEM_COUNT; i++) {
			itemViews[i].measure(unspecified, unspecified);
			width += itemViews[i].getMeasuredWidth() + (i > 0 ? gap : 0);
			height = Math.max(height, itemViews[i].getMeasuredHeight());
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < ITEM_COUNT; i++) {
			View v = itemViews[i];
			v.layout(left, 0, left + v.getMeasuredWidth(), v.getMeasuredHeight());
			left += v.getMeasuredWidth() + gap;
		}
	}
}
