// Stand-in for the vendor home/user/device SDK (not served by any registry): result of reading the cloud properties of a device.
package com.calverex.smart.android.device.api;

public interface IPropertyCallback<T> {
    void onSuccess(T result);

    void onError(String code, String error);
}
