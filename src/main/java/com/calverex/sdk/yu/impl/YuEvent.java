/*
 * Posts Yu channel device events through BaseEventSender.send. dpUpdate first merges the incoming
 * dps JSON into the cached device bean and stamps each changed key with the current time, then
 * sends a dps update event. onlineEvent only sends an online-status event. Both are static and
 * hold no state of their own.
 */
package com.calverex.sdk.yu.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.base.event.BaseEventSender;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.interior.event.DeviceDpsUpdateEventModel;
import com.calverex.smart.interior.event.DeviceOnlineStatusEventModel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class YuEvent extends BaseEventSender {
    public static void dpUpdate(String devId, String dp) {
        //更新devManager中设备缓存
        cacheDps(devId, dp);
        DeviceDpsUpdateEventModel deviceDpsUpdateEventModel = new DeviceDpsUpdateEventModel();
        deviceDpsUpdateEventModel.setDevId(devId);
        deviceDpsUpdateEventModel.setDps(dp);
        // Sent after cacheDps, so code that reads the device cache on this event already sees the
        // merged values.
        send(deviceDpsUpdateEventModel);
    }

    public static void onlineEvent(String devId, boolean isOnline) {
        DeviceOnlineStatusEventModel model = new DeviceOnlineStatusEventModel();
        model.setDevId(devId);
        model.setOnline(isOnline);
        send(model);
    }

    private static void cacheDps(String devId, String dps) {
        // Without the device plugin the cache is left alone, but the event is still sent.
        IThingDevicePlugin thingDevicePlugin = PluginManager.service(IThingDevicePlugin.class);
        if (null == thingDevicePlugin) {
            return;
        }
        DeviceRespBean deviceRespBean = thingDevicePlugin.getDevListCacheManager().getDevRespBean(devId);
        // Devices not cached, or cached with a null dps map, are not updated; no dps map is
        // created for them.
        if (null == deviceRespBean || null == deviceRespBean.getDps()) {
            return;
        }

        // Parsed into a LinkedHashMap to keep the key order of the incoming JSON; a null or empty
        // result leaves the cache unchanged.
        LinkedHashMap<String, Object> dpsMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>(){});
        if(null != dpsMap && dpsMap.size() > 0){

            //因为devicebean中的dps为map
            deviceRespBean.getDps().putAll(dpsMap);

            //同步更新dpsTime
            Map<String, Long> dpsTimeMap = deviceRespBean.getDpsTime();
            // The timestamp map is created the first time a device gets an update.
            if(null == dpsTimeMap){
                dpsTimeMap = new HashMap<>();
                deviceRespBean.setDpsTime(dpsTimeMap);
            }
            // One timestamp covers the whole update: {"1":true,"2":5} stamps both keys "1" and "2"
            // with the same millisecond value.
            long currentTimeMills = System.currentTimeMillis();
            for(String key: dpsMap.keySet()){
                dpsTimeMap.put(key, currentTimeMills);
            }
        }
    }
}
