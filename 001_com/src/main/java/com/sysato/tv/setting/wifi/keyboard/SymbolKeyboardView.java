/*
 * Draws a 39-key symbol keyboard on the same 11-column grid and sizing formulas as the letter
 * keyboard, with one fixed label set and no shift. Each key's tag holds its label. Every key
 * except key 0 also has its index as id and the shared click listener. onMeasure caches sizes and
 * gaps in fields that onLayout reads, so a measure pass must come first.
 */
package com.sysato.tv.setting.wifi.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysato.tv.util.KeyboardResources;
import com.sysato.tvbox.R;

public class SymbolKeyboardView extends ViewGroup{
	
	private int 				keyWidth;
	private int					keyHeight;	//每个键的宽高
	
	private int					wideKeyWidth;
	private int					wideKeyHeight;	//大键的宽高
	
	private int					lastKeyWidth;
	private int					lastKeyHeight;	//最后一键的宽高
	
	private int					rowGap;	//每两按键的行/列 间隙
	
	private int					topMargin;	//上边距
	private int					bottomMargin;	//底边距
	private int					leftMargin;	//左边距
	
	private int					viewWidth;
	private int					viewHeight;	//控件的宽高
	
	/**
	 * Starts at 0, so the first selectKey call resets key 0 to the normal look.
	 */
	private int					selectedIndex; //那个键被选中
	
	private String[]			labels; //标签
	
	private int[]				normalIcons; //正常状态图标
	private int[]				selectedIcons; //选中状体图标
	
	private ImageView[] 		keys;//键
	
	
	/**
	 * The symbol label array and both icon arrays must hold at least 39 entries.
	 */
	public SymbolKeyboardView(Context context,View.OnClickListener listener) {
		super(context);
		
		labels = KeyboardResources.symbols;
        
        normalIcons = KeyboardResources.symbolIcons;
        selectedIcons = KeyboardResources.symbolSelectedIcons;
        
        keys = new ImageView[39];
        
        // Built apart from the loop, with no listener and no id, so clicks never report it. It
        // shows its selected icon on the no-choice background from the start.
        keys[0] = new ImageView(context);
        keys[0].setBackgroundResource(R.drawable.key_board_no_choice);
        keys[0].setImageResource(selectedIcons[0]);
        keys[0].setTag(labels[0]);
        addView(keys[0]);
        
        for (int i = 1; i < 39; i++) {
        	keys[i] = new ImageView(context);
            keys[i].setImageResource(normalIcons[i]);
            keys[i].setBackgroundResource(R.drawable.key_board_default);;
            keys[i].setOnClickListener(listener);
            keys[i].setId(i);
            keys[i].setTag(labels[i]);
            addView(keys[i]);
		}
        
        setBackgroundColor(Color.argb(127, 0, 0, 0));
        
	}
	
	
	/**
	 * Resets the old selection, highlights index and returns its tag. Key 0 keeps the no-choice
	 * background when highlighted, while any other key gets the selected background.
	 */
	public String selectKey(int index){
		keys[this.selectedIndex].setImageResource(normalIcons[selectedIndex]);
        keys[this.selectedIndex].setBackgroundResource(R.drawable.key_board_default);
        
        keys[index].setImageResource(selectedIcons[index]);
        if(index == 0){
        	keys[index].setBackgroundResource(R.drawable.key_board_no_choice);
        }else{
        	keys[index].setBackgroundResource(R.drawable.key_board_selected);
        }
        
        this.selectedIndex = index;
        
        return (String)keys[index].getTag();
	}
	
	/**
	 * Makes key 11 the selection and highlights it; the key highlighted before keeps its look.
	 */
	public void selectDefaultKey(){
		//默认选中索引为11的键
		selectedIndex = 11;
		keys[selectedIndex].setImageResource(selectedIcons[selectedIndex]);
		keys[selectedIndex].setBackgroundResource(R.drawable.key_board_selected);
	}
	
	
	/**
	 * Returns the tag and leaves the key pressed with the selector background until setBtnUnPress
	 * clears it.
	 */
	public String  pressKey(int index){
		String key = (String) keys[index].getTag();
        keys[index].setPressed(true);
        keys[index].setBackgroundResource(R.drawable.key_broad_selector_bg);
        return key;
    }

