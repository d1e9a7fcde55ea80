/*
 * Adapts a third-party ad control to this SDK's vendor interface as vendor 9. When the class
 * loads, a static block registers a creator with the registry. The constructor builds the control,
 * routes its events to this object and wraps it according to the media type. Each event callback
 * forwards to the inherited listener with the vendor id, and release destroys the control before
 * the base cleanup.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;

import com.elmefen.AdControl;
import com.elmefen.AdControl$OnPMAdListener;
import com.bravovio.ad.AdListener;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdVendor;

public class AdPixel extends AdVendor implements AdControl$OnPMAdListener {

	private String sid;

	// Register this vendor (id 9) with its creator
	static {
		AdRegistry.register(AdRegistry.getVendorKey(9), new AdPixelCreator());
	}

	AdPixel(int mediaSdk, final String sid, final Activity context,
			AdListener adListener) {
		super(9, adListener);

		this.sid = sid;

		AdControl elmeFen = new AdControl(context);
		elmeFen.setOnPMAdListener(this);
		elmeFen.setSID(sid);

		// A value of 4 uses the control itself as the view, and 1 wraps it as an interstitial. Any
		// other value leaves adView as the base class set it.
		if (mediaSdk == 4) {
			adView = elmeFen;
		} else if (mediaSdk == 1) {
			adView = new AdPixelInterstitial(context, elmeFen);
		}
	}

	@Override
	public void release() {
		if (adView != null) {
			// Both view shapes hold the same control, so either branch destroys it.
			if (adView instanceof AdControl) {
				((AdControl) adView).destroyAd();
			} else if (adView instanceof AdPixelInterstitial) {
				((AdPixelInterstitial) adView).adControl.destroyAd();
			}
		}
		super.release();
	}

	@Override
	public void onAdLoadCompleted() {
		if (listener != null) {
			listener.onPresentAd(vendorId);
		}
	}

	@Override
	public void onBrowserClosed() {
		if (listener != null) {
			listener.onDismissAd(vendorId);
		}
	}

	@Override
	public void onFailedToLoad(Exception error) {
		if (listener != null) {
			// The listener takes an int code, so the exception's hashCode is passed.
			listener.onFailedToReceiveAd(vendorId, error.hashCode());
		}
	}

	@Override
	public void onFeedCompleted() {
		if (listener != null) {
			listener.onReceiveAd(vendorId);
		}
	}
}
