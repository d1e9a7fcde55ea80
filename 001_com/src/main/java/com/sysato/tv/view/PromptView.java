/*
 * Shows a prompt line that, while visible, pulses its alpha between 1.0 and 0.5. The fade-out and
 * fade-in animations chain through their end listeners and through runnables posted on one
 * main-thread Handler, with 500 ms pauses between steps. setVisibility(VISIBLE) calls
 * restartAnimation, which resets the count and starts the loop, and after the eleventh fade-in the
 * view hides itself. Hiding cancels the loop and plays hideAnim after 500 ms; when it ends, the
 * children are set GONE. Layout runs through hooks: createRects allocates the rects,
 * measureChildren records child sizes and totals, layoutChildren fills the rects, and onMeasure
 * and onLayout apply them.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tvbox.R;

public class PromptView extends BaseItemView {

	private TextView leftText;

	private ImageView iconView;

	private TextView rightText;

	/**
	 * Set to true in the constructor; while true, only rightText is measured and placed, and
	 * leftText and iconView are skipped.
	 */
	private boolean textOnly;

	private int leftTextWidth, iconWidth, rightTextWidth;

	private int leftTextHeight, iconHeight, rightTextHeight;

	private int totalWidth, totalHeight;

	private Rect leftTextRect, iconRect, rightTextRect;

	private Animation fadeOutAnim, fadeInAnim, hideAnim;

	/**
	 * Static and shared by every instance; removeCallbacks matches the runnable object and each
	 * instance has its own runnables, so one view's removals leave the others' steps alone.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Fade-ins completed since the last restartAnimation; the loop stops once this exceeds 10.
	 */
	private int repeatCount;

	private Runnable fadeOutRunnable = new Runnable() {
		@Override
		public void run() {
			PromptView.this.startAnimation(fadeOutAnim);
		}
	};

	private Runnable fadeInRunnable = new Runnable() {
		@Override
		public void run() {
			PromptView.this.startAnimation(fadeInAnim);
		}
	};

	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			PromptView.this.startAnimation(hideAnim);
		}
	};

	private Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			leftText.setVisibility(View.GONE);
			rightText.setVisibility(View.GONE);
			iconView.setVisibility(View.GONE);
		}
	};

	private Animation.AnimationListener fadeOutEndListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Both pending steps are dropped before posting, so at most one step of the loop is
			// queued from here.
			mainHandler.removeCallbacks(fadeOutRunnable);
			mainHandler.removeCallbacks(fadeInRunnable);
			mainHandler.postDelayed(fadeInRunnable, 500L);
		}
	};

	private Animation.AnimationListener fadeInEndListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Trace: restartAnimation sets 0, the first fade-in ends at 1 and the eleventh at 11,
			// which fails the test, so 11 fade-out/fade-in cycles play.
			repeatCount++;

			mainHandler.removeCallbacks(fadeOutRunnable);
			mainHandler.removeCallbacks(fadeInRunnable);
			if (repeatCount <= 10) {
				mainHandler.postDelayed(fadeOutRunnable, 500L);
			} else {
				// 动画播放超过10次，不再播放，设置动画不可见
				setVisibility(View.GONE);
			}
		}
	};

	public PromptView(Context context) {
		this(context, null);
	}

	public PromptView(Context context, AttributeSet attributes) {
		super(context, attributes);

		LayoutInflater.from(context).inflate(R.layout.prompt_view, this);

		leftText = (TextView) findViewById(R.id.text_left);
		iconView = (ImageView) findViewById(R.id.icon);
		rightText = (TextView) findViewById(R.id.text_right);

		fadeOutAnim = new AlphaAnimation(1.0f, 0.5f);
		// fillAfter keeps the end alpha, so the view stays at 0.5 through the 500 ms pause before
		// fading back in.
		fadeOutAnim.setFillAfter(true);
		fadeOutAnim.setDuration(1000L);
		fadeOutAnim.setAnimationListener(fadeOutEndListener);

		fadeInAnim = new AlphaAnimation(0.5f, 1.0f);
		fadeInAnim.setFillAfter(true);
		fadeInAnim.setDuration(1000L);
		fadeInAnim.setAnimationListener(fadeInEndListener);

		// Same fade as fadeOutAnim, but hideListener ends it by hiding the children instead of
		// continuing the loop.
		hideAnim = new AlphaAnimation(1.0f, 0.5f);
		hideAnim.setFillAfter(true);
		hideAnim.setDuration(1000L);
		hideAnim.setAnimationListener(hideListener);

		textOnly = true;
	}

	@Override
	public void measureChildren() {
		// 测量子控件
		if (!textOnly) {
			// Children are measured unconstrained so their natural sizes can be recorded and
			// reused in onMeasure.
			leftText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, MeasureSpec.UNSPECIFIED));
			leftTextWidth = leftText.getMeasuredWidth();
			leftTextHeight = leftText.getMeasuredHeight();

			iconView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, MeasureSpec.UNSPECIFIED));
			iconWidth = iconView.getMeasuredWidth();
			iconHeight = iconView.getMeasuredHeight();
		}

		rightText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, MeasureSpec.UNSPECIFIED));
		rightTextWidth = rightText.getMeasuredWidth();
		rightTextHeight = rightText.getMeasuredHeight();

		// 计算宽度高度
		if (textOnly) {
			totalWidth = rightTextWidth;
			totalHeight = rightTextHeight;
		} else {
			totalWidth = leftTextWidth + iconWidth + rightTextWidth;
			// Height is the larger of the icon and the right text; leftTextHeight does not count.
			totalHeight = Math.max(iconHeight, rightTextHeight);
		}
	}

	@Override
	public void onInitContext(Context context) {

	}

	@Override
	public void layoutChildren(boolean changed, int left, int top, int right, int bottom) {
		// Children are placed left to right from x = 0, each centred vertically in totalHeight;
		// the rects must already exist from createRects.
		if (!textOnly) {
			leftTextRect.left = 0;
			leftTextRect.right = leftTextRect.left + leftTextWidth;
			leftTextRect.top = (totalHeight - leftTextHeight) / 2;
			leftTextRect.bottom = leftTextRect.top + leftTextHeight;

			iconRect.left = leftTextRect.right;
			iconRect.right = iconRect.left + iconWidth;
			iconRect.top = (totalHeight - iconHeight) / 2;
			iconRect.bottom = iconRect.top + iconHeight;
		}

		// In text-only mode iconRect is never set, so its right is 0 and the text starts at x = 0;
		// with an icon 40 high and text 30 high, the text top is 5.
		rightTextRect.left = iconRect.right;
		rightTextRect.right = rightTextRect.left + rightTextWidth;
		rightTextRect.top = (totalHeight - rightTextHeight) / 2;
		rightTextRect.bottom = rightTextRect.top + rightTextHeight;
	}

	@Override
	public void createRects() {
		leftTextRect = new Rect();
		iconRect = new Rect();
		rightTextRect = new Rect();
	}

	@Override
	public void onReleaseContext(Context context) {

	}

	@Override
	public void onReset() {

	}

	/**
	 * Clears any pending hide or loop step, resets the count and starts a fade-out at once.
	 */
	public void restartAnimation() {
		repeatCount = 0;
		mainHandler.removeCallbacks(hideRunnable);
		mainHandler.removeCallbacks(fadeOutRunnable);
		mainHandler.removeCallbacks(fadeInRunnable);
		mainHandler.post(fadeOutRunnable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops this instance's pending loop steps so the pulse does not continue after detach.
		mainHandler.removeCallbacks(fadeOutRunnable);
		mainHandler.removeCallbacks(fadeInRunnable);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (!textOnly) {
			leftText.layout(leftTextRect.left, leftTextRect.top, leftTextRect.right, leftTextRect.bottom);
			iconView.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);
		}
		rightText.layout(rightTextRect.left, rightTextRect.top, rightTextRect.right, rightTextRect.bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (!textOnly) {
			// Children are re-measured exactly to the sizes recorded by measureChildren, so that
			// must have run first; the view takes totalWidth × totalHeight whatever the incoming
			// specs.
			leftText.measure(MeasureSpec.makeMeasureSpec(leftTextWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(leftTextHeight, MeasureSpec.EXACTLY));
			iconView.measure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
		}
		rightText.measure(MeasureSpec.makeMeasureSpec(rightTextWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rightTextHeight, MeasureSpec.EXACTLY));

		setMeasuredDimension(totalWidth, totalHeight);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Showing the view also restores children hidden by hideListener and restarts the pulse
		// from count 0.
		if (visibility == View.VISIBLE) {
			leftText.setVisibility(View.VISIBLE);
			rightText.setVisibility(View.VISIBLE);
			iconView.setVisibility(View.VISIBLE);
			restartAnimation();
		} else {
			// 停止循环动画，延迟500ms后播放隐藏动画
			mainHandler.removeCallbacks(fadeOutRunnable);
			mainHandler.removeCallbacks(fadeInRunnable);
			mainHandler.postDelayed(hideRunnable, 500L);
		}
	}
}
