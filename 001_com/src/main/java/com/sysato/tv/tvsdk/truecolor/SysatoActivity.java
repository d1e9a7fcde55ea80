/*
 * Hosts one SDK screen chosen by the integer extra auto_action. onCreate builds a full-screen
 * frame as the only view, asks createFragment for the matching fragment and places it in that
 * frame with the activity's extras as its arguments. The frame's id is kept in containerId so
 * onActivityResult can find the same fragment later and pass the result on to it.
 */
package com.sysato.tv.tvsdk.truecolor;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sysato.tv.tvsdk.truecolor.fragment.ActionFragment;
import com.sysato.tv.tvsdk.truecolor.fragment.BaseDialogFragment;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;

public class SysatoActivity extends Activity {
	private int containerId; // 容器id
	private static final String TAG = SysatoActivity.class.getCanonicalName();

	/**
	 * 根据传入参数，创建不同的Fragment
	 */
	private BaseDialogFragment createFragment(int autoAction) {
        // Codes map as 1 login, 2 PayFragment2, 3 pay result, 4 change password, 5 QR pay, 6
        // PayFragment, 7 ActionFragment, 8 ListenerRegistry; any other code yields null and the
        // activity stays empty.
        if (1 == autoAction) {
            return new com.sysato.tv.tvsdk.truecolor.fragment.LoginFragment();
        } else if (8 == autoAction) {
            return new com.sysato.tv.tvsdk.truecolor.fragment.ListenerRegistry();
        } else if (4 == autoAction) {
            return new com.sysato.tv.tvsdk.truecolor.fragment.ChangePasswordFragment();
        } else if (2 == autoAction) {
            return new com.sysato.tv.tvsdk.truecolor.fragment.PayFragment2();
        } else if (3 == autoAction) {
            return new com.sysato.tv.tvsdk.truecolor.fragment.PayResultFragment();
        } else if (5 == autoAction) {
            return new com.sysato.tv.tvsdk.truecolor.fragment.QrCodePayFragment();
        } else if (6 == autoAction) {
            return new com.sysato.tv.tvsdk.truecolor.fragment.PayFragment();
        } else if (7 == autoAction) {
            return new ActionFragment();
        }
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FragmentManager fm = getFragmentManager();
		// The container only ever receives what createFragment returns, so the cast matches; f is
		// null when no code matched.
		BaseDialogFragment f = (BaseDialogFragment)fm.findFragmentById(containerId);
		if (f != null)
			f.handleActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		FrameLayout relativeLayout = new FrameLayout(this);
		relativeLayout.setId(TcResources.generateViewId());
		containerId = relativeLayout.getId();
		setContentView(relativeLayout);

        Bundle args = getIntent().getExtras();
        // The intent must carry extras with an Integer auto_action; a missing value fails when it
        // is unboxed to int.
        int action = (Integer)args.get("auto_action");
        BaseDialogFragment df = createFragment(action);
        if (df != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            df.setArguments(args);
            ft.replace(containerId, df);
            ft.commit();
        }
    }
}
