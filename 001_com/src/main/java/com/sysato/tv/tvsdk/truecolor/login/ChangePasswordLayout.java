/*
 * Builds a password-change screen in code: a title bar with a back image and a centered caption, a
 * divider image, and a scroll view holding an inner form of three masked password fields and a
 * submit label. Sizes come from the shorter screen side scaled against a 640-pixel reference and
 * are computed once in the constructors. The outer onMeasure fixes the scroll view to the space
 * below the title bar. The inner form's onMeasure and onLayout read and write the outer viewWidth,
 * so a measure pass must run before either layout.
 */
package com.sysato.tv.tvsdk.truecolor.login;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;

public class ChangePasswordLayout extends ViewGroup {

	/**
	 * Taken from the back drawable's intrinsic width and used as both width and height of its
	 * square slot.
	 */
	private int backIconSize;
	private int resetTextWidth;
	private int resetTextHeight;
	private int titleBarHeight;
	private int dividerHeight;

	/**
	 * Last size handed down by onMeasure; onLayout reads these instead of its own l, t, r, b
	 * arguments, and the inner form also writes viewWidth.
	 */
	private int viewWidth;
	private int viewHeight;

	/**
	 * Public so code outside the layout can reach these children directly.
	 */
	public ImageView backButton;
	public TextView resetText;
	public ScrollView contentScroll;
	public ImageView titleDivider;

