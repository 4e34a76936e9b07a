/*
 * Variant for NiceControlModuleBaseActivity that refreshes the UI instead of showing disconnect or
 * no-network dialogs. Its timeout handling only records a status or owner failure in
 * network_state; it neither changes view_state nor posts a UI update.
 */
package com.ixtetia.legee7;

import android.util.Log;

public class NoShowDialogBaseActivity extends NiceControlModuleBaseActivity {

    @Override
    protected void showDisconnectDialog(String message) {
        if (message != null)
            Log.d("8888", " showDisconnectDialog" + message);
        updateUIByDevice();
    }

    @Override
    public void showNoneNetworkAndBackMainPage() {
        Log.d("8888", " showNoneNetworkAndBackMainPage");
        m_app.bNoneNetworkBack = true;
        bPhoneOnline = false;
        updateUIByDevice();
    }

    @Override
    public void doProcessJobTimeout() {
        Log.d("8888", " NiceControlModuleBaseActivity:doProcessJobTimeout");
        if (view_state == Control_View_State.Get_Device_Status) {
            network_state = Network_State.Stat_Get_Status_Fail;
        } else if (view_state == Control_View_State.Check_Device_Owner) {
            network_state = Network_State.Stat_Get_Owner_Fail;
        }
    }
}
