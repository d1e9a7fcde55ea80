/*
 * Shows a four-digit code entry dialog that is driven only by a remote's D-pad. The builder
 * inflates the layout, wires the two buttons to an OnLockInputListener and fills the static
 * focusViews and codeRows arrays that the dialog's key handling then reads. Slots 0 to 3 of
 * focusViews are the digit rows and slots 4 and 5 are the positive and negative buttons.
 * focusIndex points at the selected slot: up and down change a digit or swap between the buttons,
 * and left and right move between slots. Either button hands its listener the digits joined in row
 * order.
 */
package com.sysato.tv.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tvbox.R;

/**
 * 儿童锁的自定义对话框,使用时
 * 
 * @see ChildrenLockBuilder#build()
 */
public class ChildrenLockDialog extends Dialog {

	/**
	 * Number of digit rows that collectCode reads. build() must find at least this many rows in
	 * code_view, or collectCode indexes past the end of codeRows.
	 */
	private static int codeCount = 4;
	/**
	 * Static, like focusViews and codeRows, so each build() call replaces the views that
	 * dispatchKeyEvent of any dialog of this class reads.
	 */
	private static Button positiveButton, negativeButton;
	private boolean inCodeArea = true;
	/**
	 * Index into focusViews of the selected slot: 0-3 are digits, 4 is the positive button and 5
	 * is the negative one. It starts at 0 to match the selection set in build().
	 */
	private int focusIndex = 0;
	private static View[] focusViews;
	/**
	 * Scratch value shared by incrementDigit and decrementDigit; it only means something during a
	 * single call.
	 */
	private int digitValue = 0;
	private TextView codeText = null;
	private static LinearLayout[] codeRows;

	/**
	 * 根据资源Id设置style创建对话框构造函数
	 * 
	 * @param context上下文
	 * @param theme对话框的
	 *            style
	 */
	public ChildrenLockDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 输入监听器
	 */
	public interface OnLockInputListener {

		/**
		 * 当用户输了自定义对话框的按钮时此方法会调用
		 * 
		 * @param dialog对用户输入关闭或不关闭的对话框
		 * @param which表示用户输入了哪个按钮
		 * @param code用户输入的四位数字代码
		 */
		public void onInput(DialogInterface dialog, int which, String code);
	}

	/**
	 * 建造者类，建造者类，主要应用于{@link ChildrenLockDialog}的对象的创建
	 */
	public static class ChildrenLockBuilder {
		private Context context;
		private String title, positiveText, negativeText, message, code = null;
		private OnLockInputListener positiveListener, negativeListener;

		/**
		 * 在对话框中设置标题
		 * 
		 * @param title标题
		 * @return {@link ChildrenLockBuilder}
		 */
		public ChildrenLockBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public ChildrenLockBuilder(Context context) {
			this.context = context;
		}

		/**
		 * 收集各个数字位置的value得到代码结果
		 * 
		 * @return code
		 */
		private String collectCode() {
			// Starts from empty on each call so a second click does not append to the first
			// result; for example, rows showing 0, 4, 7, 1 give "0471".
			code = "";
			for (int i = 0; i < codeCount; i++) {
				TextView codeText = (TextView) codeRows[i]
						.findViewById(R.id.lock_code);
				code = code + codeText.getText().toString();
			}
			return code;
		}

