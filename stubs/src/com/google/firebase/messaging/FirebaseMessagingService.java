/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService
 * (firebase-messaging). Firebase's servers and Google Play services cannot be had here, so this
 * is a plain android.app.Service: a message is delivered by starting the service (its manifest
 * entry answers com.google.firebase.MESSAGING_EVENT) with the message in the intent's extras:
 * "from" is the sender, "notification" the body of the notification part, and every other
 * string extra an entry of the data map. The subclass hears it through onMessageReceived.
 * The token that FirebaseInstanceId makes is never renewed, so onNewToken is not called here.
 * Only the members the app calls or overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.equals("from") && !key.equals("notification")) {
                    data.put(key, (String) value);
                }
            }
            String body = extras.getString("notification");
            onMessageReceived(new RemoteMessage(extras.getString("from"), data,
                    body == null ? null : new RemoteMessage.Notification(body)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
