/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid). The registry's library
 * needs the Firebase project settings that the Gradle google-services plugin writes and the
 * component registrations that Android's manifest merger adds; this build has neither, and the
 * real getInstance() then throws. With no Firebase project here the token request fails, so the
 * caller's own error path runs.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IOException("no Firebase project is configured"));
    }
}
