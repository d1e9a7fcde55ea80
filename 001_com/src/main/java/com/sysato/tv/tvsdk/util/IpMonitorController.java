/*
 * Holds at most one UdpClient for the service, created by start and stopped by stop, and converts
 * the Wi-Fi DHCP address into dotted text.
 */
package com.sysato.tv.tvsdk.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.sysato.tv.tvsdk.udp.UdpClient;
import com.sysato.tv.tvsdk.services.PayAndLoginService;

public class IpMonitorController {
    private UdpClient monitor = null;
    private PayAndLoginService service;

    public IpMonitorController(PayAndLoginService service) {
        this.service = service;
    }

    private static final String ipIntToString(int ip) {
        String ipStr = "";
        byte[] array = ipIntToBytes(ip);
        for (int i = array.length - 1; i >= 0; i--) {
            ipStr += (array[i] & 0xFF);
            if (i > 0) {
                ipStr += ".";
            }
        }
        return ipStr;
    }

    public static String getLocalIp(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        // With no Wi-Fi address the value is 0 and the text is 0.0.0.0.
        String ip = ipIntToString(dhcpInfo.ipAddress);
        return ip;
    }

    private static final byte[] ipIntToBytes(int ip) {
        byte[] array = new byte[4];
        for (int i = 0; i < array.length; i++) {
            // Byte 0 takes the top 8 bits and byte 3 the bottom 8.
            array[i] = (byte) ((ip >>> ((array.length - 1 - i) * 8)) & 0xFF);
        }
        return array;
    }

    public void start() {
        // monitor is cleared by stop. Calling start after stop creates a new client.
        if (monitor == null) {
            monitor = new UdpClient(service);
        }
    }

    public void stop() {
        // A repeated call finds monitor null and does nothing.
        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }
    }
}
