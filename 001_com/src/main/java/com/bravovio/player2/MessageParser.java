/*
 * Turns a JSON packet into a PlayCommand when its "type" is "play"; invalid JSON or any other type
 * yields null.
 */
package com.bravovio.player2;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {
	
	public static ParsedMessage parse(String packet) {
		JSONObject msg = null;
		try {
			msg = new JSONObject(packet);
		} catch (JSONException e) {
			// ignored
		}
		if(msg != null) {
			String type = msg.optString("type");
			if("play".equals(type)) {
				return new PlayCommand(msg);
			}
		}
		return null;
	}
	
}
