/*
 * Channel that uses a YuLocalWorkStation built from the constructor's three arguments, with its
 * own log tag; all other behaviour is inherited.
 */
package com.calverex.sdk.yu.impl;

import com.calverex.sdk.yu.api.IYuWorkStation;
import com.calverex.sdk.yu.workstation.YuLocalWorkStation;

public class YuLocalChannelImpl extends AbsYuChannelImpl {
    private final String TAG = "Yu_J_YuLocalChannel_Abs";

    public YuLocalChannelImpl(String yu_id, String yu_key, String clientId) {
        super(yu_id, yu_key, clientId);
    }

    @Override
    protected IYuWorkStation getWorkStation(String yu_id, String yu_key, String clientId) {
        return new YuLocalWorkStation(yu_id, yu_key, clientId);
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
