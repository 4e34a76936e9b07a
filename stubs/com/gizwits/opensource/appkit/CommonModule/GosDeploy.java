// Stand-in for the Gizwits open-source app kit's deployment settings (com.gizwits.opensource.appkit,
// not served by a registry): the settings the app reads, fixed for this app. Anonymous login is on
// (it is the only way the app signs in to the device cloud), the module-type list is off, and no
// product key is configured.
package com.gizwits.opensource.appkit.CommonModule;

import java.util.ArrayList;
import java.util.List;

public class GosDeploy {
    public static boolean setAnonymousLogin() {
        return true;
    }

    /**
     * 0 would open the module-type list before onboarding; 1 goes straight to the ready screen.
     */
    public static int setModuleSelectOn() {
        return 1;
    }

    public static List<String> setProductKeyList() {
        return new ArrayList<String>();
    }
}
