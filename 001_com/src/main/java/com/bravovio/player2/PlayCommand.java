/*
 * Play request fields read from JSON; a missing video_id or definition becomes -1, other missing
 * numbers 0, and source an empty string.
 */
package com.bravovio.player2;

import org.json.JSONObject;

public class PlayCommand extends ParsedMessage {
	
	public int videoId;
	public int episodeId;
	public String source;
	public int definition;
	public int offset;

	PlayCommand(JSONObject msg) {
		videoId = msg.optInt("video_id", -1);
		episodeId = msg.optInt("episode_id");
		source = msg.optString("source");
		offset = msg.optInt("offset");
		definition = msg.optInt("definition", -1);
	}
	
}
