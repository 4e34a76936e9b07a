// Stand-in for the vendor home/user/device SDK (not served by any registry): a device of a home as the cloud
// knows it. The stand-in creates one when pairing succeeds; dps and meta start empty and hold
// only what a caller puts there (what the robot reported is not invented here).
package com.calverex.smart.sdk.bean;

import com.calverex.smart.interior.device.bean.CommunicationEnum;

import java.util.HashMap;
import java.util.Map;

public class DeviceBean {
    public String devId;
    public String name;
    public String verSw;
    private final String uuid;
    private final Map<String, Object> dps = new HashMap<>();
    private final Map<String, Object> meta = new HashMap<>();
    private long devAttribute;
    private boolean cloudOnline;
    private boolean bleOnline;

    public DeviceBean(String devId, String name, String uuid) {
        this.devId = devId;
        this.name = name;
        this.uuid = uuid;
    }

    public String getDevId() {
        return devId;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public long getDevAttribute() {
        return devAttribute;
    }

    public void setDevAttribute(long devAttribute) {
        this.devAttribute = devAttribute;
    }

    /** No device is reached over the local network here. */
    public Boolean getIsLocalOnline() {
        return false;
    }

    public boolean isCloudOnline() {
        return cloudOnline;
    }

    public void setCloudOnline(boolean cloudOnline) {
        this.cloudOnline = cloudOnline;
    }

    public boolean getCommunicationOnline(CommunicationEnum type) {
        return type == CommunicationEnum.BLE && bleOnline;
    }

    public void setBleOnline(boolean bleOnline) {
        this.bleOnline = bleOnline;
    }

    public void setVerSw(String verSw) {
        this.verSw = verSw;
    }
}
