// Stand-in for the Gizwits open-source app kit's Wi-Fi change receiver (com.gizwits.opensource.appkit,
// not served by a registry). The screens that register it watch the joined network themselves (they
// poll NetUtils.getCurentWifiSSID), so it only logs the Wi-Fi state changes it receives.
package com.gizwits.opensource.appkit.ConfigModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GosWifiChangeReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GosWifiChangeReciver", intent.getAction());
    }
}
