/*
 * Holds one peer announced on the multicast group; the JSON constructor stamps lastSeen with the
 * current time in whole seconds.
 */
package com.bravovio.player2;

import org.json.JSONObject;

public class DeviceInfo {
	String name;
	String udid;
	String ip;
	int port;
	int lastSeen;
	boolean responded;
	
	DeviceInfo() {
	}
	
	DeviceInfo(JSONObject msg) {
		if(msg != null) {
			name = msg.optString("name");
			udid = msg.optString("udid");
			ip = msg.optString("ip");
			port = msg.optInt("port");
		}
		lastSeen = (int)(System.currentTimeMillis()/1000);
		responded = false;
	}
}
