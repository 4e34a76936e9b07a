// Stand-in for the heaton BLE library's Ble (cn.com.heaton.blelibrary, not served by a registry), written
// over Android's own Bluetooth LE API (BluetoothAdapter, BluetoothLeScanner, BluetoothGatt): scan for
// devices, connect to a device by its address, enable notifications on its notify characteristic, write
// to its write characteristic. Link and scan events are delivered on the main thread; notifications and
// write results on the Bluetooth thread.
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

/**
 * Keeps one Link per device address in a shared map, so a second connect to the same address
 * closes the earlier GATT client, and each GattCallback reports only to the Link it was made for.
 * create must run first: without a context, connect opens no GATT and reports onConnectFailed, and
 * without the service UUID findCharacteristic finds nothing, so enableNotify does nothing and
 * write fails at once. A link then runs in order: connect, onConnectionChanged once connected,
 * service discovery, onServicesDiscovered and onReady, and only after that do enableNotify and
 * write reach the device. A failed discovery disconnects, and a disconnect closes the GATT and
 * clears it from its Link.
 */
public class Ble<T extends BleDevice> {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Ble<BleDevice> instance = new Ble<>();

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() {
        return (Ble<T>) instance;
    }

    /**
     * Gives the shared instance the application context and the UUIDs of the service, its notify
     * characteristic and its write characteristic.
     */
    public static <T extends BleDevice> Ble<T> create(Context context, String serviceUuid, String notifyUuid, String writeUuid) {
        instance.context = context.getApplicationContext();
        instance.serviceUuid = UUID.fromString(serviceUuid);
        instance.notifyUuid = UUID.fromString(notifyUuid);
        instance.writeUuid = UUID.fromString(writeUuid);
        return getInstance();
    }

    private Context context;
    private UUID serviceUuid, notifyUuid, writeUuid;
    private Handler mainHandler;
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private ScanCallback scanCallback;

    /** One device's GATT client and the callbacks registered for it. */
    private class Link {
        final T device;
        BluetoothGatt gatt;
        BleConnectCallback<T> connectCallback;
        BleNotifyCallback<T> notifyCallback;
        BleWriteCallback<T> writeCallback;

        Link(T device) {
            this.device = device;
        }
    }

    protected Ble() {
    }

