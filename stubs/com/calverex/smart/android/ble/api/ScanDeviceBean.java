// Stand-in for the vendor home/user/device SDK (not served by any registry): a device found by a Bluetooth scan.
// Only devices a caller placed in range (CloudStandIn.placeInRange) are ever found.
package com.calverex.smart.android.ble.api;

public class ScanDeviceBean {
    private final String uuid;
    private final String mac;
    private final String address;
    private final int deviceType;

    public ScanDeviceBean(String uuid, String mac, String address, int deviceType) {
        this.uuid = uuid;
        this.mac = mac;
        this.address = address;
        this.deviceType = deviceType;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMac() {
        return mac;
    }

    public String getAddress() {
        return address;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
