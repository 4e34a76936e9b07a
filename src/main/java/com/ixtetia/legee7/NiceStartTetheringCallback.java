/*
 * Callback contract reporting whether starting a hotspot succeeded or failed.
 */
package com.ixtetia.legee7;

/**
 * 开启热点
 * 重写热点和执行过程的回调
 */
public abstract class NiceStartTetheringCallback {

    public abstract void onTetheringStarted();

    public abstract void onTetheringFailed();
}
