/*
 * Static bridge from the app to the renderer's AVTransport implementation. setUpnpService stores
 * the bound UPnP service and the device UDN. Each control call then looks the local device up in
 * the registry, finds its AVTransport version 1 service and calls that service's implementation.
 * Until setUpnpService has been called, or while the device is not registered, every lookup yields
 * null and the control calls do nothing.
 */
package com.bravovio.dlna;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;

/**
 * Reaches the renderer's AVTransport service of the bound UPnP service, for the player's state
 * reports.
 */
public class DlnaController {

	/**
	 * Shared by all callers and replaced as a pair by setUpnpService.
	 */
	private static AndroidUpnpService upnpService;
	private static UDN udn;

	static void setUpnpService(AndroidUpnpService service, UDN deviceUdn) {
		upnpService = service;
		udn = deviceUdn;
	}

	public static LocalService<AvTransportService> findAvTransportService() {
		if (upnpService == null) {
			return null;
		}
		LocalDevice device = upnpService.getRegistry().getLocalDevice(udn, true);
		if (device == null) {
			return null;
		}
		// Null when the device has no AVTransport version 1 service; the cast is unchecked.
		return (LocalService<AvTransportService>) device.findService(new UDAServiceType("AVTransport", 1));
	}

	/**
	 * Accepts the possibly null result of findAvTransportService, so each control method can chain
	 * the two calls.
	 */
	public static AvTransportService getAvTransportService(LocalService<AvTransportService> service) {
		return service == null ? null : service.getManager().getImplementation();
	}

	public static void pause() {
		AvTransportService service = getAvTransportService(findAvTransportService());
		if (service != null) {
			service.pausePlayback();
		}
	}

	public static void resume() {
		AvTransportService service = getAvTransportService(findAvTransportService());
		if (service != null) {
			service.startPlayback();
		}
	}

	public static void nextTrack() {
		AvTransportService service = getAvTransportService(findAvTransportService());
		if (service != null) {
			// The step is +1 here and -1 in previousTrack; changeTrack decides what a step means.
			service.changeTrack(1);
		}
	}

	public static void previousTrack() {
		AvTransportService service = getAvTransportService(findAvTransportService());
		if (service != null) {
			service.changeTrack(-1);
		}
	}
}
