package com.bravovio.dlna;

/**
 * The media the player shows, reported back to the renderer's controllers.
 */
public class DlnaMediaInfo {
	public String uri;
	/** ms */
	public long duration;
	/** ms */
	public long position;
}
