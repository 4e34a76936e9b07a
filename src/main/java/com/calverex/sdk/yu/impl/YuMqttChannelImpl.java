/*
 * Channel that uses a YuMqttWorkStation built from the constructor's three arguments, with its own
 * log tag; all other behaviour is inherited.
 */
package com.calverex.sdk.yu.impl;

import com.calverex.sdk.yu.api.IYuWorkStation;
import com.calverex.sdk.yu.workstation.YuMqttWorkStation;

public class YuMqttChannelImpl extends AbsYuChannelImpl {
    private final String TAG = "Yu_J_YuMqttChannel_Abs";

    public YuMqttChannelImpl(String yu_id, String yu_key, String clientId) {
        super(yu_id, yu_key, clientId);
    }

    @Override
    protected IYuWorkStation getWorkStation(String yu_id, String yu_key, String clientId) {
        return new YuMqttWorkStation(yu_id, yu_key, clientId);
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
