// Stand-in for the vendor home/user/device SDK (not served by any registry): Bluetooth
// (multi-mode) pairing, from ThingHomeSdk.getActivator().newMultiModeActivator().
// startActivator: a valid token for bean.homeId and a device in range with bean.uuid
// (CloudStandIn.placeInRange) add the device to that home; it is reachable over Bluetooth, and
// online in the cloud only if Wi-Fi credentials (bean.ssid) were given.
// startWifiEnable: a paired device (bean.devId) in range, given Wi-Fi credentials, is marked
// online in the cloud. Anything else answers onFailure.
package com.calverex.smart.home.sdk;

import android.text.TextUtils;

import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.sdk.api.IMultiModeActivator;
import com.calverex.smart.sdk.api.IMultiModeActivatorListener;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.MultiModeActivatorBean;

public class MultiModeActivatorStandIn implements IMultiModeActivator {
    private static final int FAILED = -1;

    @Override
    public void startActivator(MultiModeActivatorBean bean, IMultiModeActivatorListener listener) {
        DeviceBean paired = null;
        String error;
        synchronized (CloudStandIn.class) {
            Long homeId = bean.token == null ? null : CloudStandIn.tokens.get(bean.token);
            ScanDeviceBean found = bean.uuid == null ? null : CloudStandIn.inRange.get(bean.uuid);
            if (homeId == null || homeId != bean.homeId || !CloudStandIn.homes.containsKey(homeId)) {
                error = "invalid token";
            } else if (found == null) {
                error = "device not found";
            } else {
                error = null;
                paired = CloudStandIn.addDevice(homeId, found, !TextUtils.isEmpty(bean.ssid));
            }
        }
        answer(listener, paired, error);
    }

    @Override
    public void startWifiEnable(MultiModeActivatorBean bean, IMultiModeActivatorListener listener) {
        DeviceBean device;
        String error = null;
        synchronized (CloudStandIn.class) {
            device = bean.devId == null ? null : CloudStandIn.device(bean.devId);
            if (device == null) {
                error = "no such device";
            } else if (!CloudStandIn.inRange.containsKey(device.getUuid())) {
                error = "device not found";
            } else if (TextUtils.isEmpty(bean.ssid)) {
                error = "no Wi-Fi network given";
            } else {
                device.setCloudOnline(true);
            }
        }
        answer(listener, error == null ? device : null, error);
    }

    private static void answer(final IMultiModeActivatorListener listener, final DeviceBean result,
                               final String error) {
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    listener.onFailure(FAILED, error, null);
                } else {
                    listener.onSuccess(result);
                }
            }
        });
    }
}
