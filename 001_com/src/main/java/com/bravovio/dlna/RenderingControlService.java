/*
 * Turns a controller's volume setting into an app event. setVolume records the value as the
 * evented "Volume" in the shared LastChange, then forwards it to listeners as EVENT_VOLUME through
 * AvTransportService.sendEvent with a "volume" extra.
 */
package com.bravovio.dlna;

import android.os.Bundle;

import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;
import org.fourthline.cling.support.lastchange.LastChange;

/**
 * The renderer's RenderingControl service: a volume change from a controller becomes
 * EVENT_VOLUME.
 */
@UpnpService(serviceId = @UpnpServiceId("RenderingControl"), serviceType = @UpnpServiceType(value = "RenderingControl", version = 1))
public class RenderingControlService {

	private final LastChange lastChange;

	public RenderingControlService(LastChange lastChange) {
		this.lastChange = lastChange;
	}

	public void setVolume(int volume) {
		// The LastChange is updated before dispatch, so it already holds the new value when
		// listeners run.
		lastChange.setEventedValue("Volume", String.valueOf(volume));
		Bundle extras = new Bundle();
		extras.putInt("volume", volume);
		AvTransportService.sendEvent(DlnaEventListener.EVENT_VOLUME, extras);
	}
}
