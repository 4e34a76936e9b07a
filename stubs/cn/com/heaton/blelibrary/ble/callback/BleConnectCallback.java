// Stand-in for the heaton BLE library's BleConnectCallback (cn.com.heaton.blelibrary, not served by a
// registry): link events of one device, delivered by Ble on the main thread.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public abstract class BleConnectCallback<T extends BleDevice> {
    /** The device's connection state changed (connecting, connected or disconnected). */
    public abstract void onConnectionChanged(T device);

    /** The link could not be started. */
    public void onConnectFailed(T device, int errorCode) {
    }

    /** A pending connect was cancelled by Ble.cancelConnecting. */
    public void onConnectCancel(T device) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    /** The services are known, so notify and write can be used. */
    public void onReady(T device) {
    }
}
