/*
 * Reacts to a lost phone network, lost device connectivity and timed-out device jobs by moving
 * view_state and network_state to offline values and posting ActionKey messages to handlerNice.
 * doCheckDeviceNetworkStatus checks the phone's network before the device's, then either queries
 * device status or reports the device disconnected. Before changing any state, the network-loss
 * and timeout handlers first give checkSessionAndBackLogin a chance to end the flow.
 * autoRetryConnect restarts the whole check by resetting view_state and calling processViewState.
 */
package com.ixtetia.legee7;

import android.os.Looper;
import android.util.Log;

import com.gizwits.gizwifisdk.log.SDKLog;

public class ShowFirstD8DialogBaseActivity extends Nice7ControlModuleBaseActivity {

    /**
     * This override shows no dialog: it only logs the message and refreshes the UI, and a null
     * message skips only the log line.
     */
    @Override
    protected void showDisconnectDialog(String strMessage)
    {
        if(strMessage != null)
            Log.d("Nice7", " showDisconnectDialog" + strMessage);

        updateUIByDevice();

    }



    @Override
    public void showNoneNetworkAndBackMainPage()
    {
        SDKLog.c("showFirstD8 showNoneNetworkAndBackMainPage");
        // Both flags are set before the session check, so they are recorded even when
        // checkSessionAndBackLogin ends the flow and the UI refresh is skipped.
        m_app.bNoneNetworkBack = true;
        bPhoneOnline = false;
        if(checkSessionAndBackLogin())
            return;
        updateUIByDevice();
    }

    @Override
    public void doProcessJobTimeout()
    {
        Log.d("Nice7", " ShowFirstD8DialogBaseActivity:doProcessJobTimeout");
        // When the session check returns true, no timeout state below is applied.
        if(checkSessionAndBackLogin())
            return;

        switch (view_state)
        {
            // A status-query timeout only records the failure; unlike the other handled states it
            // posts no disconnect message.
            case Get_Device_Status:
                //设置网路状态为连接超时
                network_state = Network_State.Stat_Get_Status_Fail;
                //设置view状态为网路断线
                view_state = Control_View_State.Device_Offline;
                break;
            case Check_Device_Owner:
                SDKLog.c("Nice7網路連線不穩定，請稍候再試。 ShowFirstD8DialogBaseActivity::doProcessJobTimeout" + "view_state == Check_Device_Owner view_state=" + view_state.ordinal());
                network_state = Network_State.Stat_Get_Owner_Fail;
                view_state = Control_View_State.Device_Offline;
                handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());
                break;
            // All map and combine-data queries share one outcome: mark the device offline and post
            // SHOW_DISCONNECT.
            case Quary_Static_Map:
            case Quary_Zone_Map:
            case Get_Zone_Map_Data:
            case Quary_Current_Map:
            case Get_Current_Map_Data:
            case Get_Combine_Data:
            case Get_Cleaning_Combine_Data:
            case Get_Static_Map_Data:
                //設備為斷線
                setDeviceOffline();
                SDKLog.c("Nice7網路連線不穩定，請稍候再試。 ShowFirstD8DialogBaseActivity::doProcessJobTimeout" + "view_state == Quary_Static_Map view_state=" + view_state.ordinal());
                handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());

                break;
            // A timeout in any other view state is ignored.
            default:
                break;
        }
    }

    @Override
    public void doCheckDeviceNetworkStatus()
    {

        SDKLog.c(" doCheckDeviceNetworkStatus");
        //先检查手机网路是否正常
        if(checkNetwork(this) == false)
        {
            // After the app returns from the background, the first failed check clears the flag
            // and schedules a delayed recheck (5000) instead of reporting no network at once.
            if(bEnterBackground)
            {
                bEnterBackground = false;
                checkConnectFromBackgroundThread(5000);
                return;
            }
            view_state = Control_View_State.Phone_Offline;
            SDKLog.c(" doCheckDeviceNetworkStatus::showNoneNetworkAndBackMainPage");
            showNoneNetworkAndBackMainPage();
            return;
        }
        // The phone is online from here on, so the UI is refreshed before the device itself is
        // checked.
        bPhoneOnline = true;
        updateUIByDevice();
        //先检查设备是否在线
        if(mLEGEEDevice.isDeviceOnline())
        {
            SDKLog.c(" mLEGEEDevice.isDeviceOnline()");
            // Off the main thread, the status query is handed to handlerNice as
            // CHECK_DEVICE_CONTROL instead of being called directly.
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                // Current Thread is Main Thread.
                getStatusOfDevice();
            }
            else
            {
                handlerNice.sendEmptyMessage(ActionKey.CHECK_DEVICE_CONTROL.ordinal());
            }


        }
        else
        {
            //显示设备网路不通
            view_state = Control_View_State.Device_Offline;
            handlerNice.sendEmptyMessage(ActionKey.SHOW_DEVICE_DISCONNECT.ordinal());
        }
    }

    @Override
    public void autoRetryConnect()
    {
        // The state is reset before processViewState so that it starts again from the device
        // network check.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState(); //回头重新检查设备
    }

}
