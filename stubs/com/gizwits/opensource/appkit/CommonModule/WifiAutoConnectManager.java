// Stand-in for the Gizwits open-source app kit's Wi-Fi joiner (com.gizwits.opensource.appkit, not
// served by a registry): joins a named Wi-Fi through Android's WifiManager, with the security type
// read from the last scan.
package com.gizwits.opensource.appkit.CommonModule;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.gizwits.opensource.appkit.utils.NetUtils;

public class WifiAutoConnectManager {
    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
    }

    private final WifiManager wifiManager;

    public WifiAutoConnectManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * The security of the scanned network named ssid; WIFICIPHER_INVALID when the last scan did not
     * see it.
     */
    public static WifiCipherType getCipherType(Context context, String ssid) {
        for (ScanResult result : NetUtils.getCurrentWifiScanResult(context)) {
            if (result.SSID.equals(ssid)) {
                if (result.capabilities.contains("WEP")) {
                    return WifiCipherType.WIFICIPHER_WEP;
                } else if (result.capabilities.contains("PSK") || result.capabilities.contains("WPA")) {
                    return WifiCipherType.WIFICIPHER_WPA;
                }
                return WifiCipherType.WIFICIPHER_NOPASS;
            }
        }
        return WifiCipherType.WIFICIPHER_INVALID;
    }

    /**
     * Turns Wi-Fi on if needed, adds the network and asks Android to join it. A network the scan
     * did not see (WIFICIPHER_INVALID) is taken as WPA when a password is given.
     */
    public void connect(String ssid, String password, WifiCipherType type) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (type == WifiCipherType.WIFICIPHER_WEP) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (type == WifiCipherType.WIFICIPHER_NOPASS || password.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        if (networkId != -1) {
            wifiManager.enableNetwork(networkId, true);
        }
    }
}
