package com.sysato.remote.sdk.help;

/**
 * What the player app is playing, from its 1KXUN_PLAY_INFO broadcast.
 */
public class PlayInfo {
	public int videoId;
	public String videoType;
	public int segmentIndex;
	public int segmentCount;
	public int offset;
	public int length;
	public int volume;
	public PlayState status;
	public boolean hdFirst;
	public String videoTitle;
	public int buffered;
	public int episodeId;
	public String imageUrl;
}
