/*
 * Lays out a list row as three texts in a line: a single-line title that takes the spare width and
 * ends in an ellipsis, then a price and a time, all sized from the screen width against a
 * 1920-pixel design. The adapter fills the row with setData for a purchase or with
 * setSystemMessage for a message. The two differ only in whether the price shows, so a reused row
 * must pass through one of them to get the price's visibility right. setSelected swaps the
 * background colour.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.models.api.ApiPageAnnouncementResult;
import com.sysato.tv.models.api.UserConsumeRecord;
import com.sysato.tvbox.R;

/**
 * One list row: a purchase (product, price, date) or a system message (content, date). The
 * selected row is highlighted.
 */
public class PurchasedItemView extends LinearLayout {
	private TextView titleView;
	private TextView priceView;
	private TextView timeView;

	public PurchasedItemView(Context context) {
		super(context);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// 30 design pixels, which is 20 on a 1280-wide screen; the top and bottom use half of it.
		int pad = screenWidth * 30 / 1920;
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(pad, pad / 2, pad, pad / 2);
		// The row height is fixed at 90 design pixels (60 on a 1280-wide screen). RecyclerView
		// params are used because the row is a RecyclerView child.
		setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, screenWidth * 90 / 1920));

		titleView = newText(context, screenWidth);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		// Zero width with weight 1 gives the title all the width that the price and time leave
		// over.
		addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		priceView = newText(context, screenWidth);
		addView(priceView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		timeView = newText(context, screenWidth);
		timeView.setPadding(pad, 0, 0, 0);
		addView(timeView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Goes through the override below, so the unselected background is set from the start.
		setSelected(false);
	}

	private TextView newText(Context context, int screenWidth) {
		TextView tv = new TextView(context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 30 / 1920);
		tv.setTextColor(getResources().getColor(R.color.white));
		return tv;
	}

	public void setData(UserConsumeRecord.Data data) {
		titleView.setText(data.productName);
		priceView.setText(data.price);
		// Made visible again because setSystemMessage hides the price on a row that may be reused.
		priceView.setVisibility(VISIBLE);
		timeView.setText(data.createdAt);
	}

	public void setSystemMessage(ApiPageAnnouncementResult.Announcement announcement) {
		titleView.setText(announcement.content);
		priceView.setVisibility(GONE);
		timeView.setText(announcement.createdAt);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Swaps the colour each time, so selection shows without a state-list drawable.
		setBackgroundColor(getResources().getColor(selected ? R.color.launcher_title_select_bg : R.color.search_history_text_bg));
	}
}
