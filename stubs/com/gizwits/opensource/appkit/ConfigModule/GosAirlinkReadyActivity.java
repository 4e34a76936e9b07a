// Stand-in for the Gizwits open-source app kit's Airlink-ready screen (com.gizwits.opensource.appkit,
// not served by a registry), which asks the user to put the device into one-key configuration mode.
// The smallest working form: a plain screen that Back closes.
package com.gizwits.opensource.appkit.ConfigModule;

import android.app.Activity;

public class GosAirlinkReadyActivity extends Activity {
}
