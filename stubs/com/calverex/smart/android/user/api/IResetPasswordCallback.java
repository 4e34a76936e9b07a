// Stand-in for the vendor home/user/device SDK (not served by any registry): result of a password reset.
package com.calverex.smart.android.user.api;

public interface IResetPasswordCallback {
    void onSuccess();

    void onError(String code, String error);
}
