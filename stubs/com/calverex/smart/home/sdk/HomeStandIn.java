// Stand-in for the vendor home/user/device SDK (not served by any registry): one home, returned
// by ThingHomeSdk.newHomeInstance(homeId). The listeners registered here are kept in CloudStandIn
// and told of the changes the app makes to the home's devices.
package com.calverex.smart.home.sdk;

import com.calverex.smart.home.sdk.api.IThingHomeDeviceStatusListener;
import com.calverex.smart.home.sdk.api.IThingHomeStatusListener;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback;

public class HomeStandIn {
    private final long homeId;

    HomeStandIn(long homeId) {
        this.homeId = homeId;
    }

    public void getHomeDetail(final IThingHomeResultCallback callback) {
        final HomeBean result;
        synchronized (CloudStandIn.class) {
            HomeBean home = CloudStandIn.ownHome(homeId);
            result = home == null ? null : CloudStandIn.answer(home);
        }
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    callback.onError("HOME_NOT_EXIST", "no such home for the signed-in account");
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }

    public void registerHomeStatusListener(IThingHomeStatusListener listener) {
        synchronized (CloudStandIn.class) {
            CloudStandIn.addListener(CloudStandIn.homeStatusListeners, homeId, listener);
        }
    }

    public void registerHomeDeviceStatusListener(IThingHomeDeviceStatusListener listener) {
        synchronized (CloudStandIn.class) {
            CloudStandIn.addListener(CloudStandIn.homeDeviceStatusListeners, homeId, listener);
        }
    }
}
