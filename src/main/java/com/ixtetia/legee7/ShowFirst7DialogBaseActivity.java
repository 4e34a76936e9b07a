/*
 * Handles connection state on top of Nice7ControlModuleBaseActivity: losing the phone network, job
 * timeouts and retry requests. Each path updates view_state, network_state or the online flags,
 * then redraws through updateUIByDevice or a message to handlerNice.
 */
package com.ixtetia.legee7;

import android.os.Looper;
import android.util.Log;

import com.gizwits.gizwifisdk.log.SDKLog;

public class ShowFirst7DialogBaseActivity extends Nice7ControlModuleBaseActivity {

    @Override
    protected void showDisconnectDialog(String data) {
        if(data != null){
            Log.d("Nice7", " showDisconnectDialog" + data);
        }


        updateUIByDevice();
    }

    public void showNoneNetworkAndBackMainPage() {
        Log.d("Nice7", " showNoneNetworkAndBackMainPage");
            m_app.bNoneNetworkBack = true;
            bPhoneOnline = false;
            // When the session check reports true, the method stops before redrawing.
            if (checkSessionAndBackLogin()) {
                return;
            }
            updateUIByDevice();
    }

    /**
     * A timeout while reading status marks a status failure. During the owner check it marks an
     * owner failure and moves back to Get_Device_Status. In any other state the device is set
     * offline, and every path then posts a redraw.
     */
    public void doProcessJobTimeout() {
        SDKLog.c(" NiceControlModuleBaseActivity:doProcessJobTimeout");
        if (view_state == Control_View_State.Get_Device_Status) {
            SDKLog.c(" doProcessJobTimeout == Get_Device_Status view_state=" + view_state.ordinal());
            network_state = Network_State.Stat_Get_Status_Fail;
            bGetStatusOK = false;
        }
        else  if (view_state == Control_View_State.Check_Device_Owner) {
            SDKLog.c(" doProcessJobTimeoutview_state == Check_Device_Owner view_state=" + view_state.ordinal());
            network_state = Network_State.Stat_Get_Owner_Fail;
            view_state = Control_View_State.Get_Device_Status;
            bGetStatusOK = false;
        }
        else {
            setDeviceOffline();
        }

        handlerNice.sendEmptyMessage(ActionKey.UPDATE_UI_BY_DEVICE.ordinal());
    }

    /**
     * With no phone network, the first check after returning from background clears the flag and
     * retries through checkConnectFromBackgroundThread with 5000; any later check goes offline.
     * With network, device status is read directly on the main thread, or posted as
     * CHECK_DEVICE_CONTROL from other threads.
     */
    public void doCheckDeviceNetworkStatus(){
        SDKLog.c(" doCheckDeviceNetworkStatus");
        if (!checkNetwork(this)) {
            if (bEnterBackground) {
                bEnterBackground = false;
                checkConnectFromBackgroundThread(5000);
            }
            else {
                view_state = Control_View_State.Phone_Offline;
                SDKLog.c(" doCheckDeviceNetworkStatus::showNoneNetworkAndBackMainPage");
                showNoneNetworkAndBackMainPage();
            }
            return;
        }

        bPhoneOnline = true;

        updateUIByDevice();

        if (mLEGEEDevice.isDeviceOnline()) {
            SDKLog.c(" mLEGEEDevice.isDeviceOnline()");
            if (Looper.myLooper() == Looper.getMainLooper()) {
                getStatusOfDevice();
            }
            else{
                handlerNice.sendEmptyMessage(ActionKey.CHECK_DEVICE_CONTROL.ordinal());
            }
        } else {
            view_state = Control_View_State.Device_Offline;
            handlerNice.sendEmptyMessage(ActionKey.SHOW_DEVICE_DISCONNECT.ordinal());
        }
    }

    /**
     * Restarts the state machine at the network-status check.
     */
    public void autoRetryConnect() {
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }
}
