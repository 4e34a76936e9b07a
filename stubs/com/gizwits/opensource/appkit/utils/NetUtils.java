// Stand-in for the Gizwits open-source app kit's network helpers (com.gizwits.opensource.appkit, not
// served by a registry): the phone's current Wi-Fi name and last scan results, from Android's
// WifiManager.
package com.gizwits.opensource.appkit.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class NetUtils {
    /**
     * The SSID of the joined Wi-Fi without Android's surrounding quotes, or Android's
     * "<unknown ssid>" when none is known.
     */
    public static String getCurentWifiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The results of the last Wi-Fi scan, empty when there are none (a host without a scan may
     * give null).
     */
    public static ArrayList<ScanResult> getCurrentWifiScanResult(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wifiManager.getScanResults();
        return results == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(results);
    }
}
