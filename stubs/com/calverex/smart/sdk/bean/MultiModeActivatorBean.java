// Stand-in for the vendor home/user/device SDK (not served by any registry): parameters of a Bluetooth pairing
// or of enabling Wi-Fi over Bluetooth.
package com.calverex.smart.sdk.bean;

import com.calverex.smart.android.ble.api.ScanDeviceBean;

public class MultiModeActivatorBean {
    public String ssid;
    public String pwd;
    public String token;
    public String uuid;
    public String mac;
    public String address;
    public String devId;
    public int deviceType;
    public long homeId;
    public long timeout;

    public MultiModeActivatorBean() {
    }

    /** Takes the found device's identity, if any. */
    public MultiModeActivatorBean(ScanDeviceBean scanDeviceBean) {
        if (scanDeviceBean != null) {
            uuid = scanDeviceBean.getUuid();
            mac = scanDeviceBean.getMac();
            address = scanDeviceBean.getAddress();
            deviceType = scanDeviceBean.getDeviceType();
        }
    }
}
