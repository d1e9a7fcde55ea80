/*
 * Shows the static cookcook layout and does nothing else.
 */
package com.sysato.tv;

import android.app.Activity;
import android.os.Bundle;

import com.sysato.tvbox.R;

public class CookCookActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cookcook);
	}

}