	/**
	 * Row 0 holds keys 0–10 and row 1 keys 11–21 at pitch keyWidth + rowGap. Row 2 puts keys 22–31
	 * in columns 1–10. Row 3 has keys 32–34 in columns 1–3, wide key 35 across columns 4–7, keys
	 * 36–37 in columns 8–9 and key 38 in column 10.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		int 	row0RangeLeftOffset = rowGap + keyWidth;
		
		int keyLeft = 0, keyRight = 0, keyTop = 0, keyBottom= 0;
		
		for(int i = 0; i < 11; ++i){
			
			keyLeft = leftMargin + i * row0RangeLeftOffset;
			
			keyRight = keyLeft + keyWidth;
			
			keyTop = topMargin;
			
			keyBottom = keyTop + keyHeight;
			
			keys[i].layout(keyLeft, keyTop, keyRight, keyBottom);
		}

		for(int i = 11, row = 0; i < 22; ++i, ++row){
			
			keyLeft = leftMargin + row * row0RangeLeftOffset;
			
			keyRight = keyLeft + keyWidth;
			
			keyTop = topMargin + keyHeight + rowGap;
			
			keyBottom = keyTop + keyHeight;
			
			keys[i].layout(keyLeft, keyTop, keyRight, keyBottom);
		}
		
		for(int i = 22, row = 0; i < 32; ++i, ++row){
			
			keyLeft = leftMargin + rowGap + keyWidth + row * row0RangeLeftOffset;
			
			keyRight = keyLeft + keyWidth;
			
			keyTop = topMargin + (keyHeight + rowGap) * 2;
			
			keyBottom = keyTop + keyHeight;
			
			keys[i].layout(keyLeft, keyTop, keyRight, keyBottom);
		}
		
		
		for(int i = 32, row = 0; i < 35; ++i, ++row){
			
			keyLeft = leftMargin + rowGap + keyWidth + row * row0RangeLeftOffset;
			
			keyRight = keyLeft + keyWidth;
			
			keyTop = topMargin + (keyHeight + rowGap) * 3;
			
			keyBottom = keyTop + keyHeight;
			
			keys[i].layout(keyLeft, keyTop, keyRight, keyBottom);
		}

		// keyRight, keyTop and keyBottom still hold key 34's values from the loop above, so key 35
		// starts one gap to its right on the same row; the loops must stay in this order.
		keyLeft = keyRight + rowGap;
		
		keyRight = wideKeyWidth + keyLeft;
		
		keys[35].layout(keyLeft, keyTop, keyRight, keyBottom);
		
		for(int i = 36, row = 0; i < 38; ++i, ++row){
			
			// row + 8 puts keys 36 and 37 in columns 8 and 9, right after the four columns of key
			// 35.
			keyLeft = leftMargin + row0RangeLeftOffset * (row + 8);
			
			keyRight = keyLeft + keyWidth;
			
			keyTop = topMargin + (keyHeight + rowGap) * 3;
			
			keyBottom = keyTop + keyHeight;
			
			keys[i].layout(keyLeft, keyTop, keyRight, keyBottom);
		}
		
		// keyTop and keyBottom still hold row 3's values, left there by key 37.
		keyLeft = leftMargin + row0RangeLeftOffset * 10;
		
		keyRight = keyLeft + lastKeyWidth;
		
		keys[38].layout(keyLeft, keyTop, keyRight, keyBottom);
	}
	
	/**
	 * Recomputes only when the size changes. Example at height 400: key 76 and rowGap 12, as in
	 * the letter keyboard, so key 35 is 3*12 + 4*76 = 340 pixels, which is four columns plus three
	 * gaps.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		//重新计算位置信息
		if(viewWidth != width || viewHeight != height){
			
			viewWidth  = width;
			viewHeight = height;
			
			keyHeight = (int)(0.19222903F * height);	//每个键的高度
			
			/***每个键的宽度==每个键的高度***/
			keyWidth = keyHeight;	//每个键的宽度
			
			// 35个基本键的大小
			for(int i = 0; i < 35; ++i){
				keys[i].measure(MeasureSpec.makeMeasureSpec(keyWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(keyHeight, MeasureSpec.EXACTLY));
			}
			
			bottomMargin = topMargin = (int)(height * 0.059304703F);
			
			leftMargin = (int)(width * 0.12440476F);	//左外边距
			
			//两个按键之间的水平间隙 == 间隙
			rowGap = (height - topMargin - bottomMargin)/4 - keyHeight;
			
			wideKeyHeight = keyHeight; //大键的高度

			wideKeyWidth = rowGap * 3 + keyWidth * 4;	//大键的宽度

			keys[35].measure(MeasureSpec.makeMeasureSpec(wideKeyWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(wideKeyHeight, MeasureSpec.EXACTLY));

			for(int i = 36; i < 38; ++i){	//底下的一些键
				keys[i].measure(MeasureSpec.makeMeasureSpec(keyWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(keyHeight, MeasureSpec.EXACTLY));
			}
			
			lastKeyHeight = keyHeight;	//最后一键
			lastKeyWidth =  (int)(keyWidth * 1.5F);

			keys[38].measure(MeasureSpec.makeMeasureSpec(lastKeyWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(lastKeyHeight, MeasureSpec.EXACTLY));
		}
		
		setMeasuredDimension(viewWidth, viewHeight);
	}
	
	/**
	 * Resets just the pressed flag and leaves the selector background in place.
	 */
	public void setBtnUnPress(int pos){
		keys[pos].setPressed(false);
	}
	
	/**
	 * Records the index for the next selectKey call without redrawing.
	 */
	public void setKeyBroadCurPos(int pos){
		selectedIndex = pos;
	}
	
	/**
	 * Resets one key's look without changing selectedIndex.
	 */
	public void setUnSelected(int index) {
        keys[index].setImageResource(normalIcons[index]);
        keys[index].setBackgroundResource(R.drawable.key_board_default);
	}
}
