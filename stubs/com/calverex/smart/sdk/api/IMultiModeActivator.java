// Stand-in for the vendor home/user/device SDK (not served by any registry): Bluetooth (multi-mode) pairing and Wi-Fi enabling over Bluetooth.
package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.MultiModeActivatorBean;

public interface IMultiModeActivator {
    void startActivator(MultiModeActivatorBean bean, IMultiModeActivatorListener listener);

    void startWifiEnable(MultiModeActivatorBean bean, IMultiModeActivatorListener listener);
}
