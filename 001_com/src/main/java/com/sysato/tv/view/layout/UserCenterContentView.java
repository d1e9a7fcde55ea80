/*
 * Stacks the user centre's sections in a vertical column and changes the order in which children
 * are drawn, so one raised child draws over its neighbours without moving. bringChildToFront only
 * records that child. getChildDrawingOrder, enabled in the constructor, then draws it last.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.sysato.tv.view.UserCenterPersonContent;

/**
 * The scrolling column of the user centre: the person block, the row of VIP cards in a horizontal
 * scroller, then the record sections.
 */
public class UserCenterContentView extends LinearLayout {
	public UserCenterPersonContent personContent;
	public HorizontalScrollView vipScroll;
	public LinearLayout vipContainer;
	public LinearLayout sectionContainer;
	private View front;

	public UserCenterContentView(Context context) {
		super(context);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		setOrientation(LinearLayout.VERTICAL);
		setChildrenDrawingOrderEnabled(true);

		personContent = new UserCenterPersonContent(context);
		addView(personContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		vipScroll = new HorizontalScrollView(context);
		vipScroll.setHorizontalScrollBarEnabled(false);
		// Without clipping to padding, cards can draw into the scroller's padding.
		vipScroll.setClipToPadding(false);
		vipContainer = new LinearLayout(context);
		vipContainer.setOrientation(LinearLayout.HORIZONTAL);
		vipScroll.addView(vipContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LayoutParams vipParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Gaps scale with the screen width against a 1920-pixel reference.
		vipParams.topMargin = screenWidth * 30 / 1920;
		addView(vipScroll, vipParams);

		sectionContainer = new LinearLayout(context);
		sectionContainer.setOrientation(LinearLayout.VERTICAL);
		LayoutParams sectionParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		sectionParams.topMargin = screenWidth * 30 / 1920;
		addView(sectionContainer, sectionParams);
	}

	/** A raised child (the selected person block) keeps its place in the column and is drawn last. */
	@Override
	public void bringChildToFront(View child) {
		front = child;
		invalidate();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// indexOfChild gives -1 when no child has been recorded or the recorded child is not in
		// this column, and the default order is then kept.
		int index = indexOfChild(front);
		if (index < 0) {
			return i;
		}
		// Draws the raised child last and shifts the later ones down by one; with three children
		// and index 0, draw positions 0, 1, 2 give children 1, 2, 0.
		return i == childCount - 1 ? index : i < index ? i : i + 1;
	}

	public void refreshLayout() {
		requestLayout();
		invalidate();
	}
}
