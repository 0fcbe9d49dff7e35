/*
 * Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.FirebaseCrashlytics
 * (firebase-crashlytics). Firebase's servers cannot be had here, so the report goes to the
 * device log (android.util.Log, tag "FirebaseCrashlytics"): each logged message is written with
 * the custom keys set so far. Only the members the app calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> keys = new TreeMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, int value) {
        keys.put(key, value);
    }

    public synchronized void log(String msg) {
        Log.e("FirebaseCrashlytics", keys + " " + msg);
    }
}
