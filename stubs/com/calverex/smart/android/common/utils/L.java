// Stand-in for the vendor home/user/device SDK (not served by any registry): debug log.
package com.calverex.smart.android.common.utils;

import android.util.Log;

public class L {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
