/*
 * Keeps one process-wide holder, created on the first getInstance call, that owns the Volley queue
 * requests are added to through addToRequestQueue and the notification model the screens share.
 */
package com.bravevik.linkcloud2;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevik.linkcloud2.Notifiche.NotificheModel;

/**
 * The app's one Volley request queue, and the notification model that MyFirebaseMessagingService
 * posts to and the screens observe.
 */
public class MyVolleyRequestHandler {

    private static MyVolleyRequestHandler instance;
    private final RequestQueue requestQueue;
    public NotificheModel notificheModelLD = new NotificheModel();

    private MyVolleyRequestHandler(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two threads calling first cannot build two queues; later calls ignore the
     * context they pass.
     */
    public static synchronized MyVolleyRequestHandler getInstance(Context context) {
        if (instance == null)
            instance = new MyVolleyRequestHandler(context);
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
