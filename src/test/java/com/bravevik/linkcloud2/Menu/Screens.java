package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.idle;
import static com.bravevik.linkcloud2.Fixtures.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.bravevik.linkcloud2.Fixtures;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests of the SMS screens share: a logged-in user with a system, a screen opened as the app opens it, what it starts. */
class Screens {

    static final String NR = "39333111";
    static Application app;

    /** A system of the given type, number 39333111 and key 1234, registered and selected, and a fresh session. */
    static void loggedIn(String type) throws Exception {
        loggedIn(type, "Casa", NR);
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

    /** The class name of the next screen started, or null. */
    static String nextScreen() {
        Intent intent = next();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }
}
