// Stand-in for the vendor home/user/device SDK (not served by any registry): an account registered through the stand-in.
package com.calverex.smart.android.user.bean;

public class User {
    private final String uid;
    private final String email;
    private final Domain domain;

    public User(String uid, String email, Domain domain) {
        this.uid = uid;
        this.email = email;
        this.domain = domain;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Accounts here are e-mail accounts, so the user name is the e-mail. */
    public String getUsername() {
        return email;
    }

    public Domain getDomain() {
        return domain;
    }
}
