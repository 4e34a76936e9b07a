// Stand-in for the vendor home/user/device SDK (not served by any registry): one access-point
// pairing run. With a token issued for a home, Wi-Fi credentials and a device in range that no
// home holds yet (CloudStandIn.placeInRange), start() adds that device to the token's home and
// answers onActiveSuccess; anything else answers onError. stop()/onDestroy() before
// the answer cancel the run.
package com.calverex.smart.home.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.home.sdk.builder.ActivatorBuilder;
import com.calverex.smart.sdk.api.IThingActivator;
import com.calverex.smart.sdk.api.IThingSmartActivatorListener;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.enums.ActivatorModelEnum;

public class ApActivatorStandIn implements IThingActivator {
    private final ActivatorBuilder builder;
    private final Handler handler = new Handler(Looper.getMainLooper());

    ApActivatorStandIn(ActivatorBuilder builder) {
        this.builder = builder;
    }

    /** The pairing is done when the answer is due, so a stop() before then pairs nothing. */
    @Override
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DeviceBean paired = null;
                String error = null;
                synchronized (CloudStandIn.class) {
                    Long homeId = builder.getToken() == null ? null : CloudStandIn.tokens.get(builder.getToken());
                    if (builder.getActivatorModel() != ActivatorModelEnum.THING_AP) {
                        error = "unsupported pairing mode";
                    } else if (homeId == null || !CloudStandIn.homes.containsKey(homeId)) {
                        error = "invalid token";
                    } else if (TextUtils.isEmpty(builder.getSsid())) {
                        error = "no Wi-Fi network given";
                    } else {
                        ScanDeviceBean found = null;
                        for (ScanDeviceBean bean : CloudStandIn.inRange.values()) {
                            if (found == null && !isPaired(bean.getUuid())) {
                                found = bean;
                            }
                        }
                        if (found == null) {
                            error = "no device found";
                        } else {
                            paired = CloudStandIn.addDevice(homeId, found, true);
                        }
                    }
                }
                IThingSmartActivatorListener listener = builder.getListener();
                if (listener == null) {
                    return;
                }
                if (paired == null) {
                    listener.onError("ACTIVATOR_FAILED", error);
                } else {
                    listener.onActiveSuccess(paired);
                }
            }
        });
    }

    private static boolean isPaired(String uuid) {
        for (Long homeId : CloudStandIn.homes.keySet()) {
            for (DeviceBean bean : CloudStandIn.homes.get(homeId).getDeviceList()) {
                if (bean.getUuid().equals(uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
