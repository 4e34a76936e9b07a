// Stand-in for the vendor home/user/device SDK (not served by any registry): answer to a pairing-token request.
package com.calverex.smart.sdk.api;

public interface IThingActivatorGetToken {
    void onSuccess(String token);

    void onFailure(String errorCode, String errorMsg);
}
