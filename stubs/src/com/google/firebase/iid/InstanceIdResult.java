/*
 * Stand-in for Firebase Instance ID's com.google.firebase.iid.InstanceIdResult (firebase-iid):
 * the answer of FirebaseInstanceId.getInstanceId(), holding the token made on the device.
 * Only the members the app calls.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
