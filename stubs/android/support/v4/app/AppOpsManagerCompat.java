// Stand-in for the old support library's AppOpsManagerCompat (android.support.v4.app, not served by
// Maven Central), which AndPermission 1.1.2 calls to check a granted permission's app op: passed on
// to androidx.core.
package android.support.v4.app;

import android.content.Context;

public class AppOpsManagerCompat {
    public static String permissionToOp(String permission) {
        return androidx.core.app.AppOpsManagerCompat.permissionToOp(permission);
    }

    public static int noteProxyOp(Context context, String op, String proxiedPackageName) {
        return androidx.core.app.AppOpsManagerCompat.noteProxyOp(context, op, proxiedPackageName);
    }
}
