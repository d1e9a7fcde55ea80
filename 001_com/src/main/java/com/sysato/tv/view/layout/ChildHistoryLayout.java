/*
 * History page with a title image, a paging list, and a row of three controls under the list: a
 * previous button, a page label and a next button. Sizes scale from screenWidth and screenHeight
 * in measureContent, become Rects in layoutChildren, and are applied in onMeasure and onLayout.
 * focusIndex indexes the focusables array of pager, previous button and next button. Arrow keys
 * either go to the pager or move the selection among these three, and setSelected keeps only the
 * focused one selected.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.pager.ChildHistoryViewpager;
import com.sysato.tvbox.R;

public class ChildHistoryLayout extends BaseItemView {
	/**
	 * Slots in focusables; viewCount sizes the array to these three entries.
	 */
	private int viewCount = 3;
	private int pagerIndex = 0;
	private int aboveIndex = 1;
	private int nextIndex = 2;

	public ChildHistoryViewpager pager;
	public ImageButton nextButton;
	public ImageButton aboveButton;
	public TextView pagesText;
	public ImageView titleImage;

	private int titleHeight;
	private int pagerHeight;
	private int itemWidth;
	private int itemHeight;
	private int topMargin;
	private Context context;

	private View[] focusables;

	private Rect pagerRect;
	private Rect titleRect;

	private Rect firstItemRect;
	private Rect secondItemRect;
	private Rect thirdItemRect;

	private int pagerWidth;
	private int titleWidth;

	private int focusIndex = 0;

	/**
	 * Pages the list backward, passing along whether this layout itself is selected.
	 */
	private OnClickListener aboveClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			pager.scrollToPrevious(isSelected());
		}
	};

	private OnClickListener nextClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			pager.scrollToNext(isSelected());
		}
	};

	/**
	 * Down leaves the pager for the previous button only when the pager does not use the key; from
	 * either button the key is not handled here.
	 */
	@Override
	public boolean KeyBottom() {
		boolean disMiss = false;

		if (focusIndex == pagerIndex) {
			if (!pager.KeyBottom()) {
				focusables[focusIndex++].setSelected(false);
				focusables[focusIndex].setSelected(true);
			}
			disMiss = true;
		}

		return disMiss;
	}

	/**
	 * From the pager the key goes to the pager; from either button focus jumps to the previous
	 * button, so pressing left there again keeps it in place.
	 */
	@Override
	public boolean KeyLeft() {
		boolean handle = false;
		if (focusIndex == pagerIndex) {
			handle = pager.KeyLeft();
		} else {
			focusables[focusIndex].setSelected(false);
			focusIndex = aboveIndex;
			focusables[focusIndex].setSelected(true);
			handle = true;
		}

		return handle;
	}

	/**
	 * The mirror of KeyLeft: from a button, focus always lands on the next button.
	 */
	@Override
	public boolean KeyRight() {
		boolean handle = false;

		if (focusIndex == pagerIndex) {
			handle = pager.KeyRight();
		} else {
			focusables[focusIndex].setSelected(false);
			focusIndex = nextIndex;
			focusables[focusIndex].setSelected(true);
			handle = true;
		}

		return handle;
	}

	/**
	 * From a button, focus returns to the pager, and handle stays false on that path.
	 */
	@Override
	public boolean KeyTop() {
		boolean handle = false;
		if (focusIndex == pagerIndex) {
			handle = pager.KeyTop();
		} else {
			focusables[focusIndex].setSelected(false);
			focusIndex = pagerIndex;
			focusables[focusIndex].setSelected(true);
		}

		return handle;
	}

	@Override
	public void measureContent() {
		// Example at 1920 by 1080: topMargin 126, titleHeight 85, pagerHeight 739, itemWidth 314
		// and itemHeight 95 from 314 / 3.305.
		topMargin = 150 * screenHeight / 1280;
		titleHeight = 85 * screenWidth / 1920;

		titleImage.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
		titleWidth = titleImage.getMeasuredWidth();

		pagerWidth = screenWidth;
		pagerHeight = 739 * screenWidth / 1920;

		itemWidth = 314 * screenWidth / 1920;
		itemHeight = (int) (itemWidth / 3.305);

	}

	@Override
	public void onPrepare(Context context) {
	}

	@Override
	public void layoutChildren(boolean changed, int l, int t, int r, int b) {
		// The title is indented by half of topMargin and starts one titleHeight down from the top.
		titleRect.left = topMargin / 2;
		titleRect.right = titleRect.left + titleWidth;
		titleRect.top = titleHeight;
		titleRect.bottom = titleRect.top + titleHeight;

		pagerRect.left = 0;
		pagerRect.right = pagerRect.left + pagerWidth;
		pagerRect.top = topMargin;
		pagerRect.bottom = pagerRect.top + pagerHeight;

		// Three equal cells are centered as one row right under the pager; at width 1920 the row
		// starts at (1920 - 942) / 2 = 489.
		firstItemRect.left = (screenWidth - itemWidth * 3) / 2;
		firstItemRect.right = firstItemRect.left + itemWidth;
		firstItemRect.top = pagerRect.bottom;
		firstItemRect.bottom = firstItemRect.top + itemHeight;

		secondItemRect.left = firstItemRect.right;
		secondItemRect.right = secondItemRect.left + itemWidth;
		secondItemRect.top = firstItemRect.top;
		secondItemRect.bottom = firstItemRect.bottom;

		thirdItemRect.left = secondItemRect.right;
		thirdItemRect.right = thirdItemRect.left + itemWidth;
		thirdItemRect.top = firstItemRect.top;
		thirdItemRect.bottom = firstItemRect.bottom;
	}

	/**
	 * layoutChildren fills these objects in place, so they must exist before it runs.
	 */
	@Override
	public void createRects() {
		titleRect = new Rect();
		pagerRect = new Rect();
		thirdItemRect = new Rect();
		firstItemRect = new Rect();
		secondItemRect = new Rect();
	}

	@Override
	public void onRelease(Context context) {

	}

	@Override
	public void onClear() {

	}

	@Override
	public boolean isChildFocusable() {
		return super.isChildFocusable();
	}

	public ChildHistoryLayout(Context context) {
		super(context);

		this.context = context;
		setBackgroundResource(R.drawable.child_history_bg);

		LayoutInflater.from(context).inflate(R.layout.activity_child_history,
				this);
		pager = (ChildHistoryViewpager) findViewById(R.id.pager);
		// Selecting the pager here matches focusIndex starting at pagerIndex.
		pager.setSelected(true);

		nextButton = (ImageButton) findViewById(R.id.next_pager);
		nextButton.setOnClickListener(nextClickListener);
		aboveButton = (ImageButton) findViewById(R.id.above_pager);
		aboveButton.setOnClickListener(aboveClickListener);
		pagesText = (TextView) findViewById(R.id.pages);
		titleImage = (ImageView) findViewById(R.id.pager_title);

		// The order of this array must match pagerIndex, aboveIndex and nextIndex, since every key
		// handler indexes it.
		focusables = new View[viewCount];
		focusables[pagerIndex] = pager;
		focusables[aboveIndex] = aboveButton;
		focusables[nextIndex] = nextButton;
	}

	@Override
	public View getCurrentView() {
		return focusables[focusIndex];
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		layoutView(titleImage, titleRect);
		layoutView(pager, pagerRect);
		// The previous button takes the left cell, the page label the middle cell and the next
		// button the right cell.
		layoutView(nextButton, thirdItemRect);
		layoutView(aboveButton, firstItemRect);
		layoutView(pagesText, secondItemRect);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		measureView(titleImage, titleWidth, titleHeight);
		measureView(pager, pagerWidth, pagerHeight);
		measureView(nextButton, itemWidth, itemHeight);
		measureView(aboveButton, itemWidth, itemHeight);
		measureView(pagesText, itemWidth, itemHeight);
		
		// The layout claims the whole screen whatever specs the parent passed.
		setMeasuredDimension(screenWidth, screenHeight);
		
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		
		if(selected) {
			for(int i=0; i<focusables.length; i++) {
				if(i == focusIndex) {
					focusables[i].setSelected(true);
				} else {
					focusables[i].setSelected(false);
				}
			}
		} else {
			for(int i=0; i<focusables.length; i++) {
				focusables[i].setSelected(false);
			}
		}
	}
}
