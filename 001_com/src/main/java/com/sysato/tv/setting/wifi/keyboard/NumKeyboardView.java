/*
 * Draws a 41-key on-screen keyboard of image keys and tracks the highlighted key and a one-shot
 * shift state. Each key carries its index as view id and its current character as tag, so the
 * shared click listener, selectKey and pressKey can turn an index back into text. onMeasure
 * derives every size and gap from the view's own size and caches them in fields that onLayout
 * reads, so a measure pass must come first. toggleShift swaps all tags to the upper-case array and
 * releaseShift swaps them back.
 */
package com.sysato.tv.setting.wifi.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysato.tv.util.KeyboardResources;
import com.sysato.tvbox.R;

public class NumKeyboardView extends ViewGroup {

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
	
	private boolean 			upperCase; //是否大写
	
	/**
	 * Starts at 0, so the first selectKey call resets key 0's look; it is set by selectKey,
	 * selectDefaultKey and setKeyBroadCurPos.
	 */
	private int					selectedIndex; //那个键被选中
	
	private String[]			lowerCaseLabels;	//小写字母标签
	private String[] 			upperCaseLabels;	//大写字母标签
	
	private int[]				normalIcons; //正常状态图标
	private int[]				selectedIcons; //选中状体图标
	
	private ImageView[] 		keys;	//键
	
	/**
	 * The label and icon arrays must hold at least 41 entries, or the loop throws
	 * ArrayIndexOutOfBoundsException. Keys are added as children in index order, all unhighlighted
	 * and tagged with their lower-case labels.
	 */
	public NumKeyboardView(Context context,View.OnClickListener listener) {
		super(context);
		
		lowerCaseLabels = context.getResources().getStringArray(R.array.number_small_alphabet);
        upperCaseLabels = context.getResources().getStringArray(R.array.number_big_alphabet);
        
        normalIcons = KeyboardResources.keyIcons;
        selectedIcons = KeyboardResources.keySelectedIcons;
        
        keys = new ImageView[41];
        for (int i = 0; i < 41; i++) {
        	keys[i] = new ImageView(context);
            keys[i].setImageResource(normalIcons[i]);
            keys[i].setBackgroundResource(R.drawable.key_board_default);;
            keys[i].setOnClickListener(listener);
            // The id equals the array index, which click listeners read back through getId.
            keys[i].setId(i);
            keys[i].setTag(lowerCaseLabels[i]);
            addView(keys[i]);
		}
        
        setBackgroundColor(Color.argb(127, 0, 0, 0));
        
	}
	
	/**
	 * Only tags change, not images, so both label arrays must line up index for index.
	 */
	private void showUpperCaseLabels() {
        int i = 0;
        while (i < keys.length) {
            keys[i].setTag(this.upperCaseLabels[i]);
            i++;
        }
    }

    private void showLowerCaseLabels() {
        int i = 0;
        while (i < keys.length) {
            keys[i].setTag(this.lowerCaseLabels[i]);
            i++;
        }
    }

    /**
     * Resets the old selection's icon and background, highlights index and returns its tag, which
     * depends on the shift state. Selecting the same index again resets it and then highlights it.
     */
    public String selectKey(int index) {
        keys[this.selectedIndex].setImageResource(normalIcons[selectedIndex]);
        keys[this.selectedIndex].setBackgroundResource(R.drawable.key_board_default);
        
        keys[index].setImageResource(selectedIcons[index]);
        keys[index].setBackgroundResource(R.drawable.key_board_selected);
        
        this.selectedIndex = index;
        // Resetting the old key above may have cleared key 0, so while shift is on its pressed
        // look is drawn again.
        if (this.upperCase) {
            keys[0].setImageResource(this.selectedIcons[0]);
            keys[0].setBackgroundResource(R.drawable.key_board_pressed);
        }
        return (String) keys[index].getTag();
    }
    
    /**
     * Key 0 gets the selected icon and pressed background in both directions, so turning shift off
     * still leaves it looking pressed until it is redrawn elsewhere.
     */
    public void toggleShift() {
        if (!this.upperCase) {
            showUpperCaseLabels();
        } else {
            showLowerCaseLabels();
        }
        keys[0].setImageResource(this.selectedIcons[0]);
        keys[0].setBackgroundResource(R.drawable.key_board_pressed);
        this.upperCase = !this.upperCase;
    }
    
    public String pressKey(int index) {
        String key = (String) keys[index].getTag();
        keys[index].setPressed(true);
        keys[index].setBackgroundResource(R.drawable.key_broad_selector_bg);
        return key;
    }
    
    /**
     * Does nothing when shift is off; otherwise restores the lower-case tags and key 0's normal
     * look. Callers read the typed tag first, so the shifted character still gets through.
     */
    public void releaseShift() {
        if (this.upperCase) {
            showLowerCaseLabels();
            this.upperCase = !this.upperCase;
            keys[0].setImageResource(this.normalIcons[0]);
            keys[0].setBackgroundResource(R.drawable.key_board_default);
        }
    }

