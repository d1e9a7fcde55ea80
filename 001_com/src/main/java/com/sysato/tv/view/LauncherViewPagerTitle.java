/*
 * Draws a row of icon tabs for a launcher pager, with two indicators: a large highlight behind the
 * current tab and a thin bar under it. setTitles rebuilds the tab views, and the base-class layout
 * hooks compute rectangles that place both indicators on the first tab. setSelectItem slides the
 * indicators to another tab with translate animations. setSelected decides which indicator shows
 * its background, depending on whether this view itself is selected. All sizes derive from the
 * base class's baseSize.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.sysato.tvbox.R;

public class LauncherViewPagerTitle extends BaseViewGroup {

	/**
	 * Icons are indexed by tab position, and selectedIcons is the parallel array for the
	 * highlighted state. Each array has five entries, so there can be at most five tabs.
	 */
	private static final int[] normalIcons = new int[] {
			R.drawable.video_normal, R.drawable.game_normal,
			R.drawable.recommend_normal, R.drawable.children_normal,
			R.drawable.live_normal };
	private static final int[] selectedIcons = new int[] {
			R.drawable.video_select, R.drawable.game_select,
			R.drawable.recommend_select, R.drawable.children_selected,
			R.drawable.live_select };

	public ImageView[] tabViews;

	DirectionViewPager viewPager;
	public ImageView leftIndicator;
	public ImageView rightIndicator;

	private int totalWidth;
	private int selectedWidth;
	private int selectedOffset;
	private int indicatorOffset;
	private LauncherLayout launcherLayout;

	private Rect selectedRect;
	private Rect indicatorRect;
	private Rect itemRect;

	/**
	 * Field initializers run after super(...) returns, so these sizes are zero during the base
	 * constructor. For example, with a baseSize of 1920: itemGap is 85, itemWidth 147, itemHeight
	 * 81, the selected size 294 by 162, the indicator 147 by 20, and both margins 103.
	 */
	private int itemGap = (int) (LauncherViewPagerTitle.baseSize / 22.535);
	private int itemWidth = (int) (LauncherViewPagerTitle.baseSize / 12.973);
	private int itemHeight = (int) (itemWidth / 1.805);

	private int selectedItemWidth = 2 * itemWidth;
	private int selectedItemHeight = 2 * itemHeight;
	private int indicatorWidth = itemWidth;
	private int indicatorHeight = itemHeight / 4;

	private int topMargin = (int) (LauncherViewPagerTitle.baseSize / 18.604);
	private int leftMargin = topMargin;

	/**
	 * This initializer resets the flag to false after the base constructor. leftIndicator and
	 * rightIndicator have no initializer, so values set during super(...) survive.
	 */
	boolean laidOut = false;

	/**
	 * The tab the indicators currently sit on; it starts at 0, matching where layoutIndicators
	 * places them.
	 */
	int selectedIndex;

	public LauncherViewPagerTitle(Context context) {
		this(context, null);
	}

	public LauncherViewPagerTitle(Context context, AttributeSet attrs) {
		super(context, attrs);

		// rightIndicator is only created in initIndicators, so this line needs that hook to have
		// run during the base constructor.
		rightIndicator.setBackgroundResource(R.drawable.launcher_title_select_bg);
	}

	private void updateIndicatorOffsets() {
		selectedWidth = selectedItemWidth;
		// itemWidth * n / n is just itemWidth, so this equals (itemWidth - 2*itemWidth)/2, which
		// is -itemWidth/2; for example, 147 gives -73 after truncation.
		selectedOffset = (itemWidth * tabViews.length / tabViews.length - selectedWidth) / 2;

		Matrix mtx = new Matrix();
		mtx.postTranslate(selectedOffset, 0);

		leftIndicator.setImageMatrix(mtx);

		// This is 0 because indicatorWidth equals itemWidth.
		indicatorOffset = (itemWidth * tabViews.length / tabViews.length - indicatorWidth) / 2;
		// The matrix is translated by selectedOffset a second time, so rightIndicator receives
		// twice that shift.
		mtx.postTranslate(selectedOffset, 0);

		rightIndicator.setImageMatrix(mtx);
	}

	@Override
	public void calculateTotalWidth() {
		// Each tab counts its width plus a gap on each side, so 5 tabs of 147 with gap 85 give
		// 1585. setTitles assigns its own formula, so whichever runs last sets the width.
		totalWidth = (itemWidth + 2 * itemGap)
				* (tabViews != null ? tabViews.length : 0);
	}

	@Override
	public void initIndicators(Context context) {
		leftIndicator = new ImageView(context);
		leftIndicator.setScaleType(ImageView.ScaleType.FIT_XY);
		rightIndicator = new ImageView(context);
		rightIndicator.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	@Override
	public void layoutIndicators(boolean changed, int l, int t, int r, int b) {

		// The highlight is twice the tab size and starts half a tab up and to the left, so its
		// centre is the first tab's centre.
		selectedRect.left = leftMargin - itemWidth / 2;
		selectedRect.top = topMargin - itemHeight / 2;
		selectedRect.right = selectedRect.left + selectedItemWidth;
		selectedRect.bottom = selectedRect.top + selectedItemHeight;

		itemRect.left = leftMargin;
		itemRect.top = topMargin;
		itemRect.right = itemRect.left + itemWidth;
		itemRect.bottom = topMargin + itemHeight;

		// The bar sits right under the first tab, as wide as the tab and a quarter of its height.
		indicatorRect.top = itemRect.bottom;
		indicatorRect.bottom = indicatorRect.top + indicatorHeight;
		indicatorRect.left = itemRect.left;
		indicatorRect.right = itemRect.right;
	}

	@Override
	public void initRects() {
		selectedRect = new Rect();
		indicatorRect = new Rect();
		itemRect = new Rect();
	}

	@Override
	public void onInitDone(Context context) {

	}

	@Override
	public void onAttachDone() {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (tabViews == null || tabViews.length <= 0)
			return;

		// Tabs run left to right with a pitch of itemWidth + itemGap: 103, 335, 567 and so on with
		// the example sizes.
		int x = leftMargin;
		for (ImageView item : tabViews) {
			item.layout(x, itemRect.top, x + itemWidth, itemRect.bottom);
			x = x + itemWidth + itemGap;
		}

		// The indicators are placed on the first tab only once. After that, their position comes
		// from setSelectItem's fill-after animations, which move the drawing without changing
		// layout bounds.
		if (!laidOut) {
			leftIndicator.layout(selectedRect.left, selectedRect.top,
					selectedRect.right, selectedRect.bottom);
			rightIndicator.layout(indicatorRect.left, indicatorRect.top,
					indicatorRect.right, indicatorRect.bottom);
			laidOut = true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (tabViews != null && tabViews.length > 0) {

			for (ImageView item : tabViews) {
				item.measure(
						MeasureSpec.makeMeasureSpec(itemWidth,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(itemHeight,
								MeasureSpec.EXACTLY));
			}
		}

		// Height is selectedItemHeight + itemWidth + topMargin, for example 162 + 147 + 103 = 412;
		// width is whatever totalWidth last held.
		setMeasuredDimension(totalWidth, selectedItemHeight + itemWidth
				+ topMargin);
	}

	public void setLauncherLayout(LauncherLayout launcherLayout) {
		this.launcherLayout = launcherLayout;
	}

	public void setSelectItem(int index) {
		// An out-of-range index, or having no tabs, leaves everything unchanged.
		if (tabViews != null && tabViews.length > 0 && index >= 0
				&& index < tabViews.length) {

			updateIndicatorOffsets();

			// Per-tab step of the highlight is 2*selectedOffset + selectedWidth + itemGap, which
			// reduces to itemWidth + itemGap when itemWidth is even. With 147 and 85 it is -146 +
			// 294 + 85 = 233.
			int widthOffset = selectedOffset * 2 + selectedWidth + itemGap;

			// Icons swap only while this title row itself is selected; otherwise only the
			// indicators move.
			if (isSelected()) {
				tabViews[index].setSelected(true);
				tabViews[index].setBackgroundResource(selectedIcons[index]);
				tabViews[selectedIndex].setSelected(false);
				tabViews[selectedIndex]
						.setBackgroundResource(normalIcons[selectedIndex]);
			}

			Animation animationL;

			// Animates from the old tab's offset to the new one; for example, tab 0 to tab 2 with
			// a step of 233 moves from 0 to 466 pixels over 250 ms.
			animationL = new TranslateAnimation(selectedIndex * widthOffset,
					index * widthOffset, 0, 0);

			animationL.setFillAfter(true);// True:图片停在动画结束位置
			animationL.setDuration(250);
			leftIndicator.startAnimation(animationL);

			// The bar's step is itemWidth + itemGap because indicatorOffset is 0, giving 232 with
			// the example sizes.
			int widthOffsetR = indicatorOffset * 2 + itemWidth + itemGap;
			Animation animationR = new TranslateAnimation(selectedIndex
					* widthOffsetR, index * widthOffsetR, 0, 0);
			animationR.setFillAfter(true);
			animationR.setDuration(250);
			rightIndicator.startAnimation(animationR);

			// Updated last, because both animations use the old index as their start.
			selectedIndex = index;

		}
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);

		// The current tab's icon follows this view's selected state only once a LauncherLayout has
		// been set.
		if (launcherLayout != null) {
			tabViews[selectedIndex].setBackgroundResource(selected ? selectedIcons[selectedIndex]
					: normalIcons[selectedIndex]);
		}

		// When selected, the large highlight shows and the bar is cleared; when unselected, the
		// reverse.
		if (selected) {
			leftIndicator.setBackgroundResource(R.drawable.launcher_title_select_bg);
			rightIndicator.setBackground(null);
		} else {
			leftIndicator.setBackground(null);
			rightIndicator.setBackgroundResource(R.drawable.launcher_title_select_bg);
		}

	}

	public void setTitles(String[] titles) {
		// The indicators are re-added first, so the tabs added after them draw on top.
		removeAllViews();
		addView(leftIndicator);
		addView(rightIndicator);

		// Only the number of titles is used, not their text. Each tab takes the icon at its
		// position, so more than five titles would run past the icon arrays.
		if (titles != null && titles.length > 0) {
			int len = titles.length;
			tabViews = new ImageView[len];
			for (int i = 0; i < len; i++) {
				tabViews[i] = new ImageView(getContext());
				tabViews[i].setBackgroundResource(normalIcons[i]);
				// Each tab stores its index as its tag, and every tab gets its own click listener
				// bound to this view.
				tabViews[i].setTag(i);
				tabViews[i].setOnClickListener(new LauncherTitleClickListener(this));
				addView(tabViews[i]);
			}

			// For example, 5 tabs give 2*103 + 5*147 = 941.
			totalWidth = leftMargin * 2 + len * itemWidth;
		}

		ViewParent vp = getParent();
		// A BaseViewGroup parent is asked to relayout; otherwise this view requests its own
		// relayout.
		if (vp instanceof BaseViewGroup) {
			((BaseViewGroup) vp).requestRelayout();
		} else {
			requestRelayout();
		}
	}

	public void setViewPager(DirectionViewPager victoryPager) {
		this.viewPager = victoryPager;
	}
}
