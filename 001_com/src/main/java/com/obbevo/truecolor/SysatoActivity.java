/*
 * Full-screen host that shows at most one fragment, chosen by the integer auto_action extra of the
 * launching intent. onCreate builds a bare container with a generated id and creates the matching
 * fragment. The fragment receives the whole extras bundle as its arguments, so values such as
 * listener_id reach it. After that, activity results and key events go to whichever fragment sits
 * in the container, which must be a BaseFragment.
 */
package com.obbevo.truecolor;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obbevo.truecolor.fragment.BaseFragment;
import com.obbevo.truecolor.fragment.DoActionFragment;
import com.obbevo.truecolor.fragment.LoginFragment;
import com.obbevo.truecolor.fragment.OverviewFragment;
import com.obbevo.truecolor.fragment.PayFragment;
import com.obbevo.truecolor.fragment.QrEncoderFragment;
import com.obbevo.truecolor.fragment.QrPayFragment;
import com.obbevo.truecolor.fragment.QueryFragment;
import com.obbevo.truecolor.fragment.RemoteFragment;
import com.obbevo.truecolor.util.ResourceUtils;

public class SysatoActivity extends Activity {

	/**
	 * Generated id of the container, used both to place the fragment and to find it again.
	 */
	private int containerId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		FrameLayout container = new FrameLayout(this);
		container.setId(ResourceUtils.generateViewId());
		containerId = container.getId();
		setContentView(container);
		
		Bundle extras = getIntent().getExtras();
		// The intent must carry auto_action as an Integer, because the cast and the unboxing need
		// it present.
		BaseFragment fragment = createFragment((Integer)extras.get("auto_action"));
		// An unknown action gives null, leaving the screen empty.
		if (fragment != null) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			fragment.setArguments(extras);
			ft.replace(containerId, fragment);
			ft.commit();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FragmentManager fm = getFragmentManager();
		BaseFragment fragment = (BaseFragment) fm.findFragmentById(containerId);

		if (fragment != null) {
			// Nothing is forwarded while the container is empty.
			fragment.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		FragmentManager fm = getFragmentManager();
		BaseFragment fragment = (BaseFragment) fm.findFragmentById(containerId);
		// The fragment sees each key event first; if it returns true the event is consumed,
		// otherwise the default dispatch runs.
		if (fragment != null && fragment.handleKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Maps action codes to screens: 1 overview, 2 query, 3 QR pay, 4 remote, 5 QR display, 6 pay,
	 * 7 action, 8 login. Any other value returns null. These codes match the auto_action values
	 * set by the launch helpers in SysatoUtils.
	 */
	private BaseFragment createFragment(int auto_action) {
		BaseFragment fragment = null;
		if (1 == auto_action) {
			fragment = new OverviewFragment();
		} else if (8 == auto_action) {
			fragment = new LoginFragment();
		} else if (4 == auto_action) {
			fragment = new RemoteFragment();
		} else if (2 == auto_action) {
			fragment = new QueryFragment();
		} else if(3 == auto_action){
			fragment = new QrPayFragment();
		} else if(5 == auto_action){
			fragment = new QrEncoderFragment();
		} else if(6 == auto_action){
			fragment = new PayFragment();
		}else if(7 == auto_action){
			fragment = new DoActionFragment();
		}
		return fragment;
	}

}
