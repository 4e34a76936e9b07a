// Stand-in for the vendor home/user/device SDK (not served by any registry): the backup Wi-Fi list of one device.
package com.calverex.smart.sdk.api.wifibackup.api;

import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.wifibackup.api.bean.BackupWifiBean;
import com.calverex.smart.sdk.api.wifibackup.api.bean.BackupWifiResultBean;

import java.util.List;

public interface IThingWifiBackup {
    void setBackupWifiList(List<BackupWifiBean> list, IThingDataCallback<BackupWifiResultBean> callback);
}
