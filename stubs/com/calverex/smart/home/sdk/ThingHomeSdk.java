// Stand-in for the vendor home/user/device SDK (not served by any registry): its entry points.
// Everything works in-process without network; the state is kept in CloudStandIn, whose header
// lists the test-facing members.
package com.calverex.smart.home.sdk;

import com.calverex.smart.sdk.api.IThingDevice;
import com.calverex.smart.home.sdk.callback.IThingSingleTransfer;
import com.calverex.smart.sdk.api.wifibackup.api.IThingWifiBackup;

public class ThingHomeSdk {
    private static final UserStandIn USER = new UserStandIn();
    private static final HomeManagerStandIn HOME_MANAGER = new HomeManagerStandIn();
    private static final ActivatorStandIn ACTIVATOR = new ActivatorStandIn();
    private static final BleStandIn BLE = new BleStandIn();
    private static final DataStandIn DATA = new DataStandIn();
    private static final DeviceShareStandIn DEVICE_SHARE = new DeviceShareStandIn();
    private static final PushStandIn PUSH = new PushStandIn();

    public static UserStandIn getUserInstance() {
        return USER;
    }

    public static HomeManagerStandIn getHomeManagerInstance() {
        return HOME_MANAGER;
    }

    public static HomeStandIn newHomeInstance(long homeId) {
        return new HomeStandIn(homeId);
    }

    public static IThingDevice newDeviceInstance(String devId) {
        return new DeviceStandIn(devId);
    }

    public static ActivatorStandIn getActivatorInstance() {
        return ACTIVATOR;
    }

    public static ActivatorStandIn getActivator() {
        return ACTIVATOR;
    }

    public static BleStandIn getBleOperator() {
        return BLE;
    }

    public static BleStandIn getBleManager() {
        return BLE;
    }

    public static DataStandIn getDataInstance() {
        return DATA;
    }

    public static DeviceShareStandIn getDeviceShareInstance() {
        return DEVICE_SHARE;
    }

    public static PushStandIn getPushInstance() {
        return PUSH;
    }

    public static IThingSingleTransfer getTransferInstance() {
        return TransferStandIn.INSTANCE;
    }

    public static IThingWifiBackup getWifiBackupManager(String devId) {
        return new WifiBackupStandIn(devId);
    }
}
