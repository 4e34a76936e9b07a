// Stand-in for the vendor home/user/device SDK (not served by any registry): the stream (transfer) channel that carries the robots' bulk data.
package com.calverex.smart.home.sdk.callback;

import com.calverex.smart.home.sdk.bean.TransferDataBean;
import com.calverex.smart.sdk.api.IThingDataCallback;

public interface IThingSingleTransfer {
    void startConnect();

    void stopConnect();

    void subscribeDevice(String devId);

    void unSubscribeDevice(String devId);

    void registerTransferDataListener(IThingDataCallback<TransferDataBean> listener);

    void unRegisterTransferDataListener(IThingDataCallback<TransferDataBean> listener);

    void registerTransferCallback(IThingTransferCallback callback);

    void unRegisterTransferCallback(IThingTransferCallback callback);
}
