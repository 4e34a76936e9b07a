// Stand-in for the vendor home/user/device SDK (not served by any registry): kind of Bluetooth scan.
package com.calverex.smart.android.ble.api;

public enum ScanType {
    SINGLE
}
