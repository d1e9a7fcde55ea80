package com.sysato.remote.sdk.help;

/**
 * Play state reported by the player app.
 */
public enum PlayState {
	PLAYING, PAUSED, BUFFERING, STOPPED
}
