/*
 * Sends messages through a caller-supplied callback and resends each one every three seconds until
 * a matching reply arrives or the attempt limit is passed. Pending sends are held in sendCache
 * keyed by seq. Each attempt posts a delayed main-looper message carrying that seq, and when it
 * fires, the next attempt runs. onResponse matches replies addressed to this client, cancels the
 * timer and reports the remote result. After too many attempts the caller gets error 103 and
 * onRetryOut.
 */
package com.calverex.sdk.yu.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.yu.bean.YuMessage;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.SafeHandler;
import com.calverex.yulib.callback.ISendCallback;

import java.util.concurrent.ConcurrentHashMap;

public class YuSendTimeoutHelper implements Handler.Callback{

    private final String TAG = "Yu_J_COUNTDOWN";

    private final int MEG_WHAT = 1008611;
    /**
     * Delay in milliseconds between attempts.
     */
    private final int MSG_DELAY = 3000;
    /**
     * The check uses >, so a message is sent four times; the fifth timer firing gives up.
     */
    private final int MAX_RETRY_COUNT = 3;
    private final String clientId;

    private SafeHandler handler;

    private final ConcurrentHashMap<Long, YuMessagePack> sendCache;

    public YuSendTimeoutHelper(String clientId) {
        this.clientId = clientId;
        this.handler = new SafeHandler(Looper.getMainLooper(), this);
        this.sendCache = new ConcurrentHashMap<>();
    }

    public void send(String topic, YuMessage message, ISendCallback sendCallback, IRetryCallback retryCallback) {
        YuMessagePack pack = new YuMessagePack(topic, message, sendCallback, retryCallback);
        // Replies and timers find the pending send through this seq key.
        sendCache.put(message.seq, pack);
        retry(pack);
    }

    public void onResponse(YuMessage msg) {
        if (L.getLogStatus()) {
            L.i(TAG, "onResponse: " + JSON.toJSONString(msg));
        }
        String from = YuMessageHelper.getFromExt(msg, "from", null);
        if (from == null || !TextUtils.equals(clientId, from)) {
            return;
        }
        // The reply carries the original seq in ext; a seq that is no longer pending, already
        // answered or given up, is ignored.
        long originSeq = YuMessageHelper.getFromExt(msg, "seq", 0);
        YuMessagePack pack = sendCache.remove(originSeq);
        if (pack == null) {
            return;
        }
        removeDelay(pack);
        L.i(TAG, "originSeq " + originSeq + " received");
        // 0 means success; a reply without a result reads as 102 and is reported as an error.
        int result = YuMessageHelper.getFromExt(msg, "result", 102);
        if (pack.sendCallback != null) {
            if (result == 0) {
                pack.sendCallback.onSuccess();
            } else {
                pack.sendCallback.onError(result, "remote error");
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MEG_WHAT) {
            // obj holds the seq key that retry attached when posting.
            retry((long) msg.obj);
        }
        return false;
    }

    private void removeDelay(YuMessagePack pack) {
        // Handler.removeMessages matches obj by reference, which is why the same seqKey object is
        // used both when posting and when removing.
        handler.removeMessages(MEG_WHAT, pack.seqKey);
    }

    private void retry(long originSeq) {
        // Looks the pack up again, so an attempt whose reply already removed it does nothing.
        retry(sendCache.get(originSeq));
    }

    private void retry(YuMessagePack pack) {
        if (pack == null) {
            return;
        }
        if (pack.retryTime > MAX_RETRY_COUNT) {
            // The two-argument remove drops the entry only if it still maps to this pack.
            sendCache.remove(pack.message.seq, pack);
            if (pack.sendCallback != null) {
                pack.sendCallback.onError(103, "send count out");
            }
            if (pack.retryCallback != null) {
                pack.retryCallback.onRetryOut(pack.message.target);
            }
            return;
        }
        pack.retryTime++;

        Message msg = Message.obtain();
        msg.what = MEG_WHAT;
        msg.obj = pack.seqKey;
        // The timer is posted before sending, so an attempt that never calls back is still
        // retried.
        handler.sendMessageDelayed(msg, MSG_DELAY);
        L.i(TAG, "send seq=" + pack.message.seq + " with " + pack.retryTime + " times");
        // onSuccess is left empty; an attempt completes only through onResponse or the timer.
        pack.retryCallback.onSend(pack.topic, pack.message, new ISendCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int code, String error) {
                L.i(TAG, "send error");
                // An immediate send error cancels this attempt's timer and retries at once, and
                // that retry counts toward the limit.
                removeDelay(pack);
                retry(pack.message.seq);
            }
        });
    }

    public void release() {
        // Stops pending timers; sendCache is kept as is.
        handler.destroy();
    }

    private static class YuMessagePack {
        String topic;
        YuMessage message;
        ISendCallback sendCallback;
        IRetryCallback retryCallback;
        int retryTime = 0;
        final Long seqKey;

        public YuMessagePack(String topic, YuMessage message, ISendCallback sendCallback, IRetryCallback retryCallback) {
            this.topic = topic;
            this.message = message;
            this.sendCallback = sendCallback;
            this.retryCallback = retryCallback;
            this.seqKey = message.seq;
        }
    }

    public interface IRetryCallback {
        void onSend(String topic, YuMessage message, ISendCallback sendCallback);

        void onRetryOut(String to);
    }
}
