/*
 * Wraps WifiManager to turn Wi-Fi on, scan, build a WifiConfiguration for an SSID and password,
 * and join it. getSecurityType maps a scan result's capabilities string to the codes 1, 2 and 3
 * that createConfiguration accepts. connect then adds a configuration to the system and enables
 * it.
 */
package com.sysato.tv.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sysato.tv.OsApplication;

import java.util.List;

public class WifiHelper
{

    private WifiManager wifiManager;
    /**
     * 当前活动连接的信息
     */
    private WifiInfo connectionInfo;
    private List<WifiConfiguration> savedConfigs;
    /**
     * 扫描结果
     */
    private List<ScanResult> scanResults;

    /**
     * The connection info is read once here and is not refreshed later.
     */
    public WifiHelper(Context context){
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectionInfo = wifiManager.getConnectionInfo();
    }

    /**
     * The check ignores case and tests "wpa" before "wep". For example "[WPA2-PSK-CCMP][ESS]"
     * gives 3, and "[ESS]" gives 1. capabilities must not be null.
     */
    public static int getSecurityType(String capabilities)
    {
        if (capabilities.toLowerCase().indexOf("wpa") != -1)
            return 3;
        if (capabilities.toLowerCase().indexOf("wep") != -1)
            return 2;
        return 1;
    }

    /**
     * Configured SSIDs are stored wrapped in double quotes, so the plain name is quoted before
     * comparing. A null list from getConfiguredNetworks counts as no match.
     */
    private WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        if (configured == null) {
            return null;
        }
        for (WifiConfiguration wifiConfiguration : configured) {
            if (wifiConfiguration.SSID.equals("\"" + ssid + "\"")) {
                return wifiConfiguration;
            }
        }

        return null;
    }

    /**
     * Any saved network with the same SSID is removed while building, so the old entry is gone
     * even if the returned configuration is never added. Codes other than 1 to 3 give a
     * configuration with only the SSID set.
     */
    public WifiConfiguration createConfiguration(String ssid, String password, int securityType)
    {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = ("\"" + ssid + "\"");
        WifiConfiguration tempConfig = findConfiguredNetwork(ssid);
        if(tempConfig != null) {
            wifiManager.removeNetwork(tempConfig.networkId);
        }

        if (securityType == 1)
        {
            config.wepKeys[0] = "";
            config.allowedKeyManagement.set(0);
            config.wepTxKeyIndex = 0;
        }
        if (securityType == 2)
        {
            config.hiddenSSID = true;
            // The WEP key here and the pre-shared key below are quoted like the SSID, as
            // WifiConfiguration expects for text passwords.
            config.wepKeys[0]="\""+password+"\"";
            config.allowedAuthAlgorithms.set(1);
            config.allowedGroupCiphers.set(3);
            config.allowedGroupCiphers.set(2);
            config.allowedGroupCiphers.set(0);
            config.allowedGroupCiphers.set(1);
            config.allowedKeyManagement.set(0);
            config.wepTxKeyIndex = 0;
        }
        if (securityType == 3)
        {
            config.preSharedKey = "\""+password+"\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(0);
            config.allowedGroupCiphers.set(2);
            config.allowedKeyManagement.set(1);
            config.allowedPairwiseCiphers.set(1);
            config.allowedGroupCiphers.set(3);
            config.allowedPairwiseCiphers.set(2);
            config.status = 2;
        }

        return config;
    }

    public void enableWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void connect(WifiConfiguration wifiConfiguration)
    {
        int netid = wifiManager.addNetwork(wifiConfiguration);
        wifiManager.enableNetwork(netid, true);
        OsApplication.exitFlag = true;

    }

    /**
     * startScan only begins a scan, so the lists read right after it hold whatever results the
     * system already had.
     */
    public void scan() {
        wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
        savedConfigs = wifiManager.getConfiguredNetworks();
    }

    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    public boolean saveConfiguration() {
        return wifiManager.saveConfiguration();
    }
}
