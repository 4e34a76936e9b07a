// Stand-in for the vendor home/user/device SDK (not served by any registry): result of an account registration.
package com.calverex.smart.android.user.api;

import com.calverex.smart.android.user.bean.User;

public interface IRegisterCallback {
    void onSuccess(User user);

    void onError(String code, String error);
}
