package com.bravevik.linkcloud2.Menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravevik.linkcloud2.Fixtures;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests of the SMS screens share: a logged-in user with a system, a screen opened as the app opens it, what it starts. */
class Screens {

    static Application app;

    /** A system of the given type, number 39333111 and key 1234, registered and selected, and a fresh session. */
    static void loggedIn(String type) throws Exception {
        loggedIn(type, "Casa", "39333111");
    }

    static void loggedIn(String type, String name, String nr) throws Exception {
        app = RuntimeEnvironment.getApplication();
        Fixtures.system(name, type, nr, "1234");
        Fixtures.login();
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started, skipping intents with neither a component nor data (permission requests). */
    static Intent next() {
        Intent intent;
        do intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null && intent.getData() == null);
        return intent;
    }

    /** The class name of the next screen started, or null. */
    static String nextScreen() {
        Intent intent = next();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    /** The text of the next SMS handed to the phone's SMS app, checked to go to the panel's number. */
    static String sms() {
        Intent intent = next();
        assertEquals("smsto:+39333111", Uri.decode(intent.getDataString()));
        return intent.getStringExtra("sms_body");
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(DialogAction which) {
        dialog().getActionButton(which).performClick();
        idle();
    }
}
