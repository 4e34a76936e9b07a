// Stand-in for the heaton BLE library's BleNotifyCallback (cn.com.heaton.blelibrary, not served by a
// registry): notifications of the device's notify characteristic.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public abstract class BleNotifyCallback<T extends BleDevice> {
    /** The characteristic's value holds the bytes of one notification. */
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);

    /** Notifications are enabled on the device. */
    public void onNotifySuccess(T device) {
    }
}