	public ChangePasswordLayout(Context context) {
		super(context);

		setFocusable(true);
		setFocusableInTouchMode(true);

		backButton = new ImageView(context);
		backButton.setScaleType(ScaleType.FIT_XY);
		backButton.setImageBitmap(TcResources.loadBitmap(context, "back_btn", 127));
		addView(backButton);

		resetText = new TextView(context);
		resetText.setGravity(Gravity.CENTER);
		resetText.setTextColor(0xFF000000);
		resetText.setTextSize(28);
		resetText.setText(TcResources.getLocalizedString(context, "reset"));
		resetText.setSingleLine();
		addView(resetText);

		titleDivider = new ImageView(context);
		titleDivider.setScaleType(ScaleType.FIT_XY);
		titleDivider.setImageBitmap(TcResources.loadBitmapDefault(context, "title_bar_divider"));
		addView(titleDivider);

		contentScroll = new ScrollView(context);
		contentScroll.setVerticalScrollBarEnabled(false);
		contentScroll.setHorizontalScrollBarEnabled(false);
		addView(contentScroll);

		// The form is the scroll view's only child, as ScrollView takes just one direct child.
		PasswordFormLayout passwordFormLayout = new PasswordFormLayout(context);
		contentScroll.addView(passwordFormLayout);

		// size
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		// The shorter side keeps proportions the same in portrait and landscape: on 1920x1080 the
		// minimum is 1080, so titleBarHeight = 112*1080/640 = 189 and dividerHeight = 4*1080/640 =
		// 6 after integer truncation.
		int screenMinSize = Math.min(screenWidth, screenHeight);
		titleBarHeight = 112 * screenMinSize / 640;
		dividerHeight = 4 * screenMinSize / 640;

		Drawable backIcon = backButton.getDrawable();
		// The slot follows the bitmap's pixel size rather than the screen scale used for the other
		// sizes.
		backIconSize = backIcon.getIntrinsicWidth();

		// Measuring with no limits gives the caption's natural size, and onMeasure and onLayout
		// reuse this cached size without recomputing it, so text set later keeps this box.
		resetText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		resetTextWidth = resetText.getMeasuredWidth();
		resetTextHeight = resetText.getMeasuredHeight();

		setBackgroundColor(0xFFFFFFFF);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The back image sits at the left edge and the caption at the horizontal center, both
		// centered vertically in the title bar; with the numbers above, the divider spans y 189 to
		// 195 and the scroll view runs from 195 to the bottom.
		backButton.layout(0, (titleBarHeight - backIconSize) / 2, backIconSize, (titleBarHeight + backIconSize) / 2);
		resetText.layout((viewWidth - resetTextWidth) / 2, (titleBarHeight - resetTextHeight) / 2,
				(viewWidth + resetTextWidth) / 2, (titleBarHeight + resetTextHeight) / 2);
		titleDivider.layout(0, titleBarHeight, viewWidth, titleBarHeight + dividerHeight);
		contentScroll.layout(0, titleBarHeight + dividerHeight, viewWidth, viewHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// The caption is pinned to its cached size; the scroll view gets the full width and the
		// height left under title bar and divider, e.g. 1080 - 189 - 6 = 885.
		resetText.measure(MeasureSpec.makeMeasureSpec(resetTextWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(resetTextHeight, MeasureSpec.EXACTLY));
		contentScroll.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(viewHeight - titleBarHeight - dividerHeight, MeasureSpec.EXACTLY));

		// Stored after the children are measured, so this value replaces the one the inner form
		// wrote during contentScroll.measure.
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * Non-static so it can share the outer viewWidth and assign the outer public field references
	 * declared at the bottom of the class.
	 */
	public class PasswordFormLayout extends ViewGroup {

		private int fieldWidth;
		private int fieldHeight;

		private int labelWidth;
		private int labelHeight;

		private int totalHeight;
		/**
		 * Height of the light-grey backing view behind the fields, not the form's total height.
		 */
		private int contentHeight;

		private int topPadding;
		private int innerPadding;
		private int smallSpacing;
		private int largeSpacing;

		public PasswordFormLayout(Context context) {
			super(context);

			divider = new View(context);
			divider.setBackgroundColor(0xFFF7F7F7);
			addView(divider);

			oldPasswordField = new EditText(context);
			oldPasswordField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			oldPasswordField.setTextColor(0xFF000000);
			oldPasswordField.setTextSize(18);
			oldPasswordField.setHintTextColor(0xFFB3AEB4);
			oldPasswordField.setHint(TcResources.getLocalizedString(context, "original_pw"));
			InputFilter[] oldPasswordLength = { new LengthFilter(40) };
			oldPasswordField.setFilters(oldPasswordLength);
			oldPasswordField.setSingleLine();
			oldPasswordField.setBackgroundDrawable(TcResources.createNinePatchFocusedSelector(context,
					"edit_bg_normal", "edit_bg_selected"));
			oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			oldPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			addView(oldPasswordField);

			newPasswordField = new EditText(context);
			newPasswordField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			newPasswordField.setTextColor(0xFF000000);
			newPasswordField.setTextSize(18);
			newPasswordField.setHintTextColor(0xFFB3AEB4);
			newPasswordField.setHint(TcResources.getLocalizedString(context, "new_pw"));
			InputFilter[] newPasswordLength = { new LengthFilter(40) };
			newPasswordField.setFilters(newPasswordLength);
			newPasswordField.setSingleLine();
			newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			newPasswordField.setBackgroundDrawable(TcResources.createNinePatchFocusedSelector(context,
					"edit_bg_normal", "edit_bg_selected"));
			addView(newPasswordField);

			confirmPasswordField = new EditText(context);
			confirmPasswordField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			confirmPasswordField.setTextColor(0xFF000000);
			confirmPasswordField.setTextSize(18);
			confirmPasswordField.setHintTextColor(0xFFB3AEB4);
			confirmPasswordField.setHint(TcResources.getLocalizedString(context, "sure_pw"));
			InputFilter[] sureNewPasswordLength = { new LengthFilter(40) };
			confirmPasswordField.setFilters(sureNewPasswordLength);
			confirmPasswordField.setSingleLine();
			confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			confirmPasswordField.setBackgroundDrawable(TcResources.createNinePatchFocusedSelector(context,
					"edit_bg_normal", "edit_bg_selected"));

			addView(confirmPasswordField);

			submitButton = new TextView(context);
			submitButton.setGravity(Gravity.CENTER);
			submitButton.setTextColor(0xFFFEFCFD);
			submitButton.setTextSize(18);
			submitButton.setText(TcResources.getLocalizedString(context, "sure_pw"));
			submitButton.setSingleLine();
			submitButton.setBackgroundDrawable(TcResources.loadNinePatch(context, "register_btn_bg"));
			addView(submitButton);

			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
			int screenMinSize = Math.min(screenWidth, screenHeight);

			// All form sizes use the 640 reference; with a 1080 shorter side the side padding is
			// 40, fields are 756x129, the submit label is 573x123 and the form is 739 tall.
			int paddingHorizontal = 24 * screenMinSize / 640;
			oldPasswordField.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
			newPasswordField.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
			confirmPasswordField.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);

			fieldWidth = 448 * screenMinSize / 640;
			fieldHeight = 77 * screenMinSize / 640;
			labelWidth = 340 * screenMinSize / 640;
			labelHeight = 73 * screenMinSize / 640;
			totalHeight = 438 * screenMinSize / 640;
			contentHeight = 342 * screenMinSize / 640;

			topPadding = 30 * screenMinSize / 640;
			// Reuses the side padding value; onLayout also uses it as the vertical gap between the
			// backing view's top and the first field.
			innerPadding = paddingHorizontal;
			smallSpacing = 15 * screenMinSize / 640;
			largeSpacing = 20 * screenMinSize / 640;

			setBackgroundColor(0xFFFFFFFF);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Walks a running y offset down the form. With the 1080 numbers: backing view 50..627,
			// first field 90..219, second 244..373, third 398..527 (25 between fields), submit
			// 560..683 (33 after the last field), all within the 739 total.
			int top = topPadding;
			int dividerHeight = contentHeight;
			int left = innerPadding;
			int unitSpacing = smallSpacing;
			int sectionSpacing = largeSpacing;

			divider.layout(0, top, viewWidth, top + dividerHeight);
			top += left;
			// Fields and submit are centered on the outer viewWidth, e.g. a left edge of (1920 -
			// 756) / 2 = 582.
			oldPasswordField.layout(((viewWidth - fieldWidth) / 2), top, ((viewWidth + fieldWidth) / 2), top
					+ fieldHeight);
			top += (fieldHeight + unitSpacing);
			newPasswordField.layout(((viewWidth - fieldWidth) / 2), top, ((viewWidth + fieldWidth) / 2), top
					+ fieldHeight);

			top += (fieldHeight + unitSpacing);
			confirmPasswordField.layout(((viewWidth - fieldWidth) / 2), top, ((viewWidth + fieldWidth) / 2), top
					+ fieldHeight);

			top += (fieldHeight + sectionSpacing);
			submitButton.layout((viewWidth - labelWidth) / 2, top, (viewWidth + labelWidth) / 2, top + labelHeight);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The default measure runs first; setMeasuredDimension below replaces its result.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int viewWidth = MeasureSpec.getSize(widthMeasureSpec);

			oldPasswordField.measure(MeasureSpec.makeMeasureSpec(fieldWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(fieldHeight, MeasureSpec.EXACTLY));
			newPasswordField.measure(MeasureSpec.makeMeasureSpec(fieldWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(fieldHeight, MeasureSpec.EXACTLY));
			confirmPasswordField.measure(MeasureSpec.makeMeasureSpec(fieldWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(fieldHeight, MeasureSpec.EXACTLY));
			submitButton.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));

			// Publishes the width the scroll view granted so onLayout can center against it; the
			// height is always totalHeight, whatever the incoming spec.
			ChangePasswordLayout.this.viewWidth = viewWidth;
			this.setMeasuredDimension(viewWidth, totalHeight);
		}
	}

	/**
	 * Declared on the outer class but created by the inner form's constructor, so they are set
	 * once the outer constructor has built the form.
	 */
	public EditText oldPasswordField;
	public EditText newPasswordField;
	public EditText confirmPasswordField;
	public TextView submitButton;
	private View divider;
}
