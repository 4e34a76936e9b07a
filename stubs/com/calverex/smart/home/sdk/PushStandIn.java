// Stand-in for the vendor home/user/device SDK (not served by any registry): push registration,
// returned by ThingHomeSdk.getPushInstance(). No push is ever sent here; a token is taken while an
// account is signed in.
package com.calverex.smart.home.sdk;

import android.text.TextUtils;

import com.calverex.smart.sdk.api.IResultCallback;

public class PushStandIn {

    public void registerDevice(String token, String type, final IResultCallback callback) {
        final boolean kept;
        synchronized (CloudStandIn.class) {
            kept = CloudStandIn.signedIn != null && !TextUtils.isEmpty(token);
        }
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (kept) {
                    callback.onSuccess();
                } else {
                    callback.onError("PUSH_REGISTER_FAILED", "no push token or nobody is signed in");
                }
            }
        });
    }
}
