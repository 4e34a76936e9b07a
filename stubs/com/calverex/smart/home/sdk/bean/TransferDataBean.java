// Stand-in for the vendor home/user/device SDK (not served by any registry): one block of stream data sent by
// a robot. Only a caller (a test) creates these; the stand-in never does.
package com.calverex.smart.home.sdk.bean;

public class TransferDataBean {
    private final String devId;
    private final byte[] data;

    public TransferDataBean(String devId, byte[] data) {
        this.devId = devId;
        this.data = data;
    }

    public String getDevId() {
        return devId;
    }

    public byte[] getData() {
        return data;
    }
}
