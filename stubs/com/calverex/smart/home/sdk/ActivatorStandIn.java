// Stand-in for the vendor home/user/device SDK (not served by any registry): its pairing entry,
// returned by ThingHomeSdk.getActivatorInstance() and ThingHomeSdk.getActivator(). A token is
// issued for a home of the signed-in account; pairing with it adds a device only if that device
// is in range (CloudStandIn.placeInRange).
package com.calverex.smart.home.sdk;

import com.calverex.smart.home.sdk.builder.ActivatorBuilder;
import com.calverex.smart.sdk.api.IMultiModeActivator;
import com.calverex.smart.sdk.api.IThingActivator;
import com.calverex.smart.sdk.api.IThingActivatorGetToken;

public class ActivatorStandIn {

    public void getActivatorToken(long homeId, final IThingActivatorGetToken callback) {
        String issued = null;
        synchronized (CloudStandIn.class) {
            if (CloudStandIn.ownHome(homeId) != null) {
                issued = CloudStandIn.newId("tk");
                CloudStandIn.tokens.put(issued, homeId);
            }
        }
        final String token = issued;
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    callback.onFailure("HOME_NOT_EXIST", "no such home for the signed-in account");
                } else {
                    callback.onSuccess(token);
                }
            }
        });
    }

    public IThingActivator newActivator(ActivatorBuilder builder) {
        return new ApActivatorStandIn(builder);
    }

    public IMultiModeActivator newMultiModeActivator() {
        return new MultiModeActivatorStandIn();
    }
}
