// Stand-in for the vendor home/user/device SDK (not served by any registry): device sharing,
// returned by ThingHomeSdk.getDeviceShareInstance(). Devices of a home of the signed-in account
// may be shared with another account registered here (CloudStandIn.accounts); anything else is refused.
package com.calverex.smart.home.sdk;

import com.calverex.smart.home.sdk.bean.SharedUserInfoBean;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.sdk.bean.ShareIdBean;

public class DeviceShareStandIn {

    public void addShare(long homeId, String countryCode, String userAccount, ShareIdBean bean, boolean autoSharing,
                         final IThingResultCallback<SharedUserInfoBean> callback) {
        String error = null;
        synchronized (CloudStandIn.class) {
            String key = CloudStandIn.key(userAccount);
            if (CloudStandIn.ownHome(homeId) == null) {
                error = "HOME_NOT_EXIST";
            } else if (!CloudStandIn.accounts.containsKey(key)) {
                error = "USER_ID_NOT_EXIST";
            }
        }
        final String failure = error;
        final SharedUserInfoBean result = new SharedUserInfoBean(userAccount);
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    callback.onError(failure, failure);
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
