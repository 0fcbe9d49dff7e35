/*
 * Opens the Cloud screen on a logged-in Link 8 system and checks the URL its WebView loaded. It
 * also checks that a value set on the notifications LiveData shows the notification_received
 * toast, and that with no stored session the screen sends the user to Accesso.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Menu.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    @Test
    public void theCloudPageLoadsItsAddressAndANotificationShowsItsToast() throws Exception {
        loggedIn("Link 8");
        ViewGroup content = open(Cloud.class).findViewById(android.R.id.content);
        assertEquals("https://app.example/cloud.html", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        // Set on the test thread, which Robolectric runs as the main thread, so the observer has
        // shown its toast by the next line.
        MyVolleyRequestHandler.getInstance(app).notificheModelLD.getNotificheLiveData().setValue("{\"tipo\":\"info\"}");
        assertEquals(app.getString(R.string.notification_received), ShadowToast.getTextOfLatestToast());
        // With the session removed, opening the screen again must redirect to the login.
        app.getSharedPreferences("Session", 0).edit().remove("Sessione").commit();
        open(Cloud.class);
        assertEquals(".Login.Accesso", nextScreen());
    }
}
