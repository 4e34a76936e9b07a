/*
 * Base activity that funnels device callbacks into overridable hook methods. Two listener objects,
 * one for the LEGEE device wrapper and one for the GizWifi SDK device, each forward every callback
 * to a same-named method of the enclosing activity. A subclass therefore overrides one method and
 * receives the event from whichever listener is registered with the device. Apart from logging
 * received data, every hook here does nothing.
 */
package com.ixtetia.legee7;

import android.util.Log;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

import java.util.concurrent.ConcurrentHashMap;

public class ControlBase extends EltadorBaseActivity {
    /**
     * Log tag used when data arrives in didReceiveData.
     */
    public static final String LOGCAT = "8888";

    /**
     * Device wrapper kept for subclasses; nothing in this class assigns it, so it stays null until
     * a subclass sets it.
     */
    protected LEGEE mLEGEEDevice;
    private Toast mToast;

    public ControlBase() {
    }

    /**
     * Adapter for LEGEE events. Subscribe, data and net-status callbacks share their targets with
     * the SDK listener below, so both sources reach the same override; the last four events arrive
     * only through this listener.
     */
    public LEGEEDeviceListener legeeDeviceListener = new LEGEEDeviceListener() {
        public void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
            ControlBase.this.didSetSubscribe(result, device, isSubscribed);
        }

        public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
            ControlBase.this.didReceiveData(result, device, dataMap, sn);
        }

        public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
            ControlBase.this.didUpdateNetStatus(device, netStatus);
        }

        public void deviceStateUpdate(LEGEE.Device_State deviceState) {
            ControlBase.this.deviceStateUpdate(deviceState);
        }

        public void doJobTimeoutUpdate(Nice7ControlModuleBaseActivity.Control_View_State mode) {
            ControlBase.this.doJobTimeoutUpdate(mode);
        }

        public void loadStaticMapUpdate(LEGEEDeviceListener.Load_Map_State isFailed) {
            ControlBase.this.loadStaticMapUpdate(isFailed);
        }

        public void loadZoneMapUpdate(LEGEEDeviceListener.Load_Map_State isFailed) {
            ControlBase.this.loadZoneMapUpdate(isFailed);
        }
    };

    /**
     * Adapter for the SDK's own device listener; hardware-info and custom-info results reach the
     * activity only through this one.
     */
    public GizWifiDeviceListener gizWifiDeviceListener = new GizWifiDeviceListener() {
        public void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
            ControlBase.this.didSetSubscribe(result, device, isSubscribed);
        }

        public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
            ControlBase.this.didReceiveData(result, device, dataMap, sn);
        }

        public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) {
            ControlBase.this.didGetHardwareInfo(result, device, hardwareInfo);
        }

        public void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {
            ControlBase.this.didSetCustomInfo(result, device);
        }

        public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
            ControlBase.this.didUpdateNetStatus(device, netStatus);
        }
    };

    /**
     * Empty default hooks; a subclass overrides only the events it needs, and an unoverridden
     * event is silently dropped.
     */
    protected void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {

    }

    /**
     * Logs every arrival before the result check, whatever the error code; an override that skips
     * calling super also skips this log line.
     */
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        Log.d(LOGCAT, "LegeeBase::接收到数据");
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {

        }
    }

    protected void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) {

    }

    protected void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {

    }

    protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {

    }

    /**
     * LEGEE-only hooks, reached solely through legeeDeviceListener and empty by default.
     */
    public void deviceStateUpdate(LEGEE.Device_State deviceState) {
    }

    public void doJobTimeoutUpdate(Nice7ControlModuleBaseActivity.Control_View_State mode) {
    }

    public void loadStaticMapUpdate(LEGEEDeviceListener.Load_Map_State isFailed) {
    }

    public void loadZoneMapUpdate(LEGEEDeviceListener.Load_Map_State isFailed) {
    }

    /**
     * Shows nothing here and ignores the text; any visible message depends on a subclass override.
     */
    public void myToast(String text) {

    }
}
