package com.bravovio.dlna;

import android.os.Bundle;

/**
 * Receives the renderer's events on the DLNA service thread. The event type is the message's
 * EXTRA_MEDIA_ACTION; the bundle holds the values of the action that raised it.
 */
public interface DlnaEventListener {

	/** A controller set the media to play: extras "uri" and "metadata". */
	int EVENT_SET_URI = 0;
	int EVENT_PLAY = 1;
	int EVENT_PAUSE = 2;
	int EVENT_STOP = 3;
	/** extras "position", in ms. */
	int EVENT_SEEK = 4;
	/** extras "volume", 0-100. */
	int EVENT_VOLUME = 5;

	void onEvent(int event, Bundle extras);
}
