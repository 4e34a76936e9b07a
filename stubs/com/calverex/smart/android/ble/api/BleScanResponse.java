// Stand-in for the vendor home/user/device SDK (not served by any registry): one device found by a Bluetooth scan.
package com.calverex.smart.android.ble.api;

public interface BleScanResponse {
    void onResult(ScanDeviceBean bean);
}
