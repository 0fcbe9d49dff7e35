/*
 * Calls NetworkReceiver directly with connectivity broadcasts. An intent without
 * EXTRA_NO_CONNECTIVITY shows no toast, while one with it set to true toasts the no-connection
 * message.
 */
package com.bravevik.linkcloud2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    @Test
    public void warnsWhenTheConnectionIsLostOnly() {
        Context ctx = RuntimeEnvironment.getApplication();
        NetworkReceiver receiver = new NetworkReceiver();
        receiver.onReceive(ctx, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A broadcast lacking the extra counts as connected, so no toast is shown.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Only the extra set to true marks the connection as lost.
        receiver.onReceive(ctx, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals(ctx.getString(R.string.no_nextcloud_connection), ShadowToast.getTextOfLatestToast());
    }
}
