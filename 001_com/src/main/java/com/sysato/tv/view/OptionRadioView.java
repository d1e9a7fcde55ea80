/*
 * Draws a round mark and a white label side by side, sized from the screen width against a
 * 1920-pixel design. The owner passes checked and focused flags to setState, which repaints the
 * mark's fill, the ring and the label colour from those two flags alone. The view keeps no
 * selection state of its own.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A radio mark followed by a label. The mark is filled when checked and ringed in the highlight
 * colour when focused.
 */
public class OptionRadioView extends LinearLayout {
	private static final int COLOR_NORMAL = 0xFF9E9E9E;
	private static final int COLOR_CHECKED = 0xFF2E9BFF;
	private static final int COLOR_FOCUSED = 0xFFFFC107;

	private View markView;
	private TextView titleView;
	private GradientDrawable mark;

	public OptionRadioView(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Scales 24 design pixels to this screen: on a 1280-wide screen 24 * 1280 / 1920 = 16
		// pixels for both sides of the mark.
		int size = getResources().getDisplayMetrics().widthPixels * 24 / 1920;

		mark = new GradientDrawable();
		mark.setShape(GradientDrawable.OVAL);
		markView = new View(context);
		markView.setBackground(mark);
		addView(markView, new LinearLayout.LayoutParams(size, size));

		titleView = new TextView(context);
		titleView.setTextColor(0xFFFFFFFF);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = size / 2;
		addView(titleView, params);
		// Starts unchecked and unfocused, so the mark is a grey ring until the owner sets a state.
		setState(false, false);
	}

	public void setState(boolean checked, boolean focused) {
		// Unchecked leaves the fill transparent, so only the ring shows.
		mark.setColor(checked ? COLOR_CHECKED : 0x00000000);
		// The ring is an eighth of the mark's width but at least 2 pixels: a 16-pixel mark gives
		// 2, a 32-pixel mark 4. The focus colour takes precedence over the checked colour.
		mark.setStroke(Math.max(2, markView.getLayoutParams().width / 8), focused ? COLOR_FOCUSED : (checked ? COLOR_CHECKED : COLOR_NORMAL));
		titleView.setTextColor(focused ? COLOR_FOCUSED : 0xFFFFFFFF);
		markView.invalidate();
	}

	public void setTitleText(int resId) {
		titleView.setText(resId);
	}

	public void setIncludeFontPadding(boolean include) {
		titleView.setIncludeFontPadding(include);
	}

	public TextView getTitleView() {
		return titleView;
	}
}
