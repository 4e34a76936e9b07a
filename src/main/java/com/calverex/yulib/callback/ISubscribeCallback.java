/*
 * Callbacks for subscription outcome, arriving topic data, remote unmatching, and coded errors.
 */
package com.calverex.yulib.callback;

public interface ISubscribeCallback {
    void onSubscribeResult(boolean suc);
    void onArrive(String topicName, byte[] data);
    void onRemoteUnmatched(String topicName);
    void onError(int code, String msg);
}
