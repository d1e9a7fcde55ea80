/*
 * Shows a frameless exit confirmation with a cancel button, a confirm button that finishes the
 * host activity, an image item taken from an exit ad, and an ad banner. Constructing the fragment
 * starts the ad request. Its callback stores exitAppData, which bindExitData reads once while the
 * view is built, so only data that has arrived by then is shown. D-pad keys go through
 * keyListener, which moves the selected state among cancel, confirm and the image item and swaps
 * the highlight drawable between the buttons. Enter clicks whichever view selectedView last
 * pointed to, and clicking the image item passes the ad's jump link to the host through
 * OnExitListener.
 */
package com.sysato.tv.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysato.tv.helper.AdExitRequest;
import com.sysato.tv.homepage.LauncherActivity;
import com.sysato.tv.models.api.AdExitAppModel;
import com.sysato.tv.util.ActivityFinisher;
import com.sysato.tv.view.ExitAppView;
import com.sysato.tv.view.item.ImageContainerView;
import com.sysato.tvbox.R;
import com.bravovio.ad.AdBannerView;
import com.bravovio.ad.AdListener2;
import com.bravovio.imagecache.ImageLoader;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class ExitDialog extends DialogFragment {

	/**
	 * The last view passed to selectView; Enter clicks it. It is replaced on each selection and
	 * never cleared.
	 */
	private View selectedView;
	private OnExitListener exitListener;

	private LinearLayout contentLayout;

	private FrameLayout adContainer;

	private TextView titleText;
	private TextView confirmButton;
	private TextView cancelButton;
	/**
	 * Background for an unselected button. This drawable and highlightDrawable are both built in
	 * onCreateView.
	 */
	private GradientDrawable normalDrawable;
	private GradientDrawable highlightDrawable;
	private int screenWidth;
	private ImageView itemImage;
	private ExitAppView dialogView;
	private ImageContainerView exitItem;
	/**
	 * Set by adDataCallback. It is null until a reply arrives, and also when the reply was missing
	 * or not an AdExitAppModel.
	 */
	private AdExitAppModel.ExitAppModelData exitAppData;

	public interface OnExitListener {
		public void onExit(String launchLink);
	}

	/**
	 * The ad request starts as soon as the fragment is constructed. Its result reaches the screen
	 * only if it arrives before onCreateView calls bindExitData.
	 */
	public ExitDialog() {
		AdExitRequest.fetchExitAd(adDataCallback);
	}

	private View.OnClickListener dismissListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			dismiss();
		}
	};

	private View.OnClickListener settingsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ActivityFinisher.finishActivity(getActivity());
		}
	};

	private WebCallback adDataCallback = new WebCallback() {

		@Override
		public void onResponse(WebResponse response) {
			// A missing or unexpected response clears any earlier data, so no stale jump link is
			// offered.
			if (response == null || !(response.data instanceof AdExitAppModel)) {
				exitAppData = null;
				return;
			}
			AdExitAppModel model = (AdExitAppModel) response.data;
			exitAppData = model.exitAppData;
			if (exitAppData != null) {
				ImageLoader.preload(exitAppData.imageUrl);
			}
		}
	};

	private View.OnClickListener exitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without data or a listener, the click only dismisses the dialog.
			if (exitAppData != null && exitListener != null) {
				exitListener.onExit(exitAppData.jumpLink);
			}
			dismiss();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a LauncherActivity, otherwise this cast throws ClassCastException; the
		// host then serves as the exit listener.
		exitListener = (LauncherActivity) activity;
	}

	private void selectView(View view) {
		selectedView = view;
		selectedView.setSelected(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is called in onCreate, before the dialog is created, because DialogFragment applies
		// the style only at that point.
		setStyle(STYLE_NO_FRAME, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogView = new ExitAppView(getActivity());
		// bindContentView must run first, because it assigns contentLayout and adContainer, which
		// are used just below.
		bindContentView(dialogView);
		exitItem = new ImageContainerView(getActivity());
		exitItem.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		itemImage = exitItem.imageView;
		AdBannerView adView = new AdBannerView(getActivity());
		adView.setListener(adListener);
		adView.setAutoLoad(true);
		// Both the banner and its container are made unfocusable so D-pad focus cannot land on the
		// ad.
		adView.setFocusable(false);
		adContainer.setFocusable(false);
		adContainer.addView(adView);
		contentLayout.addView(exitItem);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		highlightDrawable = new GradientDrawable();
		highlightDrawable.setColor(getResources().getColor(
				R.color.launcher_top_item_bg_color));
		// The radius scales with screen width against a 1920 px reference. A 1280 px screen gives
		// 1280*50/1920 = 33 after integer division; a 1920 px screen gives 50.
		highlightDrawable.setCornerRadius(screenWidth
				* 50 / 1920);
		highlightDrawable
				.setStroke(
						(int) getResources().getDimension(
								R.dimen.launcher_top_item_stroke),
						getResources().getColor(
								R.color.launcher_top_item_stroke_color));
		normalDrawable = new GradientDrawable();
		normalDrawable.setColor(getResources().getColor(
				R.color.exit_text_normal_color));
		normalDrawable.setCornerRadius(screenWidth
				* 50 / 1920);
		bindExitData();
		getDialog().setOnKeyListener(keyListener);
		return dialogView;
	}

	/**
	 * Without exit data the image item stays unbound, but the buttons can still be chosen.
	 */
	private void bindExitData() {
		// Cancel starts highlighted and selected, so Enter right after opening dismisses the
		// dialog rather than finishing the activity.
		cancelButton.setBackgroundDrawable(highlightDrawable);
		confirmButton.setBackgroundDrawable(normalDrawable);
		selectView(cancelButton);
		if (exitAppData != null) {
			ImageLoader.loadImage(exitAppData.imageUrl, itemImage,
					R.drawable.default_item_image);
			// The item's click listener is attached only here. If the data arrives later, the item
			// stays without one and clicking it does nothing.
			exitItem.setOnClickListener(exitClickListener);
		}
	}

	private void bindContentView(ExitAppView view) {
		RecyclerView recommendView = view.recommendList;
		contentLayout = view.dialogContent;
		adContainer = view.adBanner;
		titleText = view.titleView;
		titleText.setText(getResources().getString(R.string.confirm_exit));
		confirmButton = view.confirmButton;
		cancelButton = view.cancelButton;
		recommendView.setVisibility(View.GONE);
		confirmButton.setOnClickListener(settingsListener);
		cancelButton.setOnClickListener(dismissListener);
	}

	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// Left moves only from cancel to confirm; on confirm or on the image item it
					// does nothing.
					if (cancelButton.isSelected()) {
						cancelButton.setBackgroundDrawable(normalDrawable);
						confirmButton.setBackgroundDrawable(highlightDrawable);
						cancelButton.setSelected(false);
						selectView(confirmButton);
					}
					break;

				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (confirmButton.isSelected()) {
						cancelButton.setBackgroundDrawable(highlightDrawable);
						confirmButton.setBackgroundDrawable(normalDrawable);
						confirmButton.setSelected(false);
						selectView(cancelButton);
					}
					break;

				case KeyEvent.KEYCODE_DPAD_DOWN:
					// Down leaves the image item for cancel, not for confirm.
					if (exitItem.isSelected()) {
						exitItem.setSelected(false);
						cancelButton.setBackgroundDrawable(highlightDrawable);
						confirmButton.setBackgroundDrawable(normalDrawable);
						confirmButton.setSelected(false);
						selectView(cancelButton);
					}
					break;

				case KeyEvent.KEYCODE_DPAD_UP:
					// Up moves from either button to the image item, even when no ad data was
					// bound to it.
					if (cancelButton.isSelected() || confirmButton.isSelected()) {
						cancelButton.setBackgroundDrawable(normalDrawable);
						confirmButton.setBackgroundDrawable(normalDrawable);
						confirmButton.setSelected(false);
						cancelButton.setSelected(false);
						selectView(exitItem);
					}
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER: {
					if (selectedView != null) {
						selectedView.performClick();
					}
					break;
				}
				}
			}
			// Returns true for every key, including Back and key-up events, so Back never closes
			// the dialog through Dialog's default handling.
			return true;
		}
	};

	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			// Removes this fragment from the manager before showing it again. Any exception from
			// either step is ignored, and the dialog simply does not appear.
			manager.beginTransaction().remove(this).commit();
			super.show(manager, tag);
		} catch (Exception e) {
		}
	}

	private AdListener2 adListener = new AdListener2() {

		@Override
		public void onAdClicked(int errorCode) {

		}

		@Override
		public void onAdShow(int index) {
		}

		@Override
		public void onAdClosed(int index) {

		}

		@Override
		public void onReceiveAd(int banner_index) {

		}

		@Override
		public void onReceiveAdFailed(int banner_index, int type) {
			// replace the banner with a fresh one after this event type
			if (getActivity() != null && type == 1) {
				// Needs a live activity, because getActivity is null once the fragment is
				// detached. The replacement banner has no listener and does not auto-load.
				adContainer.removeAllViews();
				AdBannerView view = new AdBannerView(getActivity());
				view.setAutoLoad(false);
				adContainer.addView(view);
			}
		}

		@Override
		public void onAdMessage(String errorMessage) {
		}
	};
}
