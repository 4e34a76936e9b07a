// Stand-in for the vendor home/user/device SDK (not served by any registry): listener of the Bluetooth (multi-mode) pairing.
package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.DeviceBean;

public interface IMultiModeActivatorListener {
    void onSuccess(DeviceBean deviceBean);

    void onFailure(int code, String msg, Object handle);
}
