/*
 * Loads the native libraries once when the class is first used, then exposes static native entry
 * points that create an entity, publish and subscribe to topics, unsubscribe, and release.
 */
package com.calverex.yulib;

import com.calverex.yulib.callback.ISendCallback;
import com.calverex.yulib.callback.ISubscribeCallback;

public class YuNative {
    static {
        // The C++ runtime and the two serialization and transport libraries are loaded ahead of
        // yulib.
        System.loadLibrary("c++_shared");
        System.loadLibrary("fastcdr");
        System.loadLibrary("fastrtps");
        System.loadLibrary("yulib");
    }

    public static native void initYu();
    public static native void newYuEntity(String yuIdentity,String pkgName);
    /**
     * Delivery results come back through iSendCallback.
     */
    public static native void send(String yuIdentity, String topicName,String pkgName,byte[] buffer,ISendCallback iSendCallback);
    public static native void subscribe(String yuIdentity, String topicName,String pkgName,ISubscribeCallback iSubscribeCallback);
    public static native boolean unsubscribe(String yuIdentity, String topicName,String pkgName);
    public static native void release();
}
