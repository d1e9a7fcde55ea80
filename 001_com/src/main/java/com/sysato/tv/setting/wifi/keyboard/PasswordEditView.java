/*
 * Shows a password field built from four children: a single-line title, a thin divider, the typed
 * text and an underline laid over the bottom of the text area. Typed characters live in a
 * StringBuffer that only setPasswordToEditText and deleteLastChar change. The text view mirrors it
 * and falls back to gray hint text with the unselected underline whenever it is empty. onMeasure
 * computes every child size and rectangle, and onLayout only applies the rectangles.
 */
package com.sysato.tv.setting.wifi.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tvbox.R;

public class PasswordEditView extends ViewGroup{
	
	private TextView 		titleView;
	private ImageView 		lineView;
	private TextView 		inputView;
	private ImageView 		underlineView;

	private Rect			titleRect;
	private Rect			lineRect;
	private Rect			inputRect;
	private Rect			underlineRect;
	
	private int 			headHeight;
	private int 			lineHeight;
	private int				lineWidth;
	private int				inputWidth;
	private int				inputHeight;
	private int 			underlineHeight;
	private int				underlineWidth;
	private int				viewWidth;
	private int				sideMargin;
	
	private int 			measuredWidth;
	private int 			measuredHeight;
	
	/**
	 * The password itself; getPassword copies it out with toString, so it never returns null.
	 */
	private StringBuffer	password = new StringBuffer();
	
	private String			wifiName;
	
	/**
	 * Starts in the empty state, with gray hint text and the unselected underline, which is the
	 * same state deleteLastChar restores later.
	 */
	public PasswordEditView(Context context) {
		super(context);

		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.wifi_edit_head_text_size));
		titleView.setTextColor(context.getResources().getColor(R.color.wifi_edit_head_text_color));
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		addView(titleView);
		
		lineView = new ImageView(context);
		lineView.setBackgroundColor(context.getResources().getColor(R.color.wifi_head_line_color));
		addView(lineView);
		
		inputView = new TextView(context);
		inputView.setSingleLine(true);
		inputView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.wifi_head_text_size));
		inputView.setText(context.getResources().getString(R.string.wifi_setting_edit_hint_text));
		inputView.setTextColor(Color.GRAY);
		inputView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		inputView.setBackgroundResource(0);
		addView(inputView);
		
		underlineView = new ImageView(context);
		underlineView.setBackgroundResource(R.drawable.edit_unselect_bg);
		addView(underlineView);
		
		setBackgroundColor(Color.WHITE);
		
		titleRect = new Rect();
		lineRect = new Rect();
		inputRect = new Rect();
		underlineRect = new Rect();
	}
	
	
	private void layoutTitleRect(){
		titleRect.left = 0;
		titleRect.right = viewWidth;
		titleRect.top = 0;
		titleRect.bottom = headHeight;
	}
	
	private void layoutLineRect(){
		lineRect.left = titleRect.left;
		lineRect.right = titleRect.right;
		lineRect.top = titleRect.bottom;
		lineRect.bottom = lineRect.top + lineHeight;
	}
	
	private void layoutInputRect(){
		
		inputRect.left = titleRect.left;
		inputRect.right = titleRect.right;
		inputRect.top = lineRect.bottom;
		inputRect.bottom = inputRect.top + inputHeight;
	}
	
	/**
	 * Bottom-aligned with the input rectangle and inset by sideMargin on each side, so it overlaps
	 * the input's lower part rather than taking its own row.
	 */
	private void layoutUnderlineRect(){
		underlineRect.left = sideMargin;
		underlineRect.right = underlineRect.left + underlineWidth;
		underlineRect.bottom = inputRect.bottom;
		underlineRect.top = underlineRect.bottom - underlineHeight;
	}
	
	/**
	 * Does nothing on an empty buffer. Removing the last character shows the hint again instead of
	 * an empty string.
	 */
	public void deleteLastChar(){
		int 	length = password.length();
		if(length > 0){
			
			password.deleteCharAt(length - 1);
			
			if(password.length() == 0){
				inputView.setTextColor(Color.GRAY);
				inputView.setText(getResources().getString(R.string.wifi_setting_edit_hint_text));
				underlineView.setBackgroundResource(R.drawable.edit_unselect_bg);
			}else{
				inputView.setText(password.toString());
			}
		}
	}
	
	public String getPassword(){
		return password.toString();
	}

	public String getWifiName() {
		return wifiName;
	}


	/**
	 * Ignores the passed bounds and uses the rectangles from onMeasure, in this view's own
	 * coordinates.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
		lineView.layout(lineRect.left, lineRect.top, lineRect.right, lineRect.bottom);
		inputView.layout(inputRect.left, inputRect.top, inputRect.right, inputRect.bottom);
		underlineView.layout(underlineRect.left, underlineRect.top, underlineRect.right, underlineRect.bottom);
		
	
	}

	/**
	 * Example at 400×300: headHeight (int)100.98 = 100; with a divider of L pixels, inputHeight =
	 * 300 - 100 - L - 61 = 139 - L; underlineHeight 7, sideMargin 29, underline width 342. The 61
	 * pixels (20.59% of height) below the input area stay empty.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int 	width = MeasureSpec.getSize(widthMeasureSpec);
		int		height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Rebuilds only when the size changes. Both cached sizes start at 0, so a 0×0 spec leaves
		// the children unmeasured and the rectangles empty.
		if(measuredWidth != width || measuredHeight != height){
			measuredWidth = width;
			measuredHeight = height;
			
			viewWidth = width;
			
			headHeight = (int)( measuredHeight * 0.33660132F );
			
			titleView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(headHeight, MeasureSpec.EXACTLY));
			
			lineWidth = width;
			lineHeight = (int)getResources().getDimension(R.dimen.wifi_edit_line_height);
			lineView.measure(MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY));
			
			inputWidth = width;
			inputHeight = measuredHeight - headHeight - lineHeight - (int)(measuredHeight * 0.20588236F);
			inputView.measure(MeasureSpec.makeMeasureSpec(inputWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(inputHeight, MeasureSpec.EXACTLY));
			
			sideMargin = (int)(measuredWidth * 0.07453416F);
			underlineWidth = measuredWidth - sideMargin * 2;
			underlineHeight = (int)(measuredHeight * 0.026143791F);
			underlineView.measure(MeasureSpec.makeMeasureSpec(underlineWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(underlineHeight, MeasureSpec.EXACTLY));
			
			// Order matters, because each rectangle is placed from the edges of the one before it.
			layoutTitleRect();
			layoutLineRect();
			layoutInputRect();
			layoutUnderlineRect();
			
			// Bottom padding of twice the underline height lifts the bottom-aligned text above the
			// underline overlay.
			inputView.setPadding(0, 0, 0, underlineHeight * 2);
		}
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Appends instead of replacing, one typed key per call, and switches to black text and the
	 * selected underline.
	 */
	public void setPasswordToEditText(String pd) {
		password.append(pd);
		inputView.setText(password.toString());
		inputView.setTextColor(Color.BLACK);
		underlineView.setBackgroundResource(R.drawable.edit_select_bg);
	}
	
	/**
	 * Keeps the name for getWifiName and formats it into the title string.
	 */
	public void setWifiName(String wifiName) {
		this.wifiName = wifiName;
		titleView.setText(getResources().getString(R.string.wifi_setting_title_text, wifiName));
	}

}
