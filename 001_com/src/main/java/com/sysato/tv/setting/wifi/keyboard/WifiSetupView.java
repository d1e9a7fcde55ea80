/*
 * Builds the password-entry screen for one Wi-Fi network: a password field centred near the top,
 * and two keyboards that share one rectangle along the bottom with one shown at a time. Key clicks
 * end up in setNumContentByIndex or setSignContentByIndex, which turn a key index into shift, a
 * keyboard switch, delete, confirm or a typed character. Confirming checks the password against
 * the security type from setWifiType. It then has WifiHelper enable Wi-Fi and connect, puts the
 * network name in the activity result and finishes the activity. The network name and type are
 * read at confirm time, so setEditTitle and setWifiType must come first.
 */
package com.sysato.tv.setting.wifi.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sysato.tv.util.WifiHelper;
import com.sysato.tvbox.R;

public class WifiSetupView extends ViewGroup{

	private int								viewWidth;
	private int								viewHeight;
	
	private int								editTop;
	private int								editWidth;
	private int								editHeight;
	
	private int								keyboardWidth;
	private int								keyboardHeight;
	
	/**
	 * Code from WifiHelper.getSecurityType; it stays 0 until setWifiType runs, and confirm only
	 * checks codes 2 and 3.
	 */
	private int								wifiType;
	
	/**
	 * Index of the last key acted on for each keyboard; the symbol side starts at 11, the key its
	 * selectDefaultKey highlights.
	 */
	private int								numClickPosition = 0;
	private int								signClickPosition = 11;
	
