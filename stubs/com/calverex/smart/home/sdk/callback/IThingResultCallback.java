// Stand-in for the vendor home/user/device SDK (not served by any registry): result of a home-level call that returns a value.
package com.calverex.smart.home.sdk.callback;

public interface IThingResultCallback<T> {
    void onSuccess(T result);

    void onError(String errorCode, String errorMessage);
}
