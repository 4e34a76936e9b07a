// Stand-in for the vendor home/user/device SDK (not served by any registry): which paired device to reach over Bluetooth.
package com.calverex.smart.android.ble.builder;

public class BleConnectBuilder {
    private String devId;

    public BleConnectBuilder setDevId(String devId) {
        this.devId = devId;
        return this;
    }

    public String getDevId() {
        return devId;
    }
}