    public boolean isBleEnable() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Reports each device the phone's Bluetooth finds, on the main thread, until stopScan. Returns
     * false when no scan could be started (Bluetooth off, or no permission to scan).
     */
    public boolean startScan(final BleScanCallback<T> callback) {
        stopScan();
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = (adapter != null && adapter.isEnabled()) ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return false;
        }
        ScanCallback newCallback = new ScanCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onScanResult(int callbackType, ScanResult result) {
                String name = null;
                try {
                    name = result.getDevice().getName();
                } catch (SecurityException e) {
                    name = null;
                }
                ScanRecord record = result.getScanRecord();
                if (name == null && record != null) {
                    name = record.getDeviceName();
                }
                final T device = (T) new BleDevice(result.getDevice().getAddress(), name);
                final int rssi = result.getRssi();
                final byte[] scanRecord = record == null ? null : record.getBytes();
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLeScan(device, rssi, scanRecord);
                    }
                });
            }
        };
        try {
            scanner.startScan(newCallback);
        } catch (SecurityException e) {
            return false;
        }
        scanCallback = newCallback;
        return true;
    }

    public void stopScan() {
        ScanCallback oldCallback = scanCallback;
        scanCallback = null;
        BluetoothAdapter adapter = getAdapter();
        if (oldCallback == null || adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        try {
            adapter.getBluetoothLeScanner().stopScan(oldCallback);
        } catch (SecurityException e) {
            // the scan ends with the permission
        }
    }

    public void connect(final T device, final BleConnectCallback<T> callback) {
        final Link link = new Link(device);
        link.connectCallback = callback;
        Link old = links.put(device.getBleAddress(), link);
        if (old != null && old.gatt != null) {
            old.gatt.close();
        }
        device.setConnectionState(BleDevice.CONNECTING);

        BluetoothAdapter adapter = getAdapter();
        try {
            if (context != null && adapter != null && adapter.isEnabled()) {
                link.gatt = adapter.getRemoteDevice(device.getBleAddress()).connectGatt(context, false, new GattCallback(link));
            }
        } catch (IllegalArgumentException | SecurityException e) {
            link.gatt = null;
        }
        if (link.gatt != null) {
            postConnectionChanged(link);
        } else {
            device.setConnectionState(BleDevice.DISCONNECT);
            post(new Runnable() {
                @Override
                public void run() {
                    if (link.connectCallback != null) {
                        link.connectCallback.onConnectFailed(device, BluetoothGatt.GATT_FAILURE);
                    }
                }
            });
            postConnectionChanged(link);
        }
    }

    public void disconnect(T device) {
        Link link = links.get(device.getBleAddress());
        if (link != null && link.gatt != null) {
            link.gatt.disconnect();
        }
    }

    /** Stops a connect still in progress; no more link events come for it. */
    public void cancelConnecting(final T device) {
        final Link link = links.remove(device.getBleAddress());
        device.setConnectionState(BleDevice.DISCONNECT);
        if (link == null) {
            return;
        }
        if (link.gatt != null) {
            link.gatt.disconnect();
            link.gatt.close();
            link.gatt = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (link.connectCallback != null) {
                    link.connectCallback.onConnectCancel(device);
                }
            }
        });
    }

    /** Later link events no longer reach this callback. */
    public void cancelCallback(BleConnectCallback<T> callback) {
        for (Link link : links.values()) {
            if (link.connectCallback == callback) {
                link.connectCallback = null;
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void enableNotify(final T device, boolean enable, BleNotifyCallback<T> callback) {
        final Link link = links.get(device.getBleAddress());
        if (link == null || link.gatt == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(link.gatt, notifyUuid);
        if (characteristic == null) {
            return;
        }
        link.notifyCallback = enable ? callback : null;
        link.gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            link.gatt.writeDescriptor(descriptor);
        } else if (enable) {
            postNotifySuccess(link);
        }
    }

    @SuppressWarnings("deprecation")
    public void write(T device, byte[] data, BleWriteCallback<T> callback) {
        Link link = links.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic = null;
        if (link != null && link.gatt != null) {
            characteristic = findCharacteristic(link.gatt, writeUuid);
        }
        if (characteristic == null) {
            callback.onWriteFailed(device, BluetoothGatt.GATT_FAILURE);
            return;
        }
        link.writeCallback = callback;
        characteristic.setValue(data);
        if (!link.gatt.writeCharacteristic(characteristic)) {
            callback.onWriteFailed(device, BluetoothGatt.GATT_FAILURE);
        }
    }

    private BluetoothAdapter getAdapter() {
        if (context != null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return manager == null ? null : manager.getAdapter();
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID uuid) {
        if (serviceUuid == null || uuid == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private void post(Runnable runnable) {
        synchronized (links) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }

    private void postConnectionChanged(final Link link) {
        post(new Runnable() {
            @Override
            public void run() {
                if (link.connectCallback != null) {
                    link.connectCallback.onConnectionChanged(link.device);
                }
            }
        });
    }

    private void postNotifySuccess(final Link link) {
        post(new Runnable() {
            @Override
            public void run() {
                if (link.notifyCallback != null) {
                    link.notifyCallback.onNotifySuccess(link.device);
                }
            }
        });
    }

    private class GattCallback extends BluetoothGattCallback {
        private final Link link;

        GattCallback(Link link) {
            this.link = link;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link.device.setConnectionState(BleDevice.CONNECTED);
                postConnectionChanged(link);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                link.device.setConnectionState(BleDevice.DISCONNECT);
                gatt.close();
                if (link.gatt == gatt) {
                    link.gatt = null;
                }
                postConnectionChanged(link);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (link.connectCallback != null) {
                        link.connectCallback.onServicesDiscovered(link.device, gatt);
                        link.connectCallback.onReady(link.device);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                postNotifySuccess(link);
            }
        }

        // Called directly: the characteristic holds this notification's bytes only until the next one.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback<T> callback = link.notifyCallback;
            if (callback != null) {
                callback.onChanged(link.device, characteristic);
            }
        }

        // From API 33 the bytes come as an argument and no longer in the characteristic.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback<T> callback = link.writeCallback;
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onWriteSuccess(link.device, characteristic);
            } else {
                callback.onWriteFailed(link.device, status);
            }
        }
    }
}
