// Stand-in for the vendor home/user/device SDK (not served by any registry): result of a sign-in.
package com.calverex.smart.android.user.api;

import com.calverex.smart.android.user.bean.User;

public interface ILoginCallback {
    void onSuccess(User user);

    void onError(String code, String error);
}
