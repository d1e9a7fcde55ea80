/*
 * First-login prompt offering a login choice and a skip choice, sized to the screen width and
 * driven by the D-pad. onCreate scales the text and margins, marks login as selected and wires the
 * clicks. dispatchKeyEvent moves the selection between the two views and clicks the selected one
 * on Enter or centre. Skip opens LauncherActivity, passes on any welcome_ad_action extra and
 * closes this screen; the login click does nothing.
 */
package com.sysato.tv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.homepage.LauncherActivity;
import com.sysato.tvbox.R;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class FirstLoginTipActivity extends Activity {

	private TextView tipTitleView;
	private TextView tipContentView;
	private TextView loginView;
	private TextView skipView;

	/**
	 * Width in pixels, read once in onCreate. Every size below is value * screenWidth / 960 with
	 * integer division, so at 1920 pixels wide the title size of 70 becomes 140 px.
	 */
	private int screenWidth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_login_tip);

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		tipTitleView = (TextView) findViewById(R.id.tip_title);
		tipTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				70 * screenWidth / 960);

		tipContentView = (TextView) findViewById(R.id.tip_content);
		tipContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				30 * screenWidth / 960);
		tipContentView.setLineSpacing(30 * screenWidth / 960, 1);

		loginView = (TextView) findViewById(R.id.login);
		loginView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				30 * screenWidth / 960);
		// Login starts as the selected choice, which the key handler treats as the one Enter
		// clicks.
		loginView.setSelected(true);
		LinearLayout.LayoutParams loginParams = (LinearLayout.LayoutParams) loginView
				.getLayoutParams();
		loginParams.setMargins(0, 0, 80 * screenWidth / 960, 30 * screenWidth / 960);
		loginView.setLayoutParams(loginParams);
		loginView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		skipView = (TextView) findViewById(R.id.skip);
		skipView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				30 * screenWidth / 960);
		LinearLayout.LayoutParams skipParams = (LinearLayout.LayoutParams) skipView
				.getLayoutParams();
		skipParams.setMargins(0, 0, 30 * screenWidth / 960, 30 * screenWidth / 960);
		skipView.setLayoutParams(skipParams);
		skipView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FirstLoginTipActivity.this,
						LauncherActivity.class);
				// The extra is copied only when non-empty, so LauncherActivity sees it as absent
				// rather than empty.
				if (!TextUtils.isEmpty(getIntent().getStringExtra(
						"welcome_ad_action")))
					intent.putExtra(
							"welcome_ad_action",
							getIntent().getStringExtra(
									"welcome_ad_action"));
				startActivity(intent);
				// Finishing removes the tip from the back stack, so pressing back from the
				// launcher does not return here.
				finish();
			}
		});

		setupViews();

	}

	private WebCallback webListener = new WebCallback() {
		@Override
		public void onResponse(WebResponse resp) {

		}
	};

	private void setupViews() {

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Left only ever moves the selection from login to skip, and right only moves it
				// back.
				if (loginView.isSelected()) {
					loginView.setSelected(false);
					skipView.setSelected(true);
				}

				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (skipView.isSelected()) {
					loginView.setSelected(true);
					skipView.setSelected(false);
				}
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:

				if (loginView.isSelected()) {
					loginView.callOnClick();
				} else {
					skipView.callOnClick();
				}
				break;
			default:
				break;
			}
		}
		// Every key event is consumed and super is never called, so any key not handled above,
		// back included, has no effect here.
		return true;
	}
}
