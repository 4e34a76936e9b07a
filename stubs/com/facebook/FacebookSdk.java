/*
 * Stand-in for the Facebook Android SDK (facebook-core/-common/-login). The registry's SDK needs the
 * product's Facebook app id in the manifest and calls Facebook's servers once started; Facebook sign-in
 * is a sign-in service, so here it is a plain stand-in that refuses: LoginManager answers every
 * sign-in through the registered callback's onError, and the app's own failure path runs.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
