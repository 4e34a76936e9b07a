// Stand-in for the Gizwits open-source app kit's module-type list (com.gizwits.opensource.appkit, not
// served by a registry), where the user picks the device's Wi-Fi module before onboarding.
// The smallest working form: a plain screen that Back closes.
package com.gizwits.opensource.appkit.ConfigModule;

import android.app.Activity;

public class GosModeListActivity extends Activity {
}
