// Stand-in for the vendor home/user/device SDK (not served by any registry): one device of a home, as seen from the app.
package com.calverex.smart.sdk.api;

import com.calverex.smart.android.device.api.IPropertyCallback;
import com.calverex.smart.sdk.enums.ThingDevicePublishModeEnum;

import java.util.Map;

public interface IThingDevice {
    void registerDevListener(IDevListener listener);

    void unRegisterDevListener();

    void publishDps(String dps, ThingDevicePublishModeEnum mode, IResultCallback callback);

    void renameDevice(String name, IResultCallback callback);

    void removeDevice(IResultCallback callback);

    void saveDeviceProperty(String key, String value, IResultCallback callback);

    void getDeviceProperty(IPropertyCallback<Map> callback);
}
