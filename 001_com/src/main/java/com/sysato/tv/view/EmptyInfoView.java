/*
 * The icon is fixed when the view is built, and only the text changes later, through setEmptyInfo
 * with a string resource id.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tvbox.R;

/**
 * Empty-content notice: an icon above one line of text, centred. Sizes follow a 1920-wide design.
 */
public class EmptyInfoView extends LinearLayout {
	private ImageView iconView;
	private TextView textView;

	public EmptyInfoView(Context context) {
		super(context);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		iconView = new ImageView(context);
		iconView.setImageResource(R.drawable.favourite_empty_icon);
		iconView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The icon is 55 design pixels square; on a screen 1280 wide that is 55*1280/1920 = 36 px
		// after truncation.
		addView(iconView, new LinearLayout.LayoutParams(55 * screenWidth / 1920, 55 * screenWidth / 1920));

		textView = new TextView(context);
		// The text size is given in raw pixels, so it scales with the screen width and not with
		// the user's font scale.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * screenWidth / 1920);
		textView.setTextColor(0xFFFFFFFF);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The top margin puts 20 design pixels between the icon and the text.
		textParams.setMargins(0, 20 * screenWidth / 1920, 0, 0);
		addView(textView, textParams);
	}

	public void setEmptyInfo(int stringRes) {
		textView.setText(stringRes);
	}
}
