// Stand-in for the vendor home/user/device SDK (not served by any registry): state of the stream (transfer) connection.
package com.calverex.smart.home.sdk.callback;

public interface IThingTransferCallback {
    void onConnectSuccess();

    void onConnectError(String code, String error);
}
