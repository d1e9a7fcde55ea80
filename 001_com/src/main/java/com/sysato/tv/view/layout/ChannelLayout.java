/*
 * Full-screen channel page that stacks a sub-type strip over a paging content area, puts arrows
 * beside the pager, and places a filter label and a prompt along the bottom. Sizes come from the
 * base view's layoutWidth and layoutHeight in measureContent, become Rects in layoutChildren, and
 * are applied to children in onMeasure and onLayout. createRects must therefore run before
 * layoutChildren, and measureContent must run before both measure and layout. Remote keys are
 * routed through focusIndex, which picks either the strip or the pager; the chosen child gets the
 * key first, and up or down moves focus between the two when the child does not consume it.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.ChannelSubTypeView;
import com.sysato.tv.view.KeyNavigationListener;
import com.sysato.tv.view.PromptView;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;

public class ChannelLayout extends BaseItemView {
	public ChannelSubTypeView subTypeView;
	public DirectionViewPager pager;
	public ImageView leftArrow;
	public ImageView rightArrow;
	public TextView filterText;
	public PromptView promptView;

	private int margin;
	private int edgeMargin;
	/**
	 * Values of focusIndex: 0 selects subTypeView and 1 selects pager, and getCurrentFocusType
	 * exposes the same numbers.
	 */
	private static final int subTypeFocusIndex = 0;
	private static final int contentFocusIndex = 1;

	
	private Rect subTypeRect;
	private Rect pagerRect;
	private Rect leftArrowRect;
	private Rect rightArrowRect;
	private Rect filterRect;
	private Rect promptRect;
	
	
	private int contentWidth;
	private int subTypeHeight;
	private int pagerHeight;
	private int pagerWidth;
	private int leftArrowWidth;
	private int leftArrowHeight;
	private int rightArrowHeight;
	private int rightArrowWidth;
	private int filterTextWidth;
	private int filterTextHeight;
	private int promptWidth;
	private int promptHeight;

	/**
	 * Starts at 0, so the sub-type strip holds focus until a down key or moveFocusToPager.
	 */
	private int focusIndex;

	public ChannelLayout(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.channel_layout, this);
		subTypeView = (ChannelSubTypeView) findViewById(R.id.channel_sub_type_view);
		pager = (DirectionViewPager) findViewById(R.id.pager);
		leftArrow = (ImageView) findViewById(R.id.left_arrow);
		rightArrow = (ImageView) findViewById(R.id.right_arrow);
		filterText = (TextView) findViewById(R.id.filter_txt);
		promptView = (PromptView) findViewById(R.id.prompt_view);

		setBackgroundResource(R.drawable.main_bg);

	}

	/**
	 * Any index other than the two constants gives null, and the key handlers then return false.
	 */
	private View getFocusView() {
		switch (focusIndex) {
		case subTypeFocusIndex:
			return subTypeView;
		case contentFocusIndex:
			return pager;
		default:
			return null;
		}
	}

	/**
	 * With the pager focused, only the pager's own answer is returned; from the strip, focus moves
	 * down to the pager and the key counts as handled.
	 */
	@Override
	public boolean KeyBottom() {
		final View focusView = getFocusView();
		if (focusView instanceof DirectionViewPager) {
			return ((DirectionViewPager) focusView).KeyBottom();
		}

		if (focusIndex == contentFocusIndex)
			return false;

		// The selected flags are swapped together so only one of the two children shows as
		// selected.
		subTypeView.setSelected(false);
		++focusIndex;
		pager.setSelected(true);
		return true;
	}

	/**
	 * Horizontal keys never change focusIndex; they go to whichever focused child implements
	 * KeyNavigationListener.
	 */
	@Override
	public boolean KeyLeft() {
		final View focusView = getFocusView();
		if (focusView instanceof KeyNavigationListener) {
			return ((KeyNavigationListener) focusView).KeyLeft();
		}

		return false;
	}

	@Override
	public boolean KeyRight() {
		final View focusView = getFocusView();
		if (focusView instanceof KeyNavigationListener) {
			return ((KeyNavigationListener) focusView).KeyRight();
		}

		return false;
	}

	/**
	 * From the pager the key is always reported handled, either by the pager itself or by moving
	 * focus back up to the strip; from the strip it returns false so an outer view can act on it.
	 */
	@Override
	public boolean KeyTop() {
		final View focusView = getFocusView();
		if (focusView instanceof DirectionViewPager) {
			if (!((DirectionViewPager) focusView).KeyTop()) {

				pager.setSelected(false);
				--focusIndex;
				subTypeView.setSelected(true);
			}
			return true;
		}
		return false;
	}

	@Override
	public void measureContent() {
		// Example: layoutWidth 1280 gives margin 50 and contentWidth 1180, and layoutHeight 720
		// gives edgeMargin 18.
		margin = 5 * layoutWidth / 128;// 横向的边距
		edgeMargin = layoutHeight / 40;// 各项与首尾的距离

		contentWidth = layoutWidth - margin * 2;

		subTypeView.measure(
				MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.AT_MOST));
		subTypeHeight = subTypeView.getMeasuredHeight();

		// The prompt and both arrows are measured unconstrained, so their natural sizes decide
		// their rects.
		promptView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		promptWidth = promptView.getMeasuredWidth();
		promptHeight = promptView.getMeasuredHeight();

		leftArrow.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		leftArrowWidth = leftArrow.getMeasuredWidth();
		leftArrowHeight = leftArrow.getMeasuredHeight();

		rightArrow.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		rightArrowWidth = rightArrow.getMeasuredWidth();
		rightArrowHeight = rightArrow.getMeasuredHeight();

		// Half of the width left after the margins and the prompt; with width 1280 and a 200-wide
		// prompt this is 490, so the text runs from 50 to 540 and ends where the centered prompt
		// begins.
		filterTextWidth = (layoutWidth - margin * 2 - promptWidth) / 2;
		filterText.measure(MeasureSpec.makeMeasureSpec(filterTextWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		filterTextHeight = filterText.getMeasuredHeight();

		// The pager spans the full width, unlike the strip, and its bottom lands at layoutHeight
		// minus edgeMargin, the same line as the prompt's bottom, so the prompt and filter text
		// sit inside the pager's lower band.
		pagerWidth = layoutWidth;
		pagerHeight = layoutHeight - subTypeHeight - edgeMargin;

	}

	@Override
	public void onPrepare(Context context) {

	}

	@Override
	public void layoutChildren(boolean changed, int l, int t, int r, int b) {
		// The strip is pinned to the top and inset by margin on both sides.
		subTypeRect.left = margin;
		subTypeRect.right = subTypeRect.left + contentWidth;
		subTypeRect.top = 0;
		subTypeRect.bottom = subTypeRect.top + subTypeHeight;

		pagerRect.left = 0;
		pagerRect.right = pagerRect.left + pagerWidth;
		pagerRect.top = subTypeRect.bottom;
		pagerRect.bottom = pagerRect.top + pagerHeight;

		leftArrowRect.left = edgeMargin;
		leftArrowRect.right = leftArrowRect.left + leftArrowWidth;
		// The arrows are centered vertically on the pager; the right arrow reuses this top, so it
		// is exactly centered only when both arrows have the same height.
		leftArrowRect.top = pagerRect.top + (pagerHeight - leftArrowHeight) / 2;
		leftArrowRect.bottom = leftArrowRect.top + leftArrowHeight;

		rightArrowRect.right = layoutWidth - edgeMargin;
		rightArrowRect.left = rightArrowRect.right - rightArrowWidth;
		rightArrowRect.top = leftArrowRect.top;
		rightArrowRect.bottom = rightArrowRect.top + rightArrowHeight;

		// The prompt is centered horizontally and rests edgeMargin above the bottom edge.
		promptRect.left = (layoutWidth - promptWidth) / 2;
		promptRect.right = promptRect.left + promptWidth;
		promptRect.bottom = layoutHeight - edgeMargin;
		promptRect.top = promptRect.bottom - promptHeight;

		filterRect.left = margin;
		filterRect.right = filterRect.left + filterTextWidth;
		// The filter text is centered vertically on the prompt row.
		filterRect.top = promptRect.top + (promptHeight - filterTextHeight) / 2;
		filterRect.bottom = filterRect.top + filterTextHeight;

	}

	@Override
	public void createRects() {
		// layoutChildren writes into these objects in place, so they must exist before it runs.
		subTypeRect = new Rect();
		pagerRect = new Rect();
		leftArrowRect = new Rect();
		rightArrowRect = new Rect();
		filterRect = new Rect();
		promptRect = new Rect();

	}

	@Override
	public void onRelease(Context context) {

	}

	@Override
	public void onClear() {

	}

	/**
	 * This is the same move as a down key from the strip, but it does nothing when the pager
	 * already has focus.
	 */
	public void moveFocusToPager() {
		if(focusIndex == contentFocusIndex) return;
		
		subTypeView.setSelected(false);
		++focusIndex;
		pager.setSelected(true);
	}

	public int getCurrentFocusType() {
		return focusIndex;
	}

	@Override
	public View getCurrentView() {
		View currentView = getFocusView();
		if(currentView instanceof DirectionViewPager) {
			return ((DirectionViewPager) currentView).getCurrentView();
		} else if(currentView instanceof ChannelSubTypeView) {
			return ((ChannelSubTypeView) currentView).getCurrentView();
		} else {
			return currentView;
		}
	}

	@Override
	public boolean isKeyFocusable() {
		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Children are placed at the rects that layoutChildren filled, not at positions worked out
		// by the superclass.
		super.onLayout(changed, left, top, right, bottom);
		
		subTypeView.layout(subTypeRect.left, subTypeRect.top, subTypeRect.right, subTypeRect.bottom);
		pager.layout(pagerRect.left, pagerRect.top, pagerRect.right, pagerRect.bottom);
		leftArrow.layout(leftArrowRect.left, leftArrowRect.top, leftArrowRect.right, leftArrowRect.bottom);
		rightArrow.layout(rightArrowRect.left, rightArrowRect.top, rightArrowRect.right, rightArrowRect.bottom);
		filterText.layout(filterRect.left, filterRect.top, filterRect.right, filterRect.bottom);
		promptView.layout(promptRect.left, promptRect.top, promptRect.right, promptRect.bottom);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each child is forced to the exact size cached in measureContent, and the layout then
		// claims layoutWidth by layoutHeight whatever specs the parent passed.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		subTypeView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(subTypeHeight, MeasureSpec.EXACTLY));
		pager.measure(MeasureSpec.makeMeasureSpec(pagerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pagerHeight, MeasureSpec.EXACTLY));
		leftArrow.measure(MeasureSpec.makeMeasureSpec(leftArrowWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(leftArrowHeight, MeasureSpec.EXACTLY));
		rightArrow.measure(MeasureSpec.makeMeasureSpec(rightArrowWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rightArrowHeight, MeasureSpec.EXACTLY));
		filterText.measure(MeasureSpec.makeMeasureSpec(filterTextWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(filterTextHeight, MeasureSpec.EXACTLY));
		promptView.measure(MeasureSpec.makeMeasureSpec(promptWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(promptHeight, MeasureSpec.EXACTLY));
		
		setMeasuredDimension(layoutWidth, layoutHeight);
	}

}
