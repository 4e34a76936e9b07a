/*
 * Runs Yu messaging over the app's shared MQTT connection. send publishes a payload to a topic.
 * subscribe first registers an intercept listener on the device plugin's retain channel and then
 * subscribes to the topic. unsubscribe unregisters that listener and, when connected, drops the
 * topic. The MQTT server is looked up once through the plugin manager and cached. Incoming
 * messages whose data id starts with the inbound prefix are passed to the subscribe callback.
 */
package com.calverex.sdk.yu.workstation;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.NetworkUtil;
import com.calverex.smart.android.mqtt.IThingMqttInterceptListener;
import com.calverex.smart.android.mqtt.MqttMessageBean;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.api.IThingMqttPlugin;
import com.calverex.smart.interior.mqtt.IMqttServer;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.yulib.callback.ISendCallback;

public class YuMqttWorkStation extends AbsYuWorkStation {
    private final String TAG = "Yu_J_YuMqttWorkStation";

    private final int VERSION = 1;

    /**
     * Cached by getMqttServer. It stays null until the MQTT plugin can supply a server, so every
     * later call tries the lookup again.
     */
    private IMqttServer mqttServer;

    /**
     * Holds at most one listener, the one from the latest subscribe call; unsubscribe unregisters
     * it but leaves the field set.
     */
    private IThingMqttInterceptListener mqttInterceptListener;

    public YuMqttWorkStation(String yuId, String yuKey, String clientId) {
        super(yuId, yuKey, clientId);
    }

    @Override
    public void start(){
        super.start();
    }

    @Override
    void send(String path, byte[] payload, ISendCallback callback) {
        L.i(TAG, "send with topic:" + path);
        // The checks run in a fixed order: network, then server, then real connection. The first
        // failure reports -1 with its own message and returns without publishing.
        if (!NetworkUtil.networkAvailable(ThingSmartSdk.getApplication())) {
            if (callback != null) callback.onError(-1, "Network not available");
            return;
        }
        IMqttServer mqttServer = getMqttServer();
        if (mqttServer == null) {
            if (callback != null) callback.onError(-1, "MqttServer is null");
            return;
        }
        if (!mqttServer.isRealConnect()) {
            if (callback != null) callback.onError(-1, "MqttServer is not real connect");
            return;
        }
        mqttServer.publish(path, payload, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                // Publish failures are collapsed to code -1, and the original code is kept in the
                // text, for example "500/timeout". A null callback silently drops both outcomes.
                if (callback != null) callback.onError(-1, code + "/" + error);
            }

            @Override
            public void onSuccess() {
                if (callback != null) callback.onSuccess();
            }
        });
    }

    @Override
    void subscribe(String path, SubscribeCallback callback) {
        L.i(TAG, "subscribe topic:" + path);
        IMqttServer mqttServer = getMqttServer();
        if (mqttServer == null) {
            if (callback != null) callback.onError(-1, "MqttServer is null");
            return;
        }

        // mqtt 连接检测
        if (!mqttServer.isRealConnect()) {
            // Polls up to 5 times, sleeping 50, 100, 150, 200 and 250 ms, so the calling thread
            // blocks for at most 750 ms. An interrupted sleep is only printed and the loop carries
            // on.
            int delayCount = 0;
            while (!mqttServer.isRealConnect() && delayCount < 5) {
                delayCount++;
                long delay = delayCount * 50L;
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!mqttServer.isRealConnect()) {
                if (callback != null) callback.onError(-1, "MqttServer is not real connect");
                return;
            }
        }
        // Without the device plugin no listener is registered, but the topic is still subscribed
        // below, and no data reaches the callback through this path.
        IThingDevicePlugin devicePlugin = PluginManager.service(IThingDevicePlugin.class);
        if (devicePlugin != null) {
            // Each subscribe replaces this field, and the listener it held before is
            // unregistered first.
            if (mqttInterceptListener != null) {
                devicePlugin.getMqttChannelInstance().unRegisterMqttRetainChannelListener(mqttInterceptListener);
            }
            mqttInterceptListener = new IThingMqttInterceptListener() {
                @Override
                public boolean onMessageIntercept(MqttMessageBean mqttMessageBean) {
                    if (mqttMessageBean != null && mqttMessageBean.getDataId() != null) {
                        // For example, a data id of "yu/mb/in/42" matches. The return value
                        // reports only the prefix match, even when there is no callback or no
                        // data.
                        boolean isYuMessage = mqttMessageBean.getDataId().startsWith(getTopicInPrefix());
                        if (isYuMessage && callback != null) {
                            JSONObject jsonObject = mqttMessageBean.getData();
                            if (jsonObject != null) {
                                // The "data" field is read as bytes by fastjson, and the second
                                // argument is always null here.
                                callback.onDataArrived(jsonObject.getBytes("data"), null);
                            }
                        }
                        return isYuMessage;
                    }
                    return false;
                }

                @Override
                public void onMessageReceived(MqttMessageBean mqttMessageBean) {

                }
            };
            devicePlugin.getMqttChannelInstance().registerMqttRetainChannelListener(mqttInterceptListener);
        }
        // Subscription success is reported as onSubscribeResult(true). Errors are mapped to -1
        // with a "subscribe error: " prefix, and the code is only logged.
        mqttServer.subscribe(path, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                L.i(TAG, "mqtt subscribe failed: " + code + ", " + error);
                if (callback != null) callback.onError(-1, "subscribe error: " + error);
            }

            @Override
            public void onSuccess() {
                L.i(TAG, "mqtt subscribe success");
                if (callback != null) callback.onSubscribeResult(true);
            }
        });
    }

    @Override
    boolean unsubscribe(String path) {
        L.i(TAG, "unsubscribe topic:" + path);
        IThingDevicePlugin devicePlugin = PluginManager.service(IThingDevicePlugin.class);
        if (devicePlugin != null) {
            devicePlugin.getMqttChannelInstance().unRegisterMqttRetainChannelListener(mqttInterceptListener);
        }
        if (NetworkUtil.networkAvailable(ThingSmartSdk.getApplication())) {
            IMqttServer mqttServer = getMqttServer();
            if (mqttServer != null && mqttServer.isRealConnect()) {
                mqttServer.unSubscribe(path, null);
                return true;
            }
        }
        return false;
    }

    private IMqttServer getMqttServer(){
        if (mqttServer == null) {
            IThingMqttPlugin mqttPlugin = PluginManager.service(IThingMqttPlugin.class);
            if (mqttPlugin != null) {
                mqttServer = mqttPlugin.getMqttServerInstance();
            }
        }
        return mqttServer;
    }

    @Override
    String getTopicOutPrefix() {
        return "yu/mb/out/";
    }

    @Override
    String getTopicInPrefix() {
        // This is the prefix the intercept listener compares data ids against.
        return "yu/mb/in/";
    }

    @Override
    int getVersion() {
        return VERSION;
    }

    @Override
    String getTag() {
        // Differs from TAG, which is used for this class's own log lines.
        return "Yu_J_YuMqttWorkStation_Abs";
    }
}
