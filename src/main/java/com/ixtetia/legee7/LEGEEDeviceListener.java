/*
 * Callback base class whose hooks for device data, subscription, network status, device state, map
 * loading and job timeout all have empty bodies, so a subclass overrides only the events it
 * handles. Load_Map_State reports how a map load ended.
 */
package com.ixtetia.legee7;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.concurrent.ConcurrentHashMap;

public class LEGEEDeviceListener {
    public enum Load_Map_State
    {
        Load_Map_Success,
        Load_Map_Error,
        Load_Map_Cancel,
    }

    public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn)
    {

    }

    public void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed)
    {

    }

    /**
     * Unlike the data and subscribe hooks, this one receives the LEGEE wrapper rather than a raw
     * GizWifiDevice.
     */
    public void didUpdateNetStatus(LEGEE device, GizWifiDeviceNetStatus netStatus, GizWifiDeviceNetStatus lastStatus)
    {

    }

    public  void deviceStateUpdate(LEGEE.Device_State state)
    {

    }

    public  void loadStaticMapUpdate(Load_Map_State state)
    {

    }


    public  void loadZoneMapUpdate(Load_Map_State state)
    {

    }


    public  void doJobTimeoutUpdate(Nice7ControlModuleBaseActivity.Control_View_State state)
    {

    }

}