	/**
	 * Un-highlights the previous key, takes the clicked key's id as its index, runs that key's
	 * action, then stores the index in the keyboard so the next selectKey resets it.
	 */
	private View.OnClickListener			numKeyListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			numKeyboardView.setUnSelected(numClickPosition);
			numClickPosition = view.getId();
			setNumContentByIndex(numClickPosition);
			numKeyboardView.setKeyBroadCurPos(numClickPosition);
		}
	};
	
	private View.OnClickListener			signKeyListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			symbolKeyboardView.setUnSelected(signClickPosition);
			signClickPosition = view.getId();
			setSignContentByIndex(signClickPosition);
			symbolKeyboardView.setKeyBroadCurPos(signClickPosition);
		}
	};
	
	private Context							context;
	private Activity						activity;
	
	private PasswordEditView				passwordEditView;
	private NumKeyboardView					numKeyboardView;
	private SymbolKeyboardView				symbolKeyboardView;
	
	private Rect							editRect;
	private Rect							keyboardRect;
	
	/**
	 * The symbol keyboard starts GONE, so only the letter keyboard shows at first. activity is
	 * used for toasts, the result and finish.
	 */
	public WifiSetupView(Context context, Activity activity) {
		super(context);
		this.context = context;
		this.activity = activity;
		
		passwordEditView = new PasswordEditView(context);
		addView(passwordEditView);
		
		numKeyboardView = new NumKeyboardView(context, numKeyListener);
		addView(numKeyboardView);
		
		symbolKeyboardView = new SymbolKeyboardView(context, signKeyListener);
		symbolKeyboardView.setVisibility(View.GONE);
		addView(symbolKeyboardView);
		
		editRect = new Rect();
		keyboardRect = new Rect();
	}
	
	/**
	 * Centres the field horizontally. At 1280×720, editWidth 490 gives left (1280 - 490) / 2 =
	 * 395, top 24 and bottom 24 + 232 = 256.
	 */
	private void layoutEditRect(){
		editRect.left = (viewWidth - editWidth) / 2;
		editRect.right = editRect.left + editWidth;
		editRect.top = editTop;
		editRect.bottom = editRect.top + editHeight;
	}
	
	/**
	 * Anchors the keyboards to the bottom edge; at 720 high, keyboardHeight is (int)372.18 = 372,
	 * so they span y 348 to 720.
	 */
	private void layoutKeyboardRect(){
		keyboardRect.left = 0;
		keyboardRect.right = keyboardRect.left + viewWidth;
		keyboardRect.bottom = viewHeight;
		keyboardRect.top = keyboardRect.bottom - keyboardHeight;
	}
	
	/**
	 * Puts the network name under the extra_call_back key and marks the result RESULT_OK;
	 * finishing is left to the caller.
	 */
	public void setCallbackResult(Activity activity, String wifiName){
		Intent intent = new Intent();
		intent.putExtra("extra_call_back", wifiName);
		activity.setResult(Activity.RESULT_OK, intent);
	}
	
	/**
	 * True only for VISIBLE, so both the initial GONE and the INVISIBLE set when switching back
	 * count as hidden.
	 */
	public boolean isSignKeyboardVisible(){
		return symbolKeyboardView.getVisibility() == View.VISIBLE;
	}
	
	public int getNumClickPosition(){
		return numClickPosition;
	}
	
	public int getSignClickPosition(){
		return signClickPosition;
	}
	
	/**
	 * Both keyboards get the same rectangle, and visibility decides which one is seen.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		passwordEditView.layout(editRect.left, editRect.top, editRect.right, editRect.bottom);
		numKeyboardView.layout(keyboardRect.left, keyboardRect.top, keyboardRect.right, keyboardRect.bottom);
		symbolKeyboardView.layout(keyboardRect.left, keyboardRect.top, keyboardRect.right, keyboardRect.bottom);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		if(viewWidth != width || viewHeight != height){
			viewWidth = width;
			viewHeight = height;
			
			editTop = (int)(0.03452381F * height);
			editWidth = (int)(width * 0.38333333F);
			editHeight = (int)(0.32346722F * height);
			passwordEditView.measure(MeasureSpec.makeMeasureSpec(editWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(editHeight, MeasureSpec.EXACTLY));
			
			keyboardWidth = width;
			keyboardHeight = (int)(height * 0.5169133F);
			numKeyboardView.measure(MeasureSpec.makeMeasureSpec(keyboardWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(keyboardHeight, MeasureSpec.EXACTLY));
			symbolKeyboardView.measure(MeasureSpec.makeMeasureSpec(keyboardWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(keyboardHeight, MeasureSpec.EXACTLY));
			
			layoutEditRect();
			layoutKeyboardRect();
		}
		setMeasuredDimension(viewWidth, viewHeight);
	}
	
	public void setEditTitle(String title){
		passwordEditView.setWifiName(title);
	}
	
	public void setKeyBroadSelected(int index){
		numKeyboardView.selectKey(index);
	}
	
	public void setNumBtnUnPress(int index){
		numKeyboardView.setBtnUnPress(index);
	}
	
	public void setNumClickPosition(int position){
		this.numClickPosition = position;
	}
	
	/**
	 * The letter keyboard's key map is 0 for shift, 11 to switch to symbols, 31 to delete and 40
	 * to confirm; any other index types its tag.
	 */
	public void setNumContentByIndex(int position){
		this.numClickPosition = position;
		if(position == 0){
			//大小写切换
			numKeyboardView.toggleShift();
		}else if(position == 11){
			//切换到符号键盘
			numKeyboardView.setVisibility(View.INVISIBLE);
			symbolKeyboardView.setVisibility(View.VISIBLE);
			symbolKeyboardView.selectDefaultKey();
		}else if(position == 31){
			//删除
			numKeyboardView.pressKey(position);
			passwordEditView.deleteLastChar();
		}else if(position == 40){
			//确定，连接wifi
			numKeyboardView.pressKey(position);
			String wifiName = passwordEditView.getWifiName();
			String password = passwordEditView.getPassword();
			// Type 3 needs at least 8 characters and type 2 at least one. Any other type,
			// including the default 0, connects with whatever was typed, even nothing.
			if(wifiType == 3 && password != null && password.length() < 8){
				Toast.makeText(activity, R.string.wifi_password_length_error, Toast.LENGTH_SHORT).show();
			}else if("".equals(password) && wifiType == 2){
				Toast.makeText(activity, R.string.wifi_password_cant_null, Toast.LENGTH_SHORT).show();
			}else{
				WifiHelper wifiAdmin = new WifiHelper(context);
				wifiAdmin.enableWifi();
				wifiAdmin.connect(wifiAdmin.createConfiguration(wifiName, password, wifiType));
				setCallbackResult(activity, wifiName);
				activity.finish();
			}
		}else{
			// The tag is read before releaseShift, so a shifted key types its upper-case label and
			// shift then turns off.
			String key = numKeyboardView.pressKey(position);
			numKeyboardView.releaseShift();
			passwordEditView.setPasswordToEditText(key);
		}
	}
	
	public void setSignBtnUnPress(int index){
		symbolKeyboardView.setBtnUnPress(index);
	}
	
	public void setSignClickPosition(int position){
		this.signClickPosition = position;
	}
	
	/**
	 * The symbol keyboard's key map is 11 to switch back, 31 to delete and 38 to confirm; any
	 * other index types its tag, with no shift step.
	 */
	public void setSignContentByIndex(int position){
		this.signClickPosition = position;
		if(position == 11){
			//切换回字母数字键盘
			numKeyboardView.setVisibility(View.VISIBLE);
			symbolKeyboardView.setVisibility(View.INVISIBLE);
			numKeyboardView.selectDefaultKey();
		}else if(position == 31){
			//删除
			symbolKeyboardView.pressKey(position);
			passwordEditView.deleteLastChar();
		}else if(position == 38){
			//确定，连接wifi
			symbolKeyboardView.pressKey(position);
			String wifiName = passwordEditView.getWifiName();
			String password = passwordEditView.getPassword();
			// Same password checks as the letter keyboard's confirm.
			if(wifiType == 3 && password != null && password.length() < 8){
				Toast.makeText(activity, R.string.wifi_password_length_error, Toast.LENGTH_SHORT).show();
			}else if("".equals(password) && wifiType == 2){
				Toast.makeText(activity, R.string.wifi_password_cant_null, Toast.LENGTH_SHORT).show();
			}else{
				WifiHelper wifiAdmin = new WifiHelper(context);
				wifiAdmin.enableWifi();
				wifiAdmin.connect(wifiAdmin.createConfiguration(wifiName, password, wifiType));
				setCallbackResult(activity, wifiName);
				activity.finish();
			}
		}else{
			String key = symbolKeyboardView.pressKey(position);
			passwordEditView.setPasswordToEditText(key);
		}
	}
	
	public void setSignKeyBroadSelected(int index){
		symbolKeyboardView.selectKey(index);
	}
	
	/**
	 * Converts the type string through WifiHelper; the resulting code drives the confirm checks.
	 */
	public void setWifiType(String type){
		wifiType = WifiHelper.getSecurityType(type);
	}
	
}
