// Stand-in for the old support library's ContextCompat (android.support.v4.content, not served by
// Maven Central), which AndPermission 1.1.2 calls to check a permission: passed on to androidx.core.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission);
    }
}
