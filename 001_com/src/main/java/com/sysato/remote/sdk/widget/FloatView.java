package com.sysato.remote.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The floating overlay of ProgressService: shows the name of the app being worked on.
 */
public class FloatView extends TextView {

	private String mAppName;

	public FloatView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xAA000000);
	}

	public void setmAppName(String appName) {
		mAppName = appName;
		setText(appName);
	}
}
