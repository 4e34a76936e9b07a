// Stand-in for the vendor home/user/device SDK (not served by any registry): device sharing,
// returned by ThingHomeSdk.getDeviceShareInstance(). Devices of a home of the signed-in account
// are shared with another account registered here (kept in CloudStandIn); anything else is refused.
package com.calverex.smart.home.sdk;

import com.calverex.smart.home.sdk.bean.SharedUserInfoBean;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.sdk.bean.ShareIdBean;

import java.util.ArrayList;
import java.util.List;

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
            } else {
                List<String> devIds = CloudStandIn.shares.get(key);
                if (devIds == null) {
                    devIds = new ArrayList<>();
                    CloudStandIn.shares.put(key, devIds);
                }
                if (bean.getDevIds() != null) {
                    devIds.addAll(bean.getDevIds());
                }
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
