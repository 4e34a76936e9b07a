// Stand-in for the vendor home/user/device SDK (not served by any registry): answer to a device Wi-Fi signal query.
package com.calverex.smart.sdk.api;

public interface WifiSignalListener {
    void onSignalValueFind(String signal);

    void onError(String errorCode, String errorMsg);
}
