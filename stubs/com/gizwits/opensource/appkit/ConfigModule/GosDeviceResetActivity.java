// Stand-in for the Gizwits open-source app kit's device-reset screen (com.gizwits.opensource.appkit,
// not served by a registry), which tells the user how to reset a device that was not found.
// The smallest working form: a plain screen that Back closes.
package com.gizwits.opensource.appkit.ConfigModule;

import android.app.Activity;

public class GosDeviceResetActivity extends Activity {
}
