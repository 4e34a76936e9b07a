// Stand-in for the vendor home/user/device SDK (not served by any registry): the backup Wi-Fi
// list of a device, ThingHomeSdk.getWifiBackupManager(devId). The list goes to the robot, which
// must confirm it; having no robot, the stand-in answers onError.
package com.calverex.smart.home.sdk;

import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.wifibackup.api.IThingWifiBackup;
import com.calverex.smart.sdk.api.wifibackup.api.bean.BackupWifiBean;
import com.calverex.smart.sdk.api.wifibackup.api.bean.BackupWifiResultBean;

import java.util.List;

public class WifiBackupStandIn implements IThingWifiBackup {
    private final String devId;

    WifiBackupStandIn(String devId) {
        this.devId = devId;
    }

    @Override
    public void setBackupWifiList(List<BackupWifiBean> list, final IThingDataCallback<BackupWifiResultBean> callback) {
        final boolean known;
        synchronized (CloudStandIn.class) {
            known = CloudStandIn.device(devId) != null;
        }
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (known) {
                    callback.onError("DEVICE_NO_RESPONSE", "no robot answers in this stand-in");
                } else {
                    callback.onError("DEVICE_NOT_EXIST", "no such device");
                }
            }
        });
    }
}
