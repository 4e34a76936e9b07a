// Stand-in for the Gizwits device SDK's result codes (com.gizwits.gizwifisdk, not served by a registry):
// the codes the app tests for, plus the two that the stand-in SDK answers with when no cloud or no
// device replies.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiErrorCode {
    GIZ_SDK_SUCCESS,
    GIZ_SDK_CONNECTION_TIMEOUT,
    GIZ_SDK_CONNECTION_CLOSED,
    GIZ_SDK_DEVICE_CONFIG_TIMEOUT,
    GIZ_SDK_DEVICE_CONFIG_IS_RUNNING,
    GIZ_SDK_OTHERWISE
}
