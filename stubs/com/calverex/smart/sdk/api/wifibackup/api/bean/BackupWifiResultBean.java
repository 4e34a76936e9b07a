// Stand-in for the vendor home/user/device SDK (not served by any registry): the device's answer to a backup Wi-Fi list.
package com.calverex.smart.sdk.api.wifibackup.api.bean;

public class BackupWifiResultBean {
}
