// Stand-in for the Gizwits device SDK's push-service kinds (com.gizwits.gizwifisdk, not served by a
// registry).
package com.gizwits.gizwifisdk.enumration;

public enum GizPushType {
    GizPushJiGuang
}
