// Stand-in for the vendor home/user/device SDK (not served by any registry): result of a call that returns nothing.
package com.calverex.smart.sdk.api;

public interface IResultCallback {
    void onError(String code, String error);

    void onSuccess();
}
