// Stand-in for the Gizwits device SDK's device connection states (com.gizwits.gizwifisdk, not served
// by a registry).
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiDeviceNetStatus {
    GizDeviceOffline,
    GizDeviceOnline,
    GizDeviceControlled
}
