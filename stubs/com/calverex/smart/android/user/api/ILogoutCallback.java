// Stand-in for the vendor home/user/device SDK (not served by any registry): result of a logout.
package com.calverex.smart.android.user.api;

public interface ILogoutCallback {
    void onSuccess();

    void onError(String code, String error);
}
