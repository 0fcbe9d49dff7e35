/*
 * Robolectric tests of the Accesso login screen for a locally registered system. Each test
 * registers a system through Fixtures and opens Accesso through accesso(); next() then shows which
 * screen the login started. The cases are a password login with remember-me followed by a later
 * launch, a system whose first mode is set for the cloud, and fingerprint login driven through
 * ShadowFingerprintManager.
 */
package com.bravevik.linkcloud2.Login;

import static com.bravevik.linkcloud2.Fixtures.launch;
import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.GestionePredefinita;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccessoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears intents left over from earlier starts so next() only reports what this Accesso
     * starts.
     */
    private Activity accesso() {
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(Accesso.class).setup().get();
    }

    /** Types the user's e-mail and the password, sets remember-me and taps login: the screen opened, if any. */
    private static String login(Activity accesso, String password, boolean remember) {
        type(accesso, R.id.txtEmailLogin, "mario@example.com");
        type(accesso, R.id.txtPassLogin, password);
        ((Switch) accesso.findViewById(R.id.switch_ricordami)).setChecked(remember);
        accesso.findViewById(R.id.btnLogin).performClick();
        // null when the login started nothing, as for a wrong password.
        Intent next = next();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void thePasswordOpensTheMenuAndRememberMeEntersTheNextStart() throws Exception {
        Fixtures.system("Casa", "Combinatore 26G", "+393331234567", "1234");
        Activity accesso = accesso();
        // The forgot-password button is not shown for a system registered with Fixtures.system.
        assertFalse(accesso.findViewById(R.id.btnForgotpwd).isShown());
        // A wrong password starts nothing and shows login_fail under the form; the right one on
        // the same screen then opens MenuProg.
        assertNull(login(accesso, "wrong!", true));
        TextView fail = accesso.findViewById(R.id.lblLoginFail);
        assertEquals(View.VISIBLE, fail.getVisibility());
        assertEquals(app.getString(R.string.login_fail), fail.getText().toString());
        assertEquals(MenuProg.class.getName(), login(accesso, "s3cret!", true));

        // a later start, the session long expired: from the launcher through Accesso into the menu
        app.getSharedPreferences("Session", 0).edit().putString("Sessione", "1000").apply();
        // With remember-me set by the last login and a stale session time, the expected path runs
        // from the launcher to Accesso, which finishes at once and starts MenuProg without a new
        // login.
        launch();
        Intent access = next();
        assertEquals(Accesso.class.getName(), access.getComponent().getClassName());
        // isFinishing right after setup shows that Accesso passed straight through instead of
        // waiting for input.
        assertTrue(Robolectric.buildActivity(Accesso.class, access).setup().get().isFinishing());
        assertEquals(MenuProg.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aSystemWhoseFirstModeIsCloudOpensTheCloudMenu() throws Exception {
        Fixtures.system("Casa", "Link 8", "+393331234567", "1234");
        // First app mode 1 for Casa, with remember-me off, is expected to send the same password
        // login to MenuProgCloud instead of MenuProg.
        new SQL(app).updateFirstAppMode(1, "Casa");
        assertEquals(MenuProgCloud.class.getName(), login(accesso(), "s3cret!", false));
    }

    @Test
    public void theFingerprintOpensTheMenuAndAFailureSaysSo() throws Exception {
        // Registers the system through GestionePredefinita with the finger extra, so that Accesso
        // offers fingerprint login.
        Robolectric.buildActivity(GestionePredefinita.class, Fixtures.registration("Casa", "Combinatore 26G",
                "+393331234567", "1234").putExtra("finger", true)).create();
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware present and one fingerprint enrolled, so Accesso can show its fingerprint
        // dialog.
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);

        accesso();
        // The dialog is expected only after a short delay, so the looper is advanced 200 ms
        // instead of merely idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A failed reading shows the not-recognised toast and starts nothing; a later success in
        // the same dialog opens MenuProg.
        reader.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.fingerprint_not_recognised), ShadowToast.getTextOfLatestToast());
        assertNull(next());
        reader.authenticationSucceeds();
        assertEquals(MenuProg.class.getName(), next().getComponent().getClassName());
    }
}
