// Stand-in for the vendor home/user/device SDK (not served by any registry): its home manager,
// returned by ThingHomeSdk.getHomeManagerInstance(). Homes belong to the signed-in account and
// live in CloudStandIn.
package com.calverex.smart.home.sdk;

import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.callback.IThingGetHomeListCallback;
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class HomeManagerStandIn {

    /** The place and rooms are not kept: nothing asks for them. */
    public void createHome(String name, double lon, double lat, String geoName, List<String> rooms,
                           final IThingHomeResultCallback callback) {
        HomeBean created = null;
        synchronized (CloudStandIn.class) {
            if (CloudStandIn.signedIn != null) {
                long homeId = CloudStandIn.nextId++;
                HomeBean home = new HomeBean(homeId, name, new ArrayList<DeviceBean>());
                CloudStandIn.homes.put(homeId, home);
                CloudStandIn.homeOwners.put(homeId, CloudStandIn.signedIn.getUid());
                created = CloudStandIn.answer(home);
            }
        }
        final HomeBean result = created;
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    callback.onError("USER_SESSION_INVALID", "nobody is signed in");
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }

    public void queryHomeList(final IThingGetHomeListCallback callback) {
        final List<HomeBean> list = new ArrayList<>();
        final boolean signedIn;
        synchronized (CloudStandIn.class) {
            signedIn = CloudStandIn.signedIn != null;
            for (HomeBean home : CloudStandIn.homes.values()) {
                if (CloudStandIn.ownHome(home.getHomeId()) != null) {
                    list.add(CloudStandIn.answer(home));
                }
            }
        }
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (!signedIn) {
                    callback.onError("USER_SESSION_INVALID", "nobody is signed in");
                } else {
                    callback.onSuccess(list);
                }
            }
        });
    }
}
