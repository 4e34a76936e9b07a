/* Stand-in for the Facebook SDK's AccessToken; see FacebookSdk. Nobody signs in, so there is none. */
package com.facebook;

public final class AccessToken {
    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }
}
