// Stand-in for the Gizwits device SDK's onboarding modes (com.gizwits.gizwifisdk, not served by a
// registry): the app only uses soft-AP onboarding.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiConfigureMode {
    GizWifiSoftAP
}
