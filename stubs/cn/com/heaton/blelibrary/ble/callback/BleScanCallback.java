// Stand-in for the heaton BLE library's BleScanCallback (cn.com.heaton.blelibrary, not served by a
// registry): the devices a scan started by Ble.startScan finds, delivered on the main thread.
package cn.com.heaton.blelibrary.ble.callback;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public abstract class BleScanCallback<T extends BleDevice> {
    /** One advertisement: the device (its address, and its name when it gives one), its signal and raw record. */
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);
}
