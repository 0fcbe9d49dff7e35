/*
 * Stand-in for Firebase Instance ID's com.google.firebase.iid.FirebaseInstanceId (firebase-iid).
 * Firebase's servers and Google Play services cannot be had here, so the token is made on the
 * device: a random id, kept in the app's SharedPreferences file "firebase_iid" so that it stays
 * the same from one start to the next, handed back through a play-services-tasks Task. The app
 * gives no context, so the application is asked of the platform's ActivityThread; a failure
 * there becomes the Task's exception. Only the members the app calls.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
            synchronized (this) {
                String token = prefs.getString("token", null);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    prefs.edit().putString("token", token).apply();
                }
                return Tasks.forResult(new InstanceIdResult(token));
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
