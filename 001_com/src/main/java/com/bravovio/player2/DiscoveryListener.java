/*
 * Callbacks SsdpManager invokes as peers change or expire and as commands arrive or are
 * acknowledged.
 */
package com.bravovio.player2;

public interface DiscoveryListener {

	void onDevicesChanged();

	void onCommandAck(String udid);

	void onCommand(String udid, String access_token, String command);

	void onDeviceTimeout(String udid);

}
