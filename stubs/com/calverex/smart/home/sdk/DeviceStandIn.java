// Stand-in for the vendor home/user/device SDK (not served by any registry): a device handle,
// returned by ThingHomeSdk.newDeviceInstance(devId). It keeps the app's IDevListener
// (CloudStandIn.devListeners) and records each published data-point JSON
// (CloudStandIn.publishedDps); it never answers for the robot. The cloud properties of the
// device are kept in CloudStandIn.
package com.calverex.smart.home.sdk;

import com.calverex.smart.android.device.api.IPropertyCallback;
import com.calverex.smart.sdk.api.IDevListener;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDevice;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.enums.ThingDevicePublishModeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceStandIn implements IThingDevice {
    private static final String NO_DEVICE = "DEVICE_NOT_EXIST";

    private final String devId;
    private IDevListener listener;

    DeviceStandIn(String devId) {
        this.devId = devId;
    }

    @Override
    public void registerDevListener(IDevListener listener) {
        synchronized (CloudStandIn.class) {
            unRegisterDevListener();
            this.listener = listener;
            CloudStandIn.addListener(CloudStandIn.devListeners, devId, listener);
        }
    }

    @Override
    public void unRegisterDevListener() {
        synchronized (CloudStandIn.class) {
            List<IDevListener> list = CloudStandIn.devListeners.get(devId);
            if (list != null && listener != null) {
                list.remove(listener);
            }
            listener = null;
        }
    }

    /**
     * The mode argument is ignored in this stub, which only records the JSON against the device,
     * while the SDK uses it to choose the channel the data points are sent over.
     */
    @Override
    public void publishDps(String dps, ThingDevicePublishModeEnum mode, IResultCallback callback) {
        boolean known;
        synchronized (CloudStandIn.class) {
            known = CloudStandIn.device(devId) != null;
            if (known) {
                List<String> sent = CloudStandIn.publishedDps.get(devId);
                if (sent == null) {
                    sent = new ArrayList<>();
                    CloudStandIn.publishedDps.put(devId, sent);
                }
                sent.add(dps);
            }
        }
        answer(callback, known);
    }

    @Override
    public void renameDevice(String name, IResultCallback callback) {
        boolean known;
        synchronized (CloudStandIn.class) {
            DeviceBean bean = CloudStandIn.device(devId);
            known = bean != null;
            if (known) {
                bean.name = name;
                CloudStandIn.deviceInfoChanged(devId);
            }
        }
        answer(callback, known);
    }

    @Override
    public void removeDevice(IResultCallback callback) {
        answer(callback, CloudStandIn.removeDevice(devId));
    }

    @Override
    public void saveDeviceProperty(String key, String value, IResultCallback callback) {
        boolean known;
        synchronized (CloudStandIn.class) {
            known = CloudStandIn.device(devId) != null;
            if (known) {
                Map<String, Object> map = CloudStandIn.properties.get(devId);
                if (map == null) {
                    map = new HashMap<>();
                    CloudStandIn.properties.put(devId, map);
                }
                map.put(key, value);
            }
        }
        answer(callback, known);
    }

    @Override
    public void getDeviceProperty(final IPropertyCallback<Map> callback) {
        final Map<String, Object> result;
        synchronized (CloudStandIn.class) {
            Map<String, Object> map = CloudStandIn.properties.get(devId);
            result = CloudStandIn.device(devId) == null ? null
                    : map == null ? new HashMap<String, Object>() : new HashMap<>(map);
        }
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    callback.onError(NO_DEVICE, "no such device");
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }

    private static void answer(final IResultCallback callback, final boolean known) {
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (known) {
                    callback.onSuccess();
                } else {
                    callback.onError(NO_DEVICE, "no such device");
                }
            }
        });
    }
}
