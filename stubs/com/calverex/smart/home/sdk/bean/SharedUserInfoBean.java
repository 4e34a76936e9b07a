// Stand-in for the vendor home/user/device SDK (not served by any registry): the account a device was shared with.
package com.calverex.smart.home.sdk.bean;

public class SharedUserInfoBean {
    private final String userName;

    public SharedUserInfoBean(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
