/*
 * Shows the latest watch records from the video database as a heading and ROWS fixed rows,
 * reloading them at construction and each time the view is attached to a window. The key methods,
 * getCurrentView and loadRecords share the selected row index. selectRow moves that index and
 * carries over whether the old row was highlighted. A row's click sends a view intent, limited to
 * this app's package, either to a play address built from the row's record or to the records
 * address. Sizes come from the view's height split into ROWS + 1 equal lines.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.KeyNavigationListener;
import com.sysato.tvbox.R;

import java.util.ArrayList;

/**
 * The home slot with the latest watch records: a heading and up to ROWS rows, one record each.
 * Up and Down move between the rows; a row's click resumes its record, and with no records the
 * single row opens the records screen.
 */
public class HistoryItemView extends BaseItemView implements KeyNavigationListener {
	/**
	 * Also the limit passed to the database query.
	 */
	private static final int ROWS = 3;
	private static final String RECORDS_URI = "kankantv://myqianxun";

	/** Set when the page loses the focus; the selected row is cleared on the next change. */
	public boolean pageDeselected;

	private TextView headView;
	private TextView[] rowViews;
	private Rect headRect;
	private Rect[] rowRects;
	private ArrayList<WatchHistory> records = new ArrayList<WatchHistory>();
	private int selectedRow;
	/**
	 * Starts at 1 for the single row that opens the records screen.
	 */
	private int rowCount = 1;

	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			String uri = RECORDS_URI;
			if (tag instanceof WatchHistory) {
				WatchHistory h = (WatchHistory) tag;
				uri = "kankantv://play/" + h.videoId + "?episode=" + h.episodeIndex
						+ (h.lastPosition > 0 ? "&start_pos=" + h.lastPosition : "");
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			intent.setPackage(getContext().getPackageName());
			// NEW_TASK lets startActivity work from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public HistoryItemView(Context context) {
		super(context);
		setBackgroundResource(R.drawable.launcher_item_select_bg);
		// rowViews is already filled here, so the base constructor must have run createViews.
		for (TextView row : rowViews) {
			row.setOnClickListener(rowClickListener);
		}
		loadRecords();
	}

	@Override
	public void createViews(Context context) {
		headView = new TextView(context);
		headView.setText(R.string.history);
		headView.setGravity(Gravity.CENTER_VERTICAL);
		headView.setTextColor(getResources().getColor(R.color.white));
		rowViews = new TextView[ROWS];
		for (int i = 0; i < ROWS; i++) {
			TextView row = new TextView(context);
			row.setSingleLine(true);
			row.setEllipsize(TextUtils.TruncateAt.END);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setTextColor(getResources().getColor(R.color.white));
			StateListDrawable bg = new StateListDrawable();
			// The selected state picks the highlight colour. The empty state set matches any
			// state, so it must be added last.
			bg.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(getResources().getColor(R.color.launcher_title_select_bg)));
			bg.addState(new int[0], new ColorDrawable(getResources().getColor(R.color.search_history_text_bg)));
			row.setBackground(bg);
			rowViews[i] = row;
		}
	}

	@Override
	public void addChildViews() {
		addView(headView);
		for (TextView row : rowViews) {
			addView(row);
		}
	}

	@Override
	public void createRects() {
		headRect = new Rect();
		rowRects = new Rect[ROWS];
		for (int i = 0; i < ROWS; i++) {
			rowRects[i] = new Rect();
		}
	}

	/** Reads the latest records into the rows. */
	public void loadRecords() {
		records.clear();
		try {
			// A database failure leaves the list empty, which shows only the all-records row.
			ArrayList<WatchHistory> list = VideoDao.getRecentHistory(ROWS);
			if (list != null) {
				records.addAll(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Three or more records give 3 rows, two records give 2, and none gives 1: the all-records
		// row.
		rowCount = Math.max(1, Math.min(ROWS, records.size()));
		for (int i = 0; i < ROWS; i++) {
			TextView row = rowViews[i];
			if (i < records.size()) {
				row.setText(records.get(i).showTitle);
				row.setTag(records.get(i));
				row.setVisibility(View.VISIBLE);
			} else if (i == 0) {
				row.setText(R.string.all_history);
				row.setTag(null);
				row.setVisibility(View.VISIBLE);
			} else {
				row.setTag(null);
				row.setVisibility(View.GONE);
			}
		}
		// Pulls the selection back when the list has shrunk; for example, row 2 selected with one
		// record left moves to row 0 and keeps its highlight.
		if (selectedRow >= rowCount) {
			selectRow(rowCount - 1);
		}
		// Visibility changes alter the rows, so a new layout pass is requested.
		requestLayout();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		loadRecords();
	}

	private void selectRow(int row) {
		// Carries the highlight over: the new row is highlighted only if the old one was.
		boolean wasSelected = rowViews[selectedRow].isSelected();
		rowViews[selectedRow].setSelected(false);
		selectedRow = row;
		rowViews[selectedRow].setSelected(wasSelected);
	}

	@Override
	public boolean KeyTop() {
		if (selectedRow > 0) {
			selectRow(selectedRow - 1);
			// Set explicitly because the row left behind may not have been highlighted.
			rowViews[selectedRow].setSelected(true);
			return true;
		}
		// False at the top row leaves the key to the caller.
		return false;
	}

	@Override
	public boolean KeyBottom() {
		if (selectedRow < rowCount - 1) {
			selectRow(selectedRow + 1);
			rowViews[selectedRow].setSelected(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean KeyLeft() {
		// Left and right are never handled here.
		return false;
	}

	@Override
	public boolean KeyRight() {
		return false;
	}

	/** The selected row: the view the page selects and clicks. */
	@Override
	public View getCurrentView() {
		// After the page loses focus, the selection resets to row 0 once and the flag is cleared.
		if (pageDeselected) {
			pageDeselected = false;
			selectRow(0);
		}
		return rowViews[selectedRow];
	}

	@Override
	public void initSize() {
		// The background drawable's padding, taken as the frame, stays clear of the rows.
		Rect pad = new Rect();
		if (getBackground() != null) {
			getBackground().getPadding(pad);
		}
		int inner = viewHeight - pad.top - pad.bottom;
		// With an inner height of 400 each line is 100 and the gap 10, so row 0 spans from the
		// heading's bottom plus 10 to plus 100, and row 1 from plus 110 to plus 200.
		int lineHeight = inner / (ROWS + 1);
		int gap = Math.max(1, lineHeight / 10);
		headRect.set(pad.left, pad.top, viewWidth - pad.right, pad.top + lineHeight);
		for (int i = 0; i < ROWS; i++) {
			int top = headRect.bottom + i * lineHeight + gap;
			rowRects[i].set(pad.left, top, viewWidth - pad.right, top + lineHeight - gap);
		}
		// Heading text is half a line and row text 0.4 of a line, each at least 1 pixel so a tiny
		// height never gives size zero.
		headView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1, lineHeight * 0.5f));
		for (TextView row : rowViews) {
			row.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1, lineHeight * 0.4f));
			row.setPadding(lineHeight / 4, 0, lineHeight / 4, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureView(headView, headRect.width(), headRect.height());
		for (int i = 0; i < ROWS; i++) {
			// All ROWS rows are measured and laid out, including the hidden ones.
			measureView(rowViews[i], rowRects[i].width(), rowRects[i].height());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutView(headView, headRect);
		for (int i = 0; i < ROWS; i++) {
			layoutView(rowViews[i], rowRects[i]);
		}
	}
}
