package com.bravevik.linkcloud2.Registrazione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrazioneTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void install() {
        // what install grants: the fingerprint permission the manifest declares
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    private Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    @Test
    public void freshInstallShowsTheRegistrationForm() throws Exception {
        Activity activity = launch();
        assertEquals(Registrazione.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.btnRegister).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passwordR).getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aRegisteredUserIsHandedToAccesso() throws Exception {
        Fixtures.registerUser(app, "mario@example.com", "s3cret!");
        Activity activity = launch();
        assertTrue(activity.isFinishing());
        Intent next;
        do next = shadowOf(app).getNextStartedActivity(); while (next != null && next.getComponent() == null);
        assertNotNull(next);
        assertEquals(Accesso.class.getName(), next.getComponent().getClassName());
    }
}
