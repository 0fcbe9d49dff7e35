package com.bravevik.linkcloud2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

/**
 * Registered by the cloud screens for CONNECTIVITY_ACTION: tells the user when the connection is lost.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
            Toasty.error(context, context.getString(R.string.no_nextcloud_connection), Toast.LENGTH_LONG, true).show();
    }
}
