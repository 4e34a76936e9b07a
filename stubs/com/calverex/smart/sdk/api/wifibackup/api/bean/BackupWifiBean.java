// Stand-in for the vendor home/user/device SDK (not served by any registry): one backup Wi-Fi network.
package com.calverex.smart.sdk.api.wifibackup.api.bean;

public class BackupWifiBean {
    public String ssid;
    public String passwd;
}
