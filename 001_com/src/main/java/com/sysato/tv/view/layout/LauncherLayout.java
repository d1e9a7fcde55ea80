/*
 * Builds the launcher screen from four inflated children (timer, titles, pager and top bar) and
 * routes direction keys among three focus zones held in curPos. Fixed sizes come from the screen
 * and layout dimensions in initSizes, while the titles and top-bar sizes are only known after
 * onMeasure; computeRects turns both into Rects that onLayout applies. Up and down move curPos
 * between zones and update each child's selected state, left and right go to the focused zone's
 * child, and the pager handles up and down first while it has focus. The hosting Context must
 * implement ViewControlListener, which onBackPressed calls according to login state.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import com.sysato.tv.settings.Preferences;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.LauncherTimer;
import com.sysato.tv.view.LauncherTitlesView;
import com.sysato.tv.view.LauncherTop;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;

public class LauncherLayout extends BaseItemView {
	private static String logTag = LauncherLayout.class.getCanonicalName();

	public LauncherTimer timer;
	public LauncherTitlesView titles;
	public DirectionViewPager pager;
	public LauncherTop topBar;
	private int topWidth, topHeight, timerWidth, timerHeight, pagerWidth, pagerHeight, titlesWidth, titlesHeight;
	private int weatherWidth, weatherHeight, weatherTop, titleGap, rightMargin, labelSize;
	private Rect weatherRect, timerRect, titlesRect, pagerRect, topRect;
	private Context context;
	private int curPos;

	public LauncherLayout(Context ctx) {
		super(ctx);

		context = ctx;
		try {
			// The host is cast once here. A Context that does not implement ViewControlListener
			// makes construction fail with a ClassCastException that names it.
			listener = (ViewControlListener)ctx;
		} catch (Exception e) {
			throw new ClassCastException(ctx.toString() + " must implement ViewControlListener");
		}

		LayoutInflater.from(ctx).inflate(R.layout.activity_launcher, this);
		timer = (LauncherTimer)findViewById(R.id.launcher_timer);
		titles = (LauncherTitlesView)findViewById(R.id.launcher_viewpager_title);
		pager = (DirectionViewPager)findViewById(R.id.launcher_viewpager);
		topBar = (LauncherTop)findViewById(R.id.launcher_top);

		this.setBackgroundResource(R.drawable.main_bg);

		// Focus starts in the pager zone.
		curPos = 1;
	}

	public int getCurPos() {
		return curPos;
	}

	@Override
	public void initSizes() {
		// wh comes from scaleToFit with a 1920 by 1080 design size. Only topMargin, an inherited
		// field, uses it, as 162 of 1080.
		int wh = scaleToFit(1920, 1080, layoutWidth, layoutHeight);
		// At screenWidth 1920 this gives 37, since 1920 / 51.612 is about 37.2 and the cast
		// truncates.
		weatherTop = (int)(screenWidth / 51.612);
		topMargin = (wh * 162 / 1080);
		// titleGap (138 at 1920 wide) is the timer's right inset, and rightMargin (25 at 1080
		// high) becomes the timer's top in computeRects.
		titleGap = layoutWidth * 138 / 1920;
		rightMargin = layoutHeight * 25 / 1080;

		// The timer is measured with no constraint, and its natural size is then forced with
		// EXACTLY specs in onMeasure.
		timer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		timerWidth = timer.getMeasuredWidth();
		timerHeight = timer.getMeasuredHeight();

		// The pager spans the screen width at a 2:1 ratio, for example 1920 by 960.
		pagerWidth = screenWidth;
		pagerHeight = screenWidth / 2;

		// At 1920 wide this gives 1920 / 15.9984, truncated to 120, and then 120 / 1.83, truncated
		// to 65.
		weatherWidth = (int)(screenWidth / 15.9984);
		weatherHeight = (int)(weatherWidth / 1.83);

		labelSize = screenHeight * 28 / 1080;
	}

	@Override
	public void initViews(Context context) {
	}

	@Override
	public void computeRects(boolean changed, int left, int top, int right, int bottom) {
		// The timer is right-aligned titleGap in from the layout edge, and the weather rect sits a
		// further 30 of 1920 to its left.
		timerRect.right = layoutWidth - titleGap;
		timerRect.left = timerRect.right - timerWidth;
		timerRect.top = rightMargin;
		timerRect.bottom = timerRect.top + timerHeight;

		weatherRect.right = timerRect.left - (screenWidth * 30 / 1920);
		weatherRect.left = weatherRect.right - weatherWidth;
		weatherRect.top = weatherTop;
		weatherRect.bottom = weatherRect.top + weatherHeight;

		// topWidth, topHeight, titlesWidth and titlesHeight are set in onMeasure, so these rects
		// only hold real sizes after a measure pass. The top bar starts 31/560 of the layout width
		// from the left (106 at 1920). It is centred vertically between 0 and weatherRect.bottom,
		// so a weather bottom of 102 and a topHeight of 60 give a top of 21.
		topRect.left = layoutWidth * 31 / 560;
		topRect.right = topRect.left + topWidth;
		topRect.top = (weatherRect.bottom - topHeight) / 2;
		topRect.bottom = topRect.top + topHeight;

		titlesRect.left = (layoutWidth - titlesWidth) / 2;
		// The titles overlap the top bar's bottom by 30 of 1080 and are centred horizontally.
		titlesRect.top = topRect.bottom - screenHeight * 30 / 1080;
		titlesRect.right = titlesRect.left + titlesWidth;
		titlesRect.bottom = titlesRect.top + titlesHeight;

		pagerRect.left = (screenWidth - pagerWidth) / 2;
		pagerRect.right = pagerRect.left + pagerWidth;
		// The pager starts 20 of 1920 above the titles' bottom and runs down to screenHeight, so
		// its rect height can differ from the pagerHeight it was measured at.
		pagerRect.top = titlesRect.bottom - screenWidth * 20 / 1920;
		pagerRect.bottom = screenHeight;
	}

	@Override
	public void initRects() {
		weatherRect = new Rect();
		timerRect = new Rect();
		titlesRect = new Rect();
		pagerRect = new Rect();
		topRect = new Rect();
	}

	@Override
	public void initData(Context ctx) {
	}

	@Override
	public void release() {
	}

	@Override
	public View getCurrentView() {
		// Returns the view inside the focused zone. Any curPos outside 0 to 2 gives null.
		if (curPos == 1) {
			return pager.getCurrentView();
		} else if (curPos == 2) {
			return topBar.getCurrentView();
		} else if (curPos == 0) {
			return titles;
		}
		return null;
	}

	@Override
	public boolean handlesKeyEvents() {
		return true;
	}

	/**
	 * Moves focus straight to a zone, and values other than 0, 1 and 2 change nothing. The titles
	 * are only selected when they are not locked, and the pager is only selected again if it is
	 * not already selected.
	 */
	public void setCurPos(int newPos) {
		if (newPos == 2) {
			curPos = newPos;
			titles.setSelected(false);
			pager.setSelected(false);
			topBar.setSelected(true);
		} else if (newPos == 0) {
			curPos = newPos;
			if (!titles.locked) {
				titles.setSelected(true);
			}
			pager.setSelected(false);
			topBar.setSelected(false);
		} else if (newPos == 1) {
			curPos = newPos;
			titles.setSelected(false);
			if (!pager.isSelected()) {
				pager.setSelected(true);
			}
			topBar.setSelected(false);
		} else {
			return;
		}
	}

	//0:标题栏 1:内容页 2:顶部栏
	@Override
	public boolean KeyBottom() {
		// Down moves from the top bar to the titles and then to the pager, and once focus is in
		// the pager the key is passed to it. Every case reports the key as handled.
		if (curPos == 2) {
			curPos = 0;
			titles.setSelected(true);
			pager.setSelected(false);
			topBar.setSelected(false);
		} else if (curPos == 0) {
			curPos = 1;
			titles.setSelected(false);
			pager.setSelected(true);
			topBar.setSelected(false);
		} else if (curPos == 1) {
			pager.KeyBottom();
		}

		return true;
	}

	@Override
	public boolean KeyLeft() {
		// Left and right go to whichever zone has focus. The child's return value is ignored, and
		// the key is always consumed.
		if (curPos == 2) {
			topBar.KeyLeft();
		} else if (curPos == 0) {
			titles.KeyLeft();
		} else if (curPos == 1) {
			pager.KeyLeft();
		}
		return true;
	}

	@Override
	public boolean KeyRight() {
		if (curPos == 2) {
			topBar.KeyRight();
		} else if (curPos == 0) {
			titles.KeyRight();
		} else if (curPos == 1) {
			pager.KeyRight();
		}
		return true;
	}

	@Override
	public boolean KeyTop() {
		// Up from the titles goes to the top bar. In the pager zone the pager gets the key first,
		// and focus moves to the titles only if the pager returns false. Up in the top bar changes
		// nothing but is still consumed.
		if (curPos == 0) {
			curPos = 2;
			topBar.setSelected(true);
			titles.setSelected(false);
			pager.setSelected(false);
		} else if (curPos == 1) {
			if (pager.KeyTop()) {
				return true;
			} else {
				curPos = 0;
				titles.setSelected(true);
				pager.setSelected(false);
				topBar.setSelected(false);
			}
		}
		return true;
	}

	@Override
	public boolean onBackPressed() {
		// Back is always consumed and is handed to the host according to the login state read from
		// Preferences.
		if (!Preferences.isLoggedIn(getContext())) {
			listener.onNotLogined();
		} else {
			listener.onLogined();
		}
		return true;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void setSelected(boolean selected) {
		// Selecting the layout restores the selection for the zone in curPos. curPos 0 returns
		// early after selecting the titles, and any value outside 0 to 2 returns with no change.
		// Deselecting clears the pager and top bar, and the pager, top-bar and deselect paths all
		// end by clearing the titles.
		if (selected) {
			if (curPos == 1) {
				pager.setSelected(true);
				topBar.setSelected(false);
			} else if (curPos == 2) {
				pager.setSelected(false);
				topBar.setSelected(true);
			} else {
				if (curPos == 0) {
					pager.setSelected(false);
					topBar.setSelected(false);
					titles.setSelected(true);
				}
				return;
			}
		} else {
			pager.setSelected(false);
			topBar.setSelected(false);
		}
		titles.setSelected(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		timer.layout(timerRect.left, timerRect.top, timerRect.right, timerRect.bottom);
		titles.layout(titlesRect.left, titlesRect.top, titlesRect.right, titlesRect.bottom);
		topBar.layout(topRect.left, topRect.top, topRect.right, topRect.bottom);
		pager.layout(pagerRect.left, pagerRect.top, pagerRect.right, pagerRect.bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		timer.measure(MeasureSpec.makeMeasureSpec(timerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(timerHeight, MeasureSpec.EXACTLY));
		// The titles size to their content within the screen width, and the result feeds
		// titlesRect in computeRects.
		titles.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.AT_MOST));
		titlesWidth = titles.getMeasuredWidth();
		titlesHeight = titles.getMeasuredHeight();
		pager.measure(MeasureSpec.makeMeasureSpec(pagerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pagerHeight, MeasureSpec.EXACTLY));
		//先按内容测量顶部栏，再以测得的尺寸固定
		topBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		topWidth = topBar.getMeasuredWidth();
		topHeight = topBar.getMeasuredHeight();
		topBar.measure(MeasureSpec.makeMeasureSpec(topWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(topHeight, MeasureSpec.EXACTLY));

		setMeasuredDimension(layoutWidth, layoutHeight);
	}

	//MainActivity回调
	public static interface ViewControlListener {
		void onNotLogined();

		void onLogined();
	}

	private ViewControlListener listener;
}
