// Stand-in for the vendor home/user/device SDK (not served by any registry): its Bluetooth scan
// (ThingHomeSdk.getBleOperator()) and Bluetooth connection (ThingHomeSdk.getBleManager()) parts.
// A scan reports only the devices a caller placed in range (CloudStandIn.placeInRange), each
// once, until stopLeScan or the scan's timeout; a paired device is reached over Bluetooth only
// while it is in range.
package com.calverex.smart.home.sdk;

import android.os.Handler;
import android.os.Looper;

import com.calverex.smart.android.ble.api.BleScanResponse;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.android.ble.api.ScanType;
import com.calverex.smart.android.ble.builder.BleConnectBuilder;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class BleStandIn {
    public void startLeScan(int timeout, ScanType type, final BleScanResponse response) {
        List<ScanDeviceBean> found;
        synchronized (CloudStandIn.class) {
            CloudStandIn.activeScan = response;
            found = new ArrayList<>(CloudStandIn.inRange.values());
        }
        for (ScanDeviceBean bean : found) {
            report(response, bean);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (CloudStandIn.class) {
                    if (CloudStandIn.activeScan == response) {
                        CloudStandIn.activeScan = null;
                    }
                }
            }
        }, timeout);
    }

    public void stopLeScan() {
        synchronized (CloudStandIn.class) {
            CloudStandIn.activeScan = null;
        }
    }

    /** Reports a device to a scan, unless that scan has ended by then. */
    static void report(final BleScanResponse response, final ScanDeviceBean bean) {
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CloudStandIn.class) {
                    if (CloudStandIn.activeScan != response) {
                        return;
                    }
                }
                response.onResult(bean);
            }
        });
    }

    public void connectBleDevice(List<BleConnectBuilder> builders) {
        synchronized (CloudStandIn.class) {
            for (BleConnectBuilder builder : builders) {
                DeviceBean bean = CloudStandIn.device(builder.getDevId());
                if (bean != null && CloudStandIn.inRange.containsKey(bean.getUuid())) {
                    CloudStandIn.bleConnected.add(bean.getDevId());
                    bean.setBleOnline(true);
                }
            }
        }
    }

    public boolean isBleLocalOnline(String devId) {
        synchronized (CloudStandIn.class) {
            DeviceBean bean = CloudStandIn.device(devId);
            return bean != null && CloudStandIn.bleConnected.contains(devId)
                    && CloudStandIn.inRange.containsKey(bean.getUuid());
        }
    }
}
