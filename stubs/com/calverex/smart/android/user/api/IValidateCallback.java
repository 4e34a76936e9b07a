// Stand-in for the vendor home/user/device SDK (not served by any registry): result of sending a verification code.
package com.calverex.smart.android.user.api;

public interface IValidateCallback {
    void onSuccess();

    void onError(String code, String error);
}
