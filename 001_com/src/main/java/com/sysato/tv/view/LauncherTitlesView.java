/*
 * Lays the titles out end to end, each as wide as its text plus equal padding on both sides, and
 * keeps one current index. setPageTitles rebuilds the children together with the width table, so
 * the other methods read titleViews and itemWidths as a matched pair. refreshTitles runs after
 * every change and sets each title's background and colour from the index and the focused flag.
 * initSize takes the sizes from the screen height against a 1080 design; the base class calls it
 * at the start of every measure.
 */
package com.sysato.tv.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sysato.tv.view.layout.LauncherLayout;
import com.sysato.tvbox.R;

/**
 * The strip of page titles. One title is current; while the strip is selected the current title
 * sits on a highlight and Left/Right move it round the ring of titles, reporting each move to the
 * TitleClickListener. Without titles the strip is locked and cannot take the selection.
 */
public class LauncherTitlesView extends BaseItemView {
	/**
	 * Starts true to match the empty title array that the strip starts with; setPageTitles sets it
	 * again on every call.
	 */
	public boolean locked = true;

	private TextView[] titleViews = new TextView[0];
	private int[] itemWidths = new int[0];
	private int selectedIndex;
	private boolean focused;
	private int itemHeight, itemPadding, textSize;
	private GradientDrawable highlight;
	private TitleClickListener titleClickListener;
	private Activity activity;
	private LauncherLayout launcherLayout;

	/**
	 * Finds the clicked title by identity in titleViews and moves to it, notifying the listener as
	 * a key move does.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < titleViews.length; i++) {
				if (titleViews[i] == v) {
					moveTo(i, true);
					return;
				}
			}
		}
	};

	public LauncherTitlesView(Context context) {
		super(context);
	}

	public LauncherTitlesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initViews(Context context) {
		highlight = new GradientDrawable();
		highlight.setColor(getResources().getColor(R.color.launcher_title_select_bg));
		// initViews runs from the base constructor, after screenHeight is set. 30 of 1080 high is
		// 20 px on a screen 720 high.
		highlight.setCornerRadius(screenHeight * 30 / 1080);
	}

	public void bind(Activity activity, LauncherLayout layout) {
		this.activity = activity;
		this.launcherLayout = layout;
	}

	public interface TitleClickListener {
		void onTitleClick(int titlePosition);
	}

	public void setTitleClickListener(TitleClickListener listener) {
		titleClickListener = listener;
	}

	public void setPageTitles(String[] titles) {
		removeAllViews();
		int count = titles == null ? 0 : titles.length;
		titleViews = new TextView[count];
		itemWidths = new int[count];
		for (int i = 0; i < count; i++) {
			// Inflated against this view without attaching, so the layout file's params apply; the
			// view is added once, below.
			TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.launcher_title_item, this, false);
			tv.setText(titles[i]);
			tv.setGravity(Gravity.CENTER);
			tv.setIncludeFontPadding(false);
			tv.setOnClickListener(itemClickListener);
			titleViews[i] = tv;
			addView(tv);
		}
		// The current index stays if that title still exists and otherwise falls back to the
		// first. For an empty array this leaves 0 with no views.
		if (selectedIndex >= count) {
			selectedIndex = 0;
		}
		locked = count == 0;
		refreshTitles();
		requestLayout();
	}

	/** Moves the current title without calling the listener. */
	public void setTitlePosition(int position) {
		if (position >= 0 && position < titleViews.length) {
			moveTo(position, false);
		}
	}

	public int getTitlePosition() {
		return selectedIndex;
	}

	@Override
	public void reset() {
		// Passing null empties the strip and locks it.
		setPageTitles(null);
		selectedIndex = 0;
	}

	@Override
	public boolean KeyLeft() {
		if (titleViews.length == 0) {
			return false;
		}
		// Adding the length before the modulo keeps the index non-negative. At 0 of 5 titles,
		// (0-1+5)%5 = 4, so Left wraps to the last title.
		moveTo((selectedIndex - 1 + titleViews.length) % titleViews.length, true);
		return true;
	}

	@Override
	public boolean KeyRight() {
		if (titleViews.length == 0) {
			return false;
		}
		// From the last of 5 titles, (4+1)%5 = 0 wraps to the first.
		moveTo((selectedIndex + 1) % titleViews.length, true);
		return true;
	}

	/**
	 * The titles are refreshed before the listener runs, so a listener that reads getTitlePosition
	 * or the views sees the new state.
	 */
	private void moveTo(int index, boolean notify) {
		selectedIndex = index;
		refreshTitles();
		if (notify && titleClickListener != null) {
			titleClickListener.onTitleClick(index);
		}
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		focused = selected;
		refreshTitles();
	}

	/** The current title is on the highlight while the strip is selected, else only coloured. */
	private void refreshTitles() {
		for (int i = 0; i < titleViews.length; i++) {
			TextView tv = titleViews[i];
			boolean current = i == selectedIndex;
			if (current && focused) {
				tv.setBackground(highlight);
				tv.setTextColor(getResources().getColor(R.color.white));
			} else {
				tv.setBackground(null);
				tv.setTextColor(getResources().getColor(current ? R.color.launcher_title_text_current : R.color.launcher_title_text_normal));
			}
		}
	}

	@Override
	public void initSize() {
		textSize = screenHeight * 36 / 1080;
		itemHeight = screenHeight * 64 / 1080;
		itemPadding = screenHeight * 30 / 1080;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure runs initSize, which fills textSize, itemHeight and itemPadding for the
		// loop, and sets a size that the last line replaces.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int total = 0;
		for (int i = 0; i < titleViews.length; i++) {
			TextView tv = titleViews[i];
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// The first pass is unbounded, to get the natural text width. The second fixes the
			// view at that width plus padding on both sides and at itemHeight.
			measureView(tv);
			itemWidths[i] = tv.getMeasuredWidth() + itemPadding * 2;
			measureView(tv, itemWidths[i], itemHeight);
			total += itemWidths[i];
		}
		int w = total;
		// Under an EXACTLY or AT_MOST width the strip is clipped to the spec size; only an
		// UNSPECIFIED parent gets the full total.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			w = Math.min(total, MeasureSpec.getSize(widthMeasureSpec));
		}
		setMeasuredDimension(w, itemHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int left = 0;
		for (int i = 0; i < titleViews.length; i++) {
			// The titles sit end to end from x 0 with no gap; the padding inside each title spaces
			// them.
			titleViews[i].layout(left, 0, left + itemWidths[i], itemHeight);
			left += itemWidths[i];
		}
	}
}
