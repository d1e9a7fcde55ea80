/*
 * Holds the renderer's AVTransport state in a shared LastChange. Controller actions pass through
 * sendEvent, which tags a Bundle with the action code and hands it to DlnaService. The player's
 * own calls (startPlayback, pausePlayback, stopPlayback, setMediaInfo, changeTrack) only write
 * evented values, which getTransportState and other readers of the LastChange see.
 */
package com.bravovio.dlna;

import android.os.Bundle;

import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;
import org.fourthline.cling.support.lastchange.LastChange;

/**
 * The renderer's AVTransport service. Actions from a controller become events of the DLNA service
 * (DlnaEventListener); the player reports its state back through DlnaService.DlnaBinder.
 */
@UpnpService(serviceId = @UpnpServiceId("AVTransport"), serviceType = @UpnpServiceType(value = "AVTransport", version = 1))
public class AvTransportService {

	private final LastChange lastChange;
	private DlnaMediaInfo mediaInfo;

	public AvTransportService(LastChange lastChange) {
		this.lastChange = lastChange;
		// A new service starts with no media, until setAVTransportURI moves it to STOPPED.
		lastChange.setEventedValue("TransportState", "NO_MEDIA_PRESENT");
	}

	public void setAVTransportURI(String currentURI, String currentURIMetaData) {
		lastChange.setEventedValue("AVTransportURI", currentURI);
		// The state becomes STOPPED before the event is sent, so the new URI is reported as loaded
		// but not playing.
		lastChange.setEventedValue("TransportState", "STOPPED");
		Bundle extras = new Bundle();
		extras.putString("uri", currentURI);
		extras.putString("metadata", currentURIMetaData);
		sendEvent(DlnaEventListener.EVENT_SET_URI, extras);
	}

	/**
	 * The speed argument is not passed on; the event carries only the action code.
	 */
	public void play(String speed) {
		sendEvent(DlnaEventListener.EVENT_PLAY, new Bundle());
	}

	public void pause() {
		sendEvent(DlnaEventListener.EVENT_PAUSE, new Bundle());
	}

	public void stop() {
		sendEvent(DlnaEventListener.EVENT_STOP, new Bundle());
	}

	public void seek(long position) {
		Bundle extras = new Bundle();
		extras.putLong("position", position);
		sendEvent(DlnaEventListener.EVENT_SEEK, extras);
	}

	public String getTransportState() {
		return lastChange.getEventedValue("TransportState");
	}

	public void startPlayback() {
		lastChange.setEventedValue("TransportState", "PLAYING");
	}

	public void pausePlayback() {
		lastChange.setEventedValue("TransportState", "PAUSED_PLAYBACK");
	}

	public void stopPlayback() {
		lastChange.setEventedValue("TransportState", "STOPPED");
	}

	public void setMediaInfo(DlnaMediaInfo mediaInfo) {
		this.mediaInfo = mediaInfo;
		if (mediaInfo != null) {
			lastChange.setEventedValue("CurrentTrackURI", mediaInfo.uri);
			lastChange.setEventedValue("CurrentTrackDuration", String.valueOf(mediaInfo.duration));
			// Duration and position are stored as their decimal text; a null mediaInfo is kept but
			// leaves the evented values unchanged.
			lastChange.setEventedValue("RelativeTimePosition", String.valueOf(mediaInfo.position));
		}
	}

	public void changeTrack(int step) {
		String current = lastChange.getEventedValue("CurrentTrack");
		// With no track recorded the count starts at 1.
		int track = current == null ? 1 : Integer.parseInt(current);
		// The track never goes below 1: from track 2 a step of -3 gives max(1, -1) = 1.
		lastChange.setEventedValue("CurrentTrack", String.valueOf(Math.max(1, track + step)));
	}

	/**
	 * Writes the action code into the given Bundle under "EXTRA_MEDIA_ACTION" and hands it to
	 * DlnaService.startWithExtras.
	 */
	static void sendEvent(int event, Bundle extras) {
		extras.putInt("EXTRA_MEDIA_ACTION", event);
		DlnaService.startWithExtras(extras);
	}
}