		/**
		 * 设置确认按钮和它的监听器
		 * 
		 * @param positiveText按钮文本
		 * @param listener在按钮单击时要调用的监听器
		 * @return {@link ChildrenLockBuilder}
		 */
		public ChildrenLockBuilder setPositiveButton(String positiveText,
				OnLockInputListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * 创建{@link ChildrenLockDialog}对象
		 * 
		 * @return {@link ChildrenLockDialog}
		 */
		public ChildrenLockDialog build() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ChildrenLockDialog dialog = new ChildrenLockDialog(context,
					R.style.Dialog);
			View layout = inflater
					.inflate(R.layout.children_lock_view, null);
			dialog.addContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			TextView titleView = (TextView) layout.findViewById(R.id.title);
			if (TextUtils.isEmpty(title)) {
				titleView.setVisibility(View.GONE);
			} else {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			}
			positiveButton = (Button) layout.findViewById(R.id.positive_view);
			// A null text hides the button. A text with no listener shows the button, but clicking
			// it does nothing.
			if (positiveText != null) {
				positiveButton.setText(positiveText);
				if (positiveListener != null) {
					positiveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog is not dismissed here; whether it closes is left to the
							// listener.
							positiveListener.onInput(dialog,
									android.content.DialogInterface.BUTTON_POSITIVE,
									collectCode());
						}
					});
				}
			} else {
				positiveButton.setVisibility(View.GONE);
			}
			negativeButton = (Button) layout.findViewById(R.id.negative_view);
			if (negativeText != null) {
				negativeButton.setText(negativeText);
				if (negativeListener != null) {
					negativeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							negativeListener.onInput(dialog,
									android.content.DialogInterface.BUTTON_NEGATIVE,
									collectCode());
						}
					});
				}
			} else {
				negativeButton.setVisibility(View.GONE);
			}
			TextView messageView = (TextView) layout.findViewById(R.id.message);
			if (message != null) {
				messageView.setText(message);
				messageView.setVisibility(View.VISIBLE);
			} else {
				messageView.setVisibility(View.GONE);
			}
			LinearLayout codeView = (LinearLayout) layout
					.findViewById(R.id.code_view);
			// Number of digit rows found in the layout; it sizes codeRows.
			final int count = codeView.getChildCount();
			codeRows = new LinearLayout[count];
			// four code digits followed by the two buttons
			focusViews = new View[6];
			// Each row goes into both arrays. The layout is expected to hold four rows: slots 4
			// and 5 are overwritten by the buttons below, and a seventh row would overrun
			// focusViews.
			for (int i = 0; i < count; i++) {
				codeRows[i] = (LinearLayout) codeView.getChildAt(i);
				focusViews[i] = codeView.getChildAt(i);
			}
			focusViews[4] = positiveButton;
			focusViews[5] = negativeButton;
			// initialize focus
			focusViews[0].setSelected(true);
			focusViews[0].requestFocus();
			// The buttons start unselected and unfocusable, so the framework never moves focus
			// onto them. They are reached only through focusIndex and show as highlighted through
			// their selected state.
			focusViews[4].setSelected(false);
			focusViews[5].setSelected(false);
			focusViews[4].setFocusable(false);
			focusViews[5].setFocusable(false);
			return dialog;
		}

		/**
		 * Set the Dialog message from String.
		 * 
		 * @param message
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public ChildrenLockBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public ChildrenLockBuilder setNegativeButton(String negativeText,
				OnLockInputListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}
	}

	/**
	 * 为了选择要用户输入的位置让焦点左移
	 */
	private void movePrevious() {
		// Left steps back through a ring: 0 goes to 4, 5 goes to 3, and any other slot goes one
		// back. For example, 2 goes to 1, and the negative button (5) goes to the last digit (3).
		// The old slot is cleared first so only one slot looks selected.
		focusViews[focusIndex].setSelected(false);
		focusIndex = focusIndex == 0 ? 4 : (focusIndex == 5 ? 3
				: (focusIndex - 1));
		focusViews[focusIndex].setSelected(true);
	}

	/**
	 * 为了选择要用户输入的位置让焦点右移
	 */
	private void moveNext() {
		// Right steps one forward, so digit 3 goes to the positive button (4); from either button
		// it wraps back to the first digit.
		focusViews[focusIndex].setSelected(false);
		focusIndex = (focusIndex == 4 || focusIndex == 5) ? 0 : (focusIndex + 1);
		focusViews[focusIndex].setSelected(true);
	}

	/**
	 * 将每个数字的值减1
	 * 
	 * @void
	 */
	private void decrementDigit() {
		codeText = (TextView) codeRows[focusIndex].findViewById(R.id.lock_code);
		// The text must be a plain integer, or parseInt throws NumberFormatException. Going below
		// 0 wraps to 9.
		digitValue = Integer.parseInt(codeText.getText().toString());
		digitValue--;
		digitValue = digitValue < 0 ? 9 : digitValue;
		codeText.setText(String.valueOf(digitValue));
	}

	/**
	 * 将每个数字的值加1
	 * 
	 * @void
	 */
	private void incrementDigit() {
		codeText = (TextView) codeRows[focusIndex].findViewById(R.id.lock_code);
		// Going up from 9 wraps to 0, so each digit stays within 0..9.
		digitValue = Integer.parseInt(codeText.getText().toString());
		digitValue++;
		digitValue = digitValue > 9 ? 0 : digitValue;
		codeText.setText(String.valueOf(digitValue));

	}

	/**
	 * Returns true for every key event, down or up, so the dialog's default focus navigation and
	 * key handling never run.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			// Back closes the dialog without calling either listener.
			case KeyEvent.KEYCODE_BACK:
				dismiss();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				// Below index 4 the focus is on a digit. On a button, up toggles to the other
				// button: from positive (4) to negative (5) and back.
				inCodeArea = focusIndex < 4 ? true : false;
				if (inCodeArea) {
					incrementDigit();
				} else {
					if (positiveButton.isSelected()) {
						focusIndex = 5;
						positiveButton.setSelected(false);
						negativeButton.setSelected(true);
					} else if (negativeButton.isSelected()) {
						focusIndex = 4;
						positiveButton.setSelected(true);
						negativeButton.setSelected(false);
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Works like up but lowers the digit; on the buttons it toggles in the same way.
				inCodeArea = focusIndex < 4 ? true : false;
				if (inCodeArea) {
					decrementDigit();
				} else {
					if (positiveButton.isSelected()) {
						focusIndex = 5;
						positiveButton.setSelected(false);
						negativeButton.setSelected(true);
					} else if (negativeButton.isSelected()) {
						focusIndex = 4;
						positiveButton.setSelected(true);
						negativeButton.setSelected(false);
					}
				}
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				movePrevious();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				moveNext();
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Centre and Enter act only on a button; on a digit they do nothing.
				if (focusIndex >= 4) {
					focusViews[focusIndex].performClick();
				}
				break;
			default:
				break;
			}
		}
		return true;
	}
}
