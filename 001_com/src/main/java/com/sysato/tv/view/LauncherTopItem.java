package com.sysato.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sysato.tv.view.item.SettingBottomItemView;

/**
 * Top-bar button: an icon and a title, highlighted while selected. Measured without a width
 * bound, it takes the width of its content plus a margin on each side.
 */
public class LauncherTopItem extends SettingBottomItemView {
	public TextView textView;

	public LauncherTopItem(Context context) {
		this(context, null);
	}

	public LauncherTopItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		textView = text;
	}

	public void setIconAndTitle(int iconRes, int titleRes) {
		setContent(iconRes, titleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// The content width is known only after the first pass.
			super.onMeasure(MeasureSpec.makeMeasureSpec(totalWidth + margin * 2, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
		// At least as tall as the selected highlight, so the highlight is not clipped.
		setMeasuredDimension(getMeasuredWidth(), Math.max(getMeasuredHeight(), bgHeight));
	}
}
