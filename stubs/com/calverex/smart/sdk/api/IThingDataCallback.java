// Stand-in for the vendor home/user/device SDK (not served by any registry): result of a call that returns a value.
package com.calverex.smart.sdk.api;

public interface IThingDataCallback<T> {
    void onSuccess(T result);

    void onError(String errorCode, String errorMessage);
}
