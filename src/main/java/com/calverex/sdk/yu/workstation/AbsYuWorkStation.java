/*
 * Keeps a shared view of which peer clients hold which devices by exchanging AES-GCM-encrypted
 * JSON messages over topics built from the Yu id. start() subscribes to the receive topic, and a
 * successful subscription broadcasts a "clear_and_add" sync. Each incoming sync or report then
 * updates deviceMap (remote device id to the set of peer client ids holding it) and notifies
 * listeners. Devices this station owns are kept in localDevs, filled from info providers and
 * onlineStatusReport, and are skipped by listener notifications. Subclasses supply the transport
 * (send, subscribe, unsubscribe), topic prefixes, tag and version. release() broadcasts a "clear",
 * stops incoming handling and empties all state.
 */
package com.calverex.sdk.yu.workstation;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.yu.api.IYuWorkStation;
import com.calverex.sdk.yu.api.bean.YuChannelDevStatusBean;
import com.calverex.sdk.yu.bean.YuMessage;
import com.calverex.sdk.yu.helper.SeqHelper;
import com.calverex.sdk.yu.helper.YuMessageHelper;
import com.calverex.sdk.yu.helper.YuSendTimeoutHelper;
import com.calverex.smart.android.common.utils.AesGcmUtil;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.MD5Util;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.yulib.callback.ISendCallback;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbsYuWorkStation implements IYuWorkStation {
    /**
     * Target value meaning every peer; an incoming message is handled only if its target is this
     * value or CLIENT_ID.
     */
    private final String TARGET_ALL = "all";
    protected final String YU_ID;
    protected final String YU_KEY;
    protected final String CLIENT_ID;
    /**
     * AES key built from the UTF-8 bytes of yuKey, cut to or zero-filled up to 16 bytes; a 10-byte
     * key fills bytes 0..9 and a 20-byte key uses only its first 16.
     */
    private final byte[] securityKey;
    private final YuSendTimeoutHelper timeoutHelper;
    private final SeqHelper seqHelper;
    private final String topic_send_broadcast;
    private final String topic_send_unicast;
    private final String topic_receive_broadcast;
    private final List<IInfoProvider> providerList = new CopyOnWriteArrayList<>();
    private final List<IInfoChangedListener> listenerList = new CopyOnWriteArrayList<>();
    /**
     * Remote device id to the client ids currently reporting it online; a device counts as online
     * while its set is non-empty, and empty sets are removed.
     */
    private final Map<String, Set<String>> deviceMap = new ConcurrentHashMap<>();
    /**
     * Devices this station reports itself; notifyOnlineStatusChanged and notifyDpsChanged skip
     * them, and dpsReport only sends for them.
     */
    private final Set<String> localDevs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Set by start and cleared in release; onDataArrive drops everything while false, and send
     * rejects only calls that carry a callback.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);


    abstract String getTopicOutPrefix();

    abstract String getTopicInPrefix();

    abstract String getTag();

    abstract int getVersion();

    abstract void send(String topic, byte[] data, ISendCallback callback);

    abstract void subscribe(String topic, SubscribeCallback callback);

    abstract boolean unsubscribe(String topic);


    /**
     * The topic prefix methods run here, before subclass field initializers, so their results must
     * not depend on subclass instance fields.
     */
    AbsYuWorkStation(String yuId, String yuKey, String clientId) {
        this.YU_ID = yuId;
        this.YU_KEY = yuKey;
        securityKey = new byte[16];
        byte[] bytes = yuKey.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, securityKey, 0, Math.min(bytes.length, 16));
        // The hashed id goes into every outgoing message's from field and is what incoming
        // messages are matched against for self-filtering and targeting.
        this.CLIENT_ID = MD5Util.md5AsBase64For16(clientId);
        this.seqHelper = new SeqHelper(CLIENT_ID);
        this.timeoutHelper = new YuSendTimeoutHelper(CLIENT_ID);
        this.topic_send_broadcast = getTopicOutPrefix() + yuId;
        // Unicast shares the broadcast topic; a message reaches one peer only because receivers
        // filter on message.target.
        this.topic_send_unicast = this.topic_send_broadcast;
        this.topic_receive_broadcast = getTopicInPrefix() + yuId;
    }

    @Override
    public void start() {
        // running is set before subscribing so data arriving right after the subscription is not
        // dropped.
        running.set(true);
        subscribeTopic();
    }

    private void subscribeTopic() {
        subscribe(topic_receive_broadcast, new SubscribeCallback() {
            @Override
            public void onError(int code, String message) {
                L.d(getTag(), "receive error: " + code + ", message:" + message);
            }

            @Override
            public void onDataArrived(byte[] data, DecryptCallback decryptCallback) {
                onDataArrive(data, decryptCallback);
            }

            @Override
            public void onSubscribeResult(boolean result) {
                // Only a successful subscription triggers the initial sync; a failed one is not
                // retried here.
                if (result) {
                    sync();
                }
            }
        });
    }

    /**
     * Pipeline: decrypt, parse, drop own or foreign-targeted messages, reset sequence tracking on
     * 1000/1100, acknowledge 1101/1102, drop duplicates by seq, then dispatch on protocol.
     */
    private void onDataArrive(byte[] data, DecryptCallback decryptCallback) {
        if (!running.get()) {
            return;
        }
        byte[] decryptData = null;
        try {
            decryptData = AesGcmUtil.decryptBytesAppendedNonce2Bytes(securityKey, data, null);
        } catch (GeneralSecurityException e) {
            L.e(getTag(), "decrypt error");
            e.printStackTrace();
        }

        if (decryptData == null) {
            return;
        }

        YuMessage message = JSON.parseObject(decryptData, YuMessage.class);
        // Example: with CLIENT_ID "xyz", a message whose target is "abc" or whose from is "xyz" is
        // dropped.
        if (message == null || Objects.equals(message.from, CLIENT_ID) || !(Objects.equals(TARGET_ALL, message.target) || Objects.equals(CLIENT_ID, message.target))) {
            L.i(getTag(), "message drop");
            return;
        }

        // The reset comes before updateSeq below, so for these protocols SeqHelper's stored state
        // for the sender is cleared before this message's seq is checked.
        if (message.protocol == 1000 || message.protocol == 1100) {
            seqHelper.reset(message.from);
        }

        // 1101 and 1102 are acknowledged before the duplicate check, so a retransmitted copy still
        // gets an answer even though it is then dropped; the sender's 1100 handler passes that
        // answer to timeoutHelper.onResponse.
        if (message.protocol == 1101 || message.protocol == 1102) {
            nodeResponse(message);
        }

        if (!seqHelper.updateSeq(message.from, message.seq)) {
            if (L.getLogStatus()) {
                L.i(getTag(), "duplicated:[" + message.from + "," + message.seq + "] " + JSON.toJSONString(message));
            }
            return;
        }

        // Only 1000 messages that pass the duplicate check reach decryptCallback, letting the
        // transport learn which client id sent them.
        if (decryptCallback != null && message.protocol == 1000) {
            decryptCallback.onDecrypted(message);
        }

        L.i(getTag(), "onDataArrive: " + JSON.toJSONString(message));

        switch (message.protocol) {
            case 1002:
                // A peer gave up on a node and broadcast its id; this station drops that node's
                // devices as well.
                offlineNode(YuMessageHelper.getFromExt(message, "node_id", null));
                break;
            case 1102:
                // DPS commands addressed here are passed to providers; entries with empty dps are
                // skipped.
                List<YuChannelDevStatusBean> dpsStatusBeans = message.data;
                if (dpsStatusBeans != null && dpsStatusBeans.size() > 0) {
                    for (YuChannelDevStatusBean statusBean : dpsStatusBeans) {
                        if (TextUtils.isEmpty(statusBean.dps)) {
                            continue;
                        }
                        notifyDpsForward(statusBean.devId, statusBean.dps);
                    }
                }
                break;
            case 1100:
                timeoutHelper.onResponse(message);
                break;
            case 1101:
                syncReceived(message);
                break;
            // A 1001 DPS report marks every bean online and falls into the 1000 case, so the
            // reporter is also registered as a holder of each device.
            case 1001:
                List<YuChannelDevStatusBean> onlineBeans = message.data;
                if (onlineBeans != null && onlineBeans.size() > 0) {
                    for (YuChannelDevStatusBean statusBean : onlineBeans) {
                        statusBean.online = true;
                    }
                }
                // reported devices are online; continue with the regular sync handling
            case 1000:
                syncReceived(message);
                break;
        }
    }

    /**
     * Removes the node from every device's holder set and reports offline each device left with no
     * holder; sequence state for the node is cleared first.
     */
    protected void offlineNode(String nodeId) {
        seqHelper.reset(nodeId);
        if (nodeId == null) {
            return;
        }
        List<String> deleted = removeNodeDevices(nodeId);
        if (!deleted.isEmpty()) {
            for (String devId : deleted) {
                notifyOnlineStatusChanged(devId, false);
            }
        }
    }

    /**
     * Returns devices whose only holder was nodeId: with A held by {n1,n2} and B by {n1}, removing
     * n1 returns [B] and leaves A held by {n2}.
     */
    private List<String> removeNodeDevices(String nodeId) {
        List<String> deleted = new LinkedList<>();
        for (Map.Entry<String, Set<String>> entry : deviceMap.entrySet()) {
            Set<String> devices = entry.getValue();
            if (devices == null) {
                continue;
            }
            devices.remove(nodeId);
            if (devices.isEmpty()) {
                deviceMap.remove(entry.getKey());
                deleted.add(entry.getKey());
            } else {
                deviceMap.put(entry.getKey(), devices);
            }
        }
        return deleted;
    }

    private void syncReceived(YuMessage message) {
        // need_rsp means the sender wants this station's device list back, sent as a retried 1101
        // "re_sync" unicast.
        boolean needRsp = YuMessageHelper.getFromExt(message, "need_rsp", false);
        if (needRsp) {
            syncReply(message.from);
        }

        List<String> willDelete = new LinkedList<>();
        // These types replace the sender's previous list: the sender is first removed everywhere
        // and its orphaned devices collected, and devices re-listed below are taken back out of
        // willDelete so they are not reported offline.
        if (TextUtils.equals(message.type, "clear") || TextUtils.equals(message.type, "clear_and_add") || TextUtils.equals(message.type, "re_sync")) {
            willDelete = removeNodeDevices(message.from);
        }

        if (message.data != null) {
            for (YuChannelDevStatusBean statusBean : message.data) {
                // Presence is read before this update so an online notification fires only when a
                // device goes from absent to present.
                boolean isOnline = deviceMap.containsKey(statusBean.devId);
                Set<String> list = deviceMap.get(statusBean.devId);
                if (list == null) {
                    list = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
                }
                if (statusBean.online) {
                    list.add(message.from);
                } else {
                    list.remove(message.from);
                }

                // Example: X held by {n1}; if n1 reports X offline the set empties, X leaves the
                // map and is reported offline at the end; if n2 reports it online the set becomes
                // {n1,n2} with no notification.
                if (list.isEmpty()) {
                    willDelete.add(statusBean.devId);
                    deviceMap.remove(statusBean.devId);
                } else {
                    willDelete.remove(statusBean.devId);
                    deviceMap.put(statusBean.devId, list);
                    if (!isOnline) {
                        notifyOnlineStatusChanged(statusBean.devId, true);
                    }
                }

                // DPS is forwarded for every bean with non-empty dps, whatever its online flag.
                if (!TextUtils.isEmpty(statusBean.dps)) {
                    notifyDpsChanged(statusBean.devId, statusBean.dps);
                }
            }
        }

        // Offline notifications are sent only after all beans are processed, so a device dropped
        // and then re-listed in one message is not reported.
        if (!willDelete.isEmpty()) {
            for (String devId : willDelete) {
                notifyOnlineStatusChanged(devId, false);
            }
        }
        if (L.getLogStatus()) {
            L.i(getTag(), "CACHE: MyNode-" + CLIENT_ID + " Other-" + JSON.toJSONString(deviceMap));
        }
    }

    /**
     * Broadcasts this station's devices as "clear_and_add" with need_rsp, so each peer replaces
     * its entries for this client and answers with its own list.
     */
    private void sync() {
        YuMessage syncMessage = new YuMessage(1000, "clear_and_add");
        syncMessage.data = getNearOnlineDevList();
        syncMessage.putExt("need_rsp", true);
        syncMessage.target = TARGET_ALL;
        send(topic_send_broadcast, syncMessage, false, null);
    }

    /**
     * Retried until the target sends a 1100 response; when retries run out, onRetryOut in send
     * takes the target offline.
     */
    private void syncReply(String targetId) {
        YuMessage syncMessage = new YuMessage(1101, "re_sync");
        syncMessage.data = getNearOnlineDevList();
        syncMessage.target = targetId;
        send(topic_send_unicast, syncMessage, true, null);
    }

    /**
     * Acknowledgement carrying the original sender and seq with result 0; it is itself sent
     * without retry.
     */
    private void nodeResponse(YuMessage receivedMessage) {
        YuMessage response = new YuMessage(1100, "response");
        response.putExt("from", receivedMessage.from);
        response.putExt("seq", receivedMessage.seq);
        response.putExt("result", 0);
        response.target = receivedMessage.from;
        if (L.getLogStatus()) {
            L.i(getTag(), "nodeResponse:" + JSON.toJSONString(response));
        }
        send(topic_send_unicast, response, false, null);
    }

    /**
     * Collects every provider's near-online devices with their current dps and records each in
     * localDevs as a side effect; with no providers the list is empty.
     */
    private List<YuChannelDevStatusBean> getNearOnlineDevList() {
        List<YuChannelDevStatusBean> statusBeans = new LinkedList<>();
        if (providerList.size() <= 0) {
            return statusBeans;
        }
        for (IInfoProvider provider : providerList) {
            List<String> list = provider.provideNearOnlineDeviceList();
            for (String devId : list) {
                statusBeans.add(new YuChannelDevStatusBean(devId, provider.provideDps(devId)));
                localDevs.add(devId);
            }
        }
        return statusBeans;
    }


    /**
     * Returns false for null or an already added provider, otherwise the result of adding it.
     */
    @Override
    public boolean addInfoProvider(IInfoProvider provider) {
        if (provider == null || providerList.contains(provider)) {
            return false;
        }
        return providerList.add(provider);
    }

    @Override
    public boolean addInfoChangedListener(IInfoChangedListener listener) {
        if (listener == null || listenerList.contains(listener)) {
            return false;
        }
        return listenerList.add(listener);
    }


    /**
     * Sent as 1001, which receivers treat as "device online plus dps" from this client.
     */
    @Override
    public void dpsReport(String devId, String dps) {
        if (!localDevs.contains(devId)) {
            return;
        }
        YuMessage message = new YuMessage(1001, "report_dps");
        List<YuChannelDevStatusBean> statusBeans = new LinkedList<>();
        statusBeans.add(new YuChannelDevStatusBean(devId, dps));
        message.data = statusBeans;
        message.target = TARGET_ALL;
        send(topic_send_broadcast, message, false, null);
    }

    @Override
    public void onlineStatusReport(String devId, boolean online, String dps) {
        List<YuChannelDevStatusBean> list = new ArrayList<>();
        list.add(new YuChannelDevStatusBean(devId, dps, online));
        onlineStatusReport(list);
    }

    /**
     * Only state changes are sent: a device newly reported online or a known local device reported
     * offline; reporting A online twice sends it once, and an empty result sends nothing.
     */
    @Override
    public void onlineStatusReport(List<YuChannelDevStatusBean> devBeans) {
        if (devBeans == null || devBeans.isEmpty()) {
            return;
        }
        List<YuChannelDevStatusBean> statusBeans = new ArrayList<>();
        for (YuChannelDevStatusBean beans : devBeans) {
            if (beans.online && !localDevs.contains(beans.devId)) {
                statusBeans.add(beans);
                localDevs.add(beans.devId);
            } else if (!beans.online && localDevs.contains(beans.devId)) {
                statusBeans.add(beans);
                localDevs.remove(beans.devId);
            }
        }
        if (statusBeans.isEmpty()) {
            return;
        }

        if (L.getLogStatus()) {
            L.i(getTag(), "Online status report:" + JSON.toJSONString(statusBeans));
        }
        // Type "add" does not trigger the clear step in syncReceived, so receivers keep this
        // client's other entries.
        YuMessage message = new YuMessage(1000, "add");
        message.data = statusBeans;
        message.target = TARGET_ALL;
        send(topic_send_broadcast, message, false, null);
    }

    /**
     * Fails with code 101 when no peer holds the device; otherwise the command goes to a single
     * holder as a retried 1102 unicast.
     */
    @Override
    public void dpsSend(String devId, String dps, IResultCallback callback) {
        Set<String> remotes = deviceMap.get(devId);
        Iterator<String> holders = remotes == null ? null : remotes.iterator();
        if (holders == null || !holders.hasNext()) {
            if (callback != null) {
                callback.onError(String.valueOf(101), "not online");
            }
            return;
        }

        YuMessage message = new YuMessage(1102, "send_dps");
        List<YuChannelDevStatusBean> statusBeans = new LinkedList<>();
        statusBeans.add(new YuChannelDevStatusBean(devId, dps));
        message.data = statusBeans;
        // Only the first holder the set's iterator yields is targeted.
        message.target = holders.next();
        send(topic_send_unicast, message, true, new ISendCallback() {
            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(String.valueOf(code), error);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    @Override
    public boolean isOnline(String devId) {
        Set<String> devices = deviceMap.get(devId);
        return devices != null && devices.size() > 0;
    }

    @Override
    public boolean isAbilityProvider(String devId) {
        return localDevs.contains(devId);
    }

    /**
     * The clear broadcast goes out before running is cleared, and offline notifications are sent
     * before localDevs and listenerList are emptied, since notifyOnlineStatusChanged reads both.
     */
    @Override
    public void release() {
        L.i(getTag(), "release");
        YuMessage message = new YuMessage(1000, "clear");
        message.target = TARGET_ALL;
        send(topic_send_broadcast, message, false, null);
        running.set(false);
        Set<String> devIds = deviceMap.keySet();
        for (String devId : devIds) {
            notifyOnlineStatusChanged(devId, false);
        }

        unsubscribe(topic_receive_broadcast);

        timeoutHelper.release();

        seqHelper.reset();

        deviceMap.clear();
        localDevs.clear();
        listenerList.clear();
        providerList.clear();
    }


    /**
     * Stamps seq, sender and version on every message; needRetry routes it through timeoutHelper,
     * which calls back onSend for each attempt.
     */
    private void send(String topic, YuMessage yuMessage, boolean needRetry, ISendCallback callback) {
        if (!running.get() && callback != null) {
            callback.onError(-1, "released");
            return;
        }

        yuMessage.seq = seqHelper.getNextSeq();
        yuMessage.from = CLIENT_ID;
        yuMessage.v = getVersion();

        if (!needRetry) {
            if (L.getLogStatus()) {
                L.i(getTag(), "send " + topic + ":" + JSON.toJSONString(yuMessage));
            }
            encryptAndSend(topic, yuMessage, callback);
        } else {
            timeoutHelper.send(topic, yuMessage, callback, new YuSendTimeoutHelper.IRetryCallback() {
                @Override
                public void onSend(String topic, YuMessage yuMessage, ISendCallback callback) {
                    if (L.getLogStatus()) {
                        L.i(getTag(), "send with countdown " + topic + ":" + JSON.toJSONString(yuMessage));
                    }
                    encryptAndSend(topic, yuMessage, callback);
                }

                @Override
                public void onRetryOut(String target) {
                    offlineNode(target);

                    YuMessage timeoutMessage = new YuMessage(1002, "node_timeout");
                    timeoutMessage.putExt("node_id", target);
                    timeoutMessage.target = TARGET_ALL;
                    send(topic_send_broadcast, timeoutMessage, false, null);
                }
            });
        }
    }

    /**
     * Serializes to JSON, encrypts with the nonce appended, then hands the bytes to the transport;
     * a logging callback stands in when none is given, and an encryption failure reports code 100.
     */
    private void encryptAndSend(String topic, YuMessage yuMessage, ISendCallback callback) {
        byte[] encryptData = null;
        try {
            encryptData = AesGcmUtil.encryptBytes2BytesAppendNonce(securityKey, JSON.toJSONBytes(yuMessage), null);
            if (callback == null) {
                callback = new ISendCallback() {
                    @Override
                    public void onError(int code, String message) {
                        L.i(getTag(), "default send callback: onError [" + code + "," + message + "]");
                    }

                    @Override
                    public void onSuccess() {
                        L.i(getTag(), "default send callback: onSuccess");
                    }
                };
            }
            send(topic, encryptData, callback);
        } catch (GeneralSecurityException e) {
            L.e(getTag(), "encrypt error");
            e.printStackTrace();
            if (callback != null) {
                callback.onError(100, "encrypt error");
            }
        }
    }

    /**
     * Listeners are asked in order until one returns true; devices owned by this station are never
     * reported.
     */
    private void notifyOnlineStatusChanged(String devId, boolean status) {
        if (localDevs.contains(devId)) {
            return;
        }

        for (IInfoChangedListener listener : listenerList) {
            if (listener.onlineStatusChanged(devId, status)) {
                break;
            }
        }
    }

    private void notifyDpsChanged(String devId, String dps) {
        if (localDevs.contains(devId)) {
            return;
        }

        for (IInfoChangedListener listener : listenerList) {
            if (listener.onDpsChanged(devId, dps)) {
                break;
            }
        }
    }

    /**
     * Providers are tried in order until one returns true from dpsForward.
     */
    private void notifyDpsForward(String devId, String dps) {
        for (IInfoProvider provider : providerList) {
            if (provider.dpsForward(devId, dps, null)) {
                break;
            }
        }
    }

    /**
     * Lets the transport learn the sender id of a decrypted sync message.
     */
    interface DecryptCallback {
        void onDecrypted(YuMessage yuMessage);
    }

    /**
     * Bridge from the transport to the station: errors, raw data with a decrypt hook, and the
     * subscription result.
     */
    interface SubscribeCallback {
        void onError(int code, String message);

        void onDataArrived(byte[] data, DecryptCallback decryptCallback);

        void onSubscribeResult(boolean result);
    }
}
