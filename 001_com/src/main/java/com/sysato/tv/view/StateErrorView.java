/*
 * Lays out an error panel: a message centred above a row made of clickText, retryButton and
 * retryText, with a background image behind that block that is shown only while the view is
 * selected. onMeasure measures the children and records the block width, and onLayout uses that
 * width to size and centre the background.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tvbox.R;

public class StateErrorView extends ViewGroup {

	public ImageView backgroundView;

	public TextView messageText, clickText, retryText;

	public ImageView retryButton;

	private int contentWidth, contentHeight;

	public StateErrorView(Context context) {
		this(context, null);
	}

	public StateErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.state_error_view, this);

		backgroundView = (ImageView) findViewById(R.id.error_view_bg);
		messageText = (TextView) findViewById(R.id.error_text);
		clickText = (TextView) findViewById(R.id.error_click);
		retryText = (TextView) findViewById(R.id.error_retry);
		retryButton = (ImageView) findViewById(R.id.error_btn);

		backgroundView.setBackgroundResource(R.drawable.launcher_top_item_selected);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = getMeasuredWidth(), height = getMeasuredHeight();
		int messageWidth = messageText.getMeasuredWidth(), messageHeight = messageText.getMeasuredHeight();
		int retryButtonWidth = retryButton.getMeasuredWidth(), retryButtonHeight = retryButton.getMeasuredHeight();

		// Message and button heights are centred as one block: a view 300 high with a message of
		// 40 and a button of 60 puts the message top at 100.
		int startLeft = (width - messageWidth) / 2;
		int startTop = (height - messageHeight - retryButtonHeight) / 2;
		messageText.layout(startLeft, startTop, startLeft + messageWidth, startTop + messageHeight);

		int clickTextWidth = clickText.getMeasuredWidth(), clickTextHeight = clickText.getMeasuredHeight();
		int retryTextWidth = retryText.getMeasuredWidth(), retryTextHeight = retryText.getMeasuredHeight();

		// The row of three is centred horizontally on its combined width.
		startLeft = (width - clickTextWidth - retryButtonWidth - retryTextWidth) / 2;
		// startTop becomes the click text's top, centred against the button: with a button of 60
		// and text of 30 it sits 15 below the row top. The button and retryText subtract that
		// offset to get the row top, and retryText is then centred against the button.
		startTop += messageHeight + (retryButtonHeight - clickTextHeight) / 2;

		clickText.layout(startLeft, startTop, startLeft + clickTextWidth, startTop + clickTextHeight);
		startLeft += clickTextWidth;
		retryButton.layout(startLeft, startTop - (retryButtonHeight - clickTextHeight) / 2, startLeft + retryButtonWidth, startTop - (retryButtonHeight - clickTextHeight) / 2
				+ retryButtonHeight);
		startLeft += retryButtonWidth;
		retryText.layout(startLeft, startTop - (retryButtonHeight - clickTextHeight) / 2 + (retryButtonHeight - retryTextHeight) / 2, startLeft + retryTextWidth, startTop
				- (retryButtonHeight - clickTextHeight) / 2 + (retryButtonHeight - retryTextHeight) / 2 + retryTextHeight);

		// The background runs from the message top to the button bottom, contentWidth wide and
		// centred, so it can be narrower than the message.
		startLeft = (width - contentWidth) / 2;
		startTop = messageText.getTop();
		backgroundView.layout(startLeft, startTop, startLeft + contentWidth, retryButton.getBottom());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);

		// Children take their own size, at most the view's: an exact spec would stretch each over
		// the whole view.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		messageText.measure(childWidthSpec, childHeightSpec);
		clickText.measure(childWidthSpec, childHeightSpec);
		retryText.measure(childWidthSpec, childHeightSpec);
		retryButton.measure(childWidthSpec, childHeightSpec);

		contentWidth = clickText.getMeasuredWidth() + retryText.getMeasuredWidth() + retryButton.getMeasuredWidth();
		contentHeight = messageText.getMeasuredHeight() + retryButton.getMeasuredHeight();
		backgroundView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

		// The view takes the full spec sizes whatever their mode; contentHeight only feeds the
		// background's measure, while layout uses the button bottom.
		setMeasuredDimension(width, height);
	}

	@Override
	public void setSelected(boolean selected) {
		// The background serves as the selection highlight and is visible only while selected.
		backgroundView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

		super.setSelected(selected);
	}
}
