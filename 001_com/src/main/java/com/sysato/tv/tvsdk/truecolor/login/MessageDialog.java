/*
 * Shows an untitled dialog on a transparent window whose content stacks an optional grey message
 * line above a LoadingView; setMessage shows or hides that line.
 */
package com.sysato.tv.tvsdk.truecolor.login;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageDialog extends Dialog {

	private static class MessageDialogContent extends LinearLayout {

		private TextView messageView;
		private LoadingView contentView;

		public MessageDialogContent(Context context) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);

			// A 6 dp margin converted to pixels for the current screen density.
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
					context.getResources().getDisplayMetrics());
			contentView = new LoadingView(context);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			messageView = new TextView(context);
			messageView.setTextColor(0xFFA0A0A0);
			messageView.setTextSize(18);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.topMargin = margin;
			lp.bottomMargin = margin;
			addView(messageView, lp);

			lp.leftMargin = margin;
			lp.rightMargin = margin;
			lp.bottomMargin = margin;
			addView(contentView, lp);

			// Starts hidden, so a dialog without a message shows only the loading view.
			messageView.setVisibility(View.GONE);
		}
	}

	private MessageDialogContent contentLayout;

	public MessageDialog(Context context) {
		super(context);

		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		contentLayout = new MessageDialogContent(context);
		setContentView(contentLayout);

		// Sizes the window to wrap its content in both directions.
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
		}
	}

	/**
	 * Null or empty text hides the line and leaves its previous text in the view; any other text
	 * replaces it and shows the line.
	 */
	public void setMessage(String message) {
		if (TextUtils.isEmpty(message)) {
			contentLayout.messageView.setVisibility(View.GONE);
		} else {
			contentLayout.messageView.setText(message);
			contentLayout.messageView.setVisibility(View.VISIBLE);
		}
	}

}
