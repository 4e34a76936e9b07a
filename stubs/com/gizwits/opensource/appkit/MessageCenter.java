// Stand-in for the Gizwits open-source app kit's MessageCenter (com.gizwits.opensource.appkit, not
// served by a registry), which starts the device SDK for the chosen cloud region. The stand-in SDK
// (GizWifiSDK) needs no start, so _init has nothing to do.
package com.gizwits.opensource.appkit;

import android.content.Context;

public class MessageCenter {
    private static MessageCenter instance;

    public static synchronized MessageCenter getInstance(Context context) {
        if (instance == null) {
            instance = new MessageCenter();
        }
        return instance;
    }

    public void _init(Context context) {
    }
}
