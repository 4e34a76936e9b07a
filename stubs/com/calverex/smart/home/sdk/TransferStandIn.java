// Stand-in for the vendor home/user/device SDK (not served by any registry): the stream
// (transfer) channel, ThingHomeSdk.getTransferInstance(). It keeps the listeners
// (CloudStandIn.transferDataListeners); a robot's stream data reaches the app only when a caller invokes those listeners. startConnect answers the
// connection callbacks: connected while an account is signed in.
package com.calverex.smart.home.sdk;

import com.calverex.smart.home.sdk.bean.TransferDataBean;
import com.calverex.smart.home.sdk.callback.IThingSingleTransfer;
import com.calverex.smart.home.sdk.callback.IThingTransferCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;

public class TransferStandIn implements IThingSingleTransfer {
    static final TransferStandIn INSTANCE = new TransferStandIn();

    @Override
    public void startConnect() {
        final boolean signedIn;
        synchronized (CloudStandIn.class) {
            signedIn = CloudStandIn.signedIn != null;
        }
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                for (IThingTransferCallback callback : CloudStandIn.transferCallbacks) {
                    if (signedIn) {
                        callback.onConnectSuccess();
                    } else {
                        callback.onConnectError("USER_SESSION_INVALID", "nobody is signed in");
                    }
                }
            }
        });
    }

    @Override
    public void stopConnect() {
    }

    @Override
    public void subscribeDevice(String devId) {
    }

    @Override
    public void unSubscribeDevice(String devId) {
    }

    @Override
    public void registerTransferDataListener(IThingDataCallback<TransferDataBean> listener) {
        if (!CloudStandIn.transferDataListeners.contains(listener)) {
            CloudStandIn.transferDataListeners.add(listener);
        }
    }

    @Override
    public void unRegisterTransferDataListener(IThingDataCallback<TransferDataBean> listener) {
        CloudStandIn.transferDataListeners.remove(listener);
    }

    @Override
    public void registerTransferCallback(IThingTransferCallback callback) {
        if (!CloudStandIn.transferCallbacks.contains(callback)) {
            CloudStandIn.transferCallbacks.add(callback);
        }
    }

    @Override
    public void unRegisterTransferCallback(IThingTransferCallback callback) {
        CloudStandIn.transferCallbacks.remove(callback);
    }
}
