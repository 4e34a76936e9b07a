// Stand-in for the Gizwits device SDK's logger (com.gizwits.gizwifisdk, not served by a registry):
// writes to the Android log.
package com.gizwits.gizwifisdk.log;

import android.util.Log;

public class SDKLog {
    public static void c(String message) {
        Log.d("SDKLog", message);
    }
}
