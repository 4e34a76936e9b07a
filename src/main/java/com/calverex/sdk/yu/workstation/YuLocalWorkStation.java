/*
 * Implements the transport over YuNative, initializing the native entity once per process through
 * a static flag and using "yu/local/<yuId>" for both sending and receiving. It also maps
 * transport-level remote node ids to the client ids seen in their sync messages, so that an
 * onRemoteUnmatched event can take that peer's devices offline.
 */
package com.calverex.sdk.yu.workstation;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.yu.bean.YuMessage;
import com.calverex.smart.android.common.utils.L;
import com.calverex.yulib.YuNative;
import com.calverex.yulib.callback.ISendCallback;
import com.calverex.yulib.callback.ISubscribeCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class YuLocalWorkStation extends AbsYuWorkStation {
    private final String TAG = "Yu_J_YuLocalWorkStation";
    private final int VERSION = 1;

    private Map<String, String> nodeMap = new ConcurrentHashMap<>();
    /**
     * Static, so it is shared by every instance; once set, later starts skip native init and reuse
     * the entity created with the first starter's id and key.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public YuLocalWorkStation(String yuId, String yuKey, String clientId) {
        super(yuId, yuKey, clientId);
    }

    @Override
    public void start() {
        L.i(TAG, "init Yu local");
        // Check and init run under the class lock so concurrent start calls initialize the native
        // side once.
        synchronized (YuLocalWorkStation.class) {
            if (!initialized.get()) {
                YuNative.initYu();
                YuNative.newYuEntity(YU_ID, YU_KEY);
                initialized.set(true);
            }
        }
        super.start();
    }

    @Override
    void send(String topic, byte[] yuMessage, ISendCallback sendCallback) {
        // Before native init, send and subscribe fail with code 105.
        if (!initialized.get()) {
            if (sendCallback != null) {
                sendCallback.onError(105, "channel not inited");
            }
            return;
        }
        L.i(TAG, "send:[" + topic + "," + YU_ID + "]");
        YuNative.send(YU_ID, YU_KEY, topic, yuMessage, sendCallback);
    }

    @Override
    void subscribe(String topic, SubscribeCallback callback) {
        if (!initialized.get()) {
            if (callback != null) {
                callback.onError(105, "channel not inited");
            }
            return;
        }
        L.i(TAG, "subscribe:[" + topic + "," + YU_ID + "]");
        YuNative.subscribe(YU_ID, YU_KEY, topic, new ISubscribeCallback() {
            @Override
            public void onError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }

            @Override
            public void onArrive(final String remote_node_id, byte[] yuMessage) {
                if (callback != null) {
                    callback.onDataArrived(yuMessage, new DecryptCallback() {
                        @Override
                        public void onDecrypted(YuMessage yuMessage) {
                            // The first client id seen for a remote node is kept; later sync
                            // messages from that node do not overwrite it.
                            if (!TextUtils.isEmpty(remote_node_id) && !nodeMap.containsKey(remote_node_id)) {
                                nodeMap.put(remote_node_id, yuMessage.from);
                            }
                        }
                    });
                }
            }

            @Override
            public void onSubscribeResult(boolean isSuccess) {
                if (callback != null) {
                    callback.onSubscribeResult(isSuccess);
                }
            }

            @Override
            public void onRemoteUnmatched(String remote_node_id) {
                if (L.getLogStatus()) {
                    L.i(getTag(), "onRemoteUnmatched:" + remote_node_id + ",nodeMap=" + JSON.toJSONString(nodeMap));
                }
                // Only nodes learned through a sync message can be taken offline; unknown ids are
                // ignored.
                if (nodeMap.containsKey(remote_node_id)) {
                    offlineNode(nodeMap.remove(remote_node_id));
                }
            }
        });
    }

    @Override
    boolean unsubscribe(String topic) {
        if (!initialized.get()) {
            return false;
        }
        L.i(TAG, "unsubscribe:" + topic);
        return YuNative.unsubscribe(YU_ID, YU_KEY, topic);
    }

    @Override
    public void release() {
        // The base release runs first, while initialized is still true, so its clear broadcast and
        // unsubscribe still reach the native side; resetting the flag afterwards makes the next
        // start reinitialize.
        super.release();
        YuNative.release();
        initialized.set(false);
        nodeMap.clear();
    }

    @Override
    String getTopicOutPrefix() {
        // Same prefix in both directions, so the station receives its own messages, which the base
        // class drops by matching from against CLIENT_ID.
        return getTopicInPrefix();
    }

    @Override
    String getTag() {
        return TAG + "_Abs";
    }

    @Override
    String getTopicInPrefix() {
        return "yu/local/";
    }

    @Override
    int getVersion() {
        return VERSION;
    }

}
