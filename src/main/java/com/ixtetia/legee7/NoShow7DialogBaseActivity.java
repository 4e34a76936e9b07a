/*
 * Replaces the base control activity's disconnect and no-network dialogs with a UI refresh from
 * device state. On a job timeout it records a status or owner failure by view state, sends an
 * owner timeout back to the status step, marks the device offline in any other state, and always
 * posts UPDATE_UI_BY_DEVICE to handlerNice.
 */
package com.ixtetia.legee7;

import android.util.Log;

import com.gizwits.gizwifisdk.log.SDKLog;

public class NoShow7DialogBaseActivity extends Nice7ControlModuleBaseActivity{

    @Override
    protected void showDisconnectDialog(String message) {
        if(message != null)
            Log.d("Nice7", " showDisconnectDialog"+message);
        updateUIByDevice();
    }

    @Override
    public void showNoneNetworkAndBackMainPage(){
        Log.d("Nice7", " showNoneNetworkAndBackMainPage");
        m_app.bNoneNetworkBack = true;
        bPhoneOnline = false;
        // The UI refresh is skipped when checkSessionAndBackLogin handles the session.
        if (checkSessionAndBackLogin())
            return;

        updateUIByDevice();
    }

    @Override
    public void doProcessJobTimeout() {
        SDKLog.c( " NiceControlModuleBaseActivity:doProcessJobTimeout");
        if(view_state == Control_View_State.Get_Device_Status){
            SDKLog.c( " doProcessJobTimeout == Get_Device_Status view_state="+view_state.ordinal());
            network_state = Network_State.Stat_Get_Status_Fail;
            bGetStatusOK=false;
        }else if(view_state == Control_View_State.Check_Device_Owner){
            SDKLog.c( " doProcessJobTimeoutview_state == Check_Device_Owner view_state="+view_state.ordinal());
            network_state = Network_State.Stat_Get_Owner_Fail;
            view_state = Control_View_State.Get_Device_Status;
            bGetStatusOK = false;
        }else{
            setDeviceOffline();
        }
        handlerNice.sendEmptyMessage(ActionKey.UPDATE_UI_BY_DEVICE.ordinal());
    }

}
