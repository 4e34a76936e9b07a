// Stand-in for the Gizwits device SDK's device handle (com.gizwits.gizwifisdk, not served by a
// registry). It is made for a device that discovery reported (didDiscovered carries it), keeps the
// listener and the subscription the app sets, and answers a subscription request through that
// listener. What the device itself says reaches the app only through the listener. It travels in an
// Intent as a Parcelable (its identity and state; not the listener or the subscription).
package com.gizwits.gizwifisdk.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

public class GizWifiDevice implements Parcelable {
    public static final Creator<GizWifiDevice> CREATOR = new Creator<GizWifiDevice>() {
        @Override
        public GizWifiDevice createFromParcel(Parcel in) {
            return new GizWifiDevice(in.readString(), in.readString(), in.readString(), in.readInt() != 0,
                    GizWifiDeviceNetStatus.valueOf(in.readString()));
        }

        @Override
        public GizWifiDevice[] newArray(int size) {
            return new GizWifiDevice[size];
        }
    };

    private final String macAddress;
    private final String did;
    private final String ipAddress;
    private final boolean lan;
    private final GizWifiDeviceNetStatus netStatus;
    private GizWifiDeviceListener listener;
    private boolean subscribed;

    public GizWifiDevice(String macAddress, String did, String ipAddress, boolean lan, GizWifiDeviceNetStatus netStatus) {
        this.macAddress = macAddress;
        this.did = did;
        this.ipAddress = ipAddress;
        this.lan = lan;
        this.netStatus = netStatus;
    }

    public String getDid() {
        return did;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public GizWifiDeviceNetStatus getNetStatus() {
        return netStatus;
    }

    public boolean isLAN() {
        return lan;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setListener(GizWifiDeviceListener listener) {
        this.listener = listener;
    }

    public void setSubscribe(boolean subscribe) {
        setSubscribe(null, subscribe);
    }

    /**
     * Keeps the new subscription and answers it on the main thread through the device listener.
     */
    public void setSubscribe(String productSecret, final boolean subscribe) {
        subscribed = subscribe;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didSetSubscribe(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiDevice.this, subscribe);
                }
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(macAddress);
        out.writeString(did);
        out.writeString(ipAddress);
        out.writeInt(lan ? 1 : 0);
        out.writeString(netStatus.name());
    }
}
