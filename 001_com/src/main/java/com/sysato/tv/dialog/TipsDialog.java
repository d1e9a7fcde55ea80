/*
 * Builds a message dialog with an optional title and up to two buttons from a layout resource. The
 * constructor is private, so the builder's setters collect text and
 * DialogInterface.OnClickListener callbacks, and create() is the only way to obtain an instance.
 * Each button is shown only if its text was set, and it reports BUTTON_POSITIVE or BUTTON_NEGATIVE
 * to its listener.
 */
package com.sysato.tv.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tvbox.R;

/**
 * 提示信息的自定义对话框
 */
public class TipsDialog extends Dialog {
	private TipsDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 建造者类，建造者类，主要应用于{@link TipsDialog}的对象的创建
	 */
	public static class TipsDialogBuilder {
		private Context context;
		/**
		 * A null field means absent: a null button text hides that button, and a null or empty
		 * title hides the title.
		 */
		private String title, positiveText, negativeText, message;
		private DialogInterface.OnClickListener positiveListener, negativeListener;
		/**
		 * Shown in place of the message, but only when message is null.
		 */
		private View contentView;

		/**
		 * @param context
		 *            上下文
		 */
		public TipsDialogBuilder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog message from String
		 * 
		 * @param message
		 * @return {@link TipsDialogBuilder}
		 */
		public TipsDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * 为默认的按钮设置text(确认按钮)
		 * 
		 * @param positiveText
		 *            按钮文本
		 * @param listener
		 * @return {@link TipsDialogBuilder}
		 */
		public TipsDialogBuilder setPositiveButton(String positiveText,
				DialogInterface.OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * 创建{@link TipsDialog}对象
		 * 
		 * @return {@link TipsDialog}
		 */
		public TipsDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each create() call inflates a fresh layout, so one builder can produce several
			// separate dialogs that share the same listeners.
			final TipsDialog dialog = new TipsDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.tips_content_view, null);
			dialog.addContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			TextView titleView = (TextView) layout.findViewById(R.id.title);
			// TextUtils.isEmpty treats null and "" alike, so either one hides the title.
			if (TextUtils.isEmpty(title)) {
				titleView.setVisibility(View.GONE);
			} else {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			}
			Button positiveButton = (Button) layout.findViewById(R.id.lock_confirm);
			if (positiveText != null) {
				positiveButton.setText(positiveText);
				// A text without a listener leaves a visible button that does nothing when
				// clicked. In neither case is the dialog dismissed automatically.
				if (positiveListener != null) {
					positiveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Passes the created dialog so the listener can dismiss it.
							positiveListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				positiveButton.setVisibility(View.GONE);
			}
			Button negativeButton = (Button) layout.findViewById(R.id.lock_cancel);
			if (negativeText != null) {
				negativeButton.setText(negativeText);
				if (negativeListener != null) {
					negativeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							negativeListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				negativeButton.setVisibility(View.GONE);
			}
			// The message takes precedence over contentView. When both are null, the layout's own
			// message text stays as it is.
			if (message != null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			} else if (contentView != null) {
				((FrameLayout) layout.findViewById(R.id.content)).removeAllViews();
				((FrameLayout) layout.findViewById(R.id.content)).addView(
						contentView, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 * @return {@link TipsDialogBuilder}
		 */
		public TipsDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * 为默认的按钮设置text(取消按钮)
		 * 
		 * @param negativeText
		 *            按钮文本
		 * @param listener
		 * @return {@link TipsDialogBuilder}
		 */
		public TipsDialogBuilder setNegativeButton(String negativeText,
				DialogInterface.OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}
	}
}