	/**
	 * Highlights key 11 without un-highlighting the key that was selected before.
	 */
	public void selectDefaultKey(){
		//默认选中索引为11的键
		selectedIndex = 11;
		keys[selectedIndex].setImageResource(selectedIcons[selectedIndex]);
		keys[selectedIndex].setBackgroundResource(R.drawable.key_board_selected);
	}
	
	/**
	 * Keys sit on an 11-column grid with pitch keyWidth + rowGap: row 0 holds keys 0–10, row 1
	 * keys 11–21, row 2 keys 22–31 in columns 1–10, row 3 keys 32–35 in columns 1–4, wide key 36
	 * over columns 5–6, keys 37–39 in columns 7–9 and key 40 in column 10. At 1280×400, leftMargin
	 * is 159 and the pitch is 88, so key 40 starts at 159 + 880 = 1039.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		int 	row0RangeLeftOffset = rowGap + keyWidth;
		
		keyLeft = keyTop = keyRight = keyBottom= 0;
		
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
		
		
		for(int i = 32, row = 0; i < 36; ++i, ++row){
			
			keyLeft = leftMargin + rowGap + keyWidth + row * row0RangeLeftOffset;
			
			keyRight = keyLeft + keyWidth;
			
			keyTop = topMargin + (keyHeight + rowGap) * 3;
			
			keyBottom = keyTop + keyHeight;
			
			keys[i].layout(keyLeft, keyTop, keyRight, keyBottom);
		}

		// Relies on keyRight, keyTop and keyBottom still holding key 35's values
		// from the loop above. This puts key 36 one gap to its right on the same row, so the loops
		// must not be reordered.
		keyLeft = keyRight + rowGap;
		
		keyRight = wideKeyWidth + keyLeft;
		
		keys[36].layout(keyLeft, keyTop, keyRight, keyBottom);
		
		for(int i = 37, row = 0; i < 40; ++i, ++row){
			
			keyLeft = leftMargin + row0RangeLeftOffset * (row + 7);
			
			keyRight = keyLeft + keyWidth;
			
			keyTop = topMargin + (keyHeight + rowGap) * 3;
			
			keyBottom = keyTop + keyHeight;
			
			keys[i].layout(keyLeft, keyTop, keyRight, keyBottom);
		}
		
		
		keyLeft = leftMargin + row0RangeLeftOffset * 10;
		
		keyRight = keyLeft + lastKeyWidth;
		
		keys[40].layout(keyLeft, keyTop, keyRight, keyBottom);
	}
	
	private int keyLeft, keyRight, keyTop, keyBottom;
	/**
	 * Recomputes only when the spec size differs from the cached one. Example at height 400:
	 * keyHeight (int)76.9 = 76, both margins 23, rowGap (400 - 46) / 4 - 76 = 12, wide key 12 +
	 * 2*76 = 164 and last key (int)(76*1.5) = 114.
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
			
			//36个基本键的大小
			for(int i = 0; i < 36; ++i){
				keys[i].measure(MeasureSpec.makeMeasureSpec(keyWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(keyHeight, MeasureSpec.EXACTLY));
			}
			
			topMargin = bottomMargin = (int)(height * 0.059304703F);
			
			leftMargin = (int)(width * 0.12440476F);	//左外边距
			
			//两个按键之间的水平间隙 == 间隙
			rowGap = (height - topMargin - bottomMargin)/4 - keyHeight;
			
			wideKeyHeight = keyHeight; //大键的高度

			// Two columns plus the gap between them, so key 36 fills columns 5 and 6 exactly.
			wideKeyWidth = rowGap + keyWidth * 2;	//大键的宽度

			keys[36].measure(MeasureSpec.makeMeasureSpec(wideKeyWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(wideKeyHeight, MeasureSpec.EXACTLY));

			for(int i = 37; i < 40; ++i){	//底下的一些键
				keys[i].measure(MeasureSpec.makeMeasureSpec(keyWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(keyHeight, MeasureSpec.EXACTLY));
			}
			
			lastKeyHeight = keyHeight;	//最后一键
			lastKeyWidth =  (int)(keyWidth * 1.5F);

			keys[40].measure(MeasureSpec.makeMeasureSpec(lastKeyWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(lastKeyHeight, MeasureSpec.EXACTLY));
		}
		
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Clears only the pressed state; the background that pressKey set stays.
	 */
	public void setBtnUnPress(int pos){
		keys[pos].setPressed(false);
	}
	
	/**
	 * Only records the index for the next selectKey call; nothing is redrawn.
	 */
	public void setKeyBroadCurPos(int pos){
		selectedIndex = pos;
	}
	
	public void setUnSelected(int index) {
        keys[index].setImageResource(normalIcons[index]);
        keys[index].setBackgroundResource(R.drawable.key_board_default);
	}
	
}
