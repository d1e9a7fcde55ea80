package com.sysato.tv.view.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The ad's skip badge in the top right corner. Hidden until start(); it then counts the ad's
 * duration down once a second. For the first skipInterval seconds it shows only the countdown and
 * takes no clicks; after that it shows the skip text as well and can be clicked. It hides itself
 * when the duration has run out.
 */
public class SkipView extends TextView {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String skipString = "";
	private int skipInterval;
	private int duration;
	private int elapsed;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			elapsed++;
			if (elapsed >= duration) {
				setVisibility(View.GONE);
				return;
			}
			refresh();
			handler.postDelayed(this, 1000);
		}
	};

	public SkipView(Context context) {
		super(context);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int pad = screenWidth * 16 / 1920;
		setPadding(pad * 2, pad, pad * 2, pad);
		setGravity(Gravity.CENTER);
		setTextColor(0xFFFFFFFF);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 28 / 1920);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0x99000000);
		bg.setCornerRadius(screenWidth * 30 / 1920);
		setBackground(bg);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		lp.topMargin = lp.rightMargin = screenWidth * 40 / 1920;
		setLayoutParams(lp);
		setVisibility(View.GONE);
	}

	public void setSkipString(String text) {
		skipString = text == null ? "" : text;
	}

	/** Seconds before the badge can be clicked. */
	public void setSkipInterval(int seconds) {
		skipInterval = seconds;
	}

	/** Seconds the countdown runs. */
	public void setDuration(int seconds) {
		duration = seconds;
	}

	public void start() {
		handler.removeCallbacks(tick);
		elapsed = 0;
		if (duration <= 0) {
			setVisibility(View.GONE);
			return;
		}
		setVisibility(View.VISIBLE);
		refresh();
		handler.postDelayed(tick, 1000);
	}

	private void refresh() {
		int left = duration - elapsed;
		boolean skippable = elapsed >= skipInterval;
		setClickable(skippable);
		setEnabled(skippable);
		setText(skippable ? left + "  " + skipString : String.valueOf(left));
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(tick);
		super.onDetachedFromWindow();
	}
}
