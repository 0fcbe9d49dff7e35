/*
 * Drives a first registration from launch: the Registrazione form, the SelezioneCentrale model
 * pick, then InfoCentrale details. The next step is GestionePredefinita for an SMS panel or
 * CloudRegistration for a cloud panel, and the flow ends at Accesso. registerUpTo() walks the form
 * and InfoCentrale and returns the intent for that next step. Tests then start the step and read
 * back what SQL stored. Other tests check that an existing user goes straight to Accesso and that
 * the form refuses bad input without creating a database.
 */
package com.bravevik.linkcloud2.Registrazione;

import static com.bravevik.linkcloud2.Fixtures.await;
import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.error;
import static com.bravevik.linkcloud2.Fixtures.fill;
import static com.bravevik.linkcloud2.Fixtures.launch;
import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.pick;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.SQL;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import cloudstandin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class RegistrazioneTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void install() {
        // what install grants: the normal permissions the manifest declares
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** A first registration from the launcher up to the panel's next screen after InfoCentrale. */
    Intent registerUpTo(String model, String name, String number, String key) throws Exception {
        Activity form = launch();
        type(form, R.id.name, "Mario");
        type(form, R.id.email, "mario@example.com");
        type(form, R.id.password, "s3cret!");
        type(form, R.id.passwordR, "s3cret!");
        // With every field valid, the register button starts SelezioneCentrale.
        form.findViewById(R.id.btnRegister).performClick();
        Intent selezione = next();
        assertEquals(SelezioneCentrale.class.getName(), selezione.getComponent().getClassName());
        // pick turns the selection intent into the InfoCentrale intent for the model. fill enters
        // name, number and key, then returns the intent InfoCentrale starts.
        return fill(Robolectric.buildActivity(InfoCentrale.class, pick(selezione, model)).setup().get(), name, number, key);
    }

    @Test
    public void freshInstallShowsTheRegistrationForm() throws Exception {
        Activity activity = launch();
        assertEquals(Registrazione.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.btnRegister).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passwordR).getVisibility());
        // On a fresh install the form stays open instead of handing over.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aRegisteredUserIsHandedToAccesso() throws Exception {
        // The user exists before launch, so the launcher screen finishes at once and starts
        // Accesso.
        Fixtures.registerUser(app, "mario@example.com", "s3cret!");
        Activity activity = launch();
        assertTrue(activity.isFinishing());
        Intent next = next();
        assertNotNull(next);
        assertEquals(Accesso.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstRegistrationOfAnSmsPanelStoresUserAndSystemAndOpensAccesso() throws Exception {
        Intent gestione = registerUpTo("Combinatore 26G", "Casa", "3331234567", "1234");
        assertEquals(GestionePredefinita.class.getName(), gestione.getComponent().getClassName());
        Robolectric.buildActivity(GestionePredefinita.class, gestione).setup();
        assertEquals(Accesso.class.getName(), next().getComponent().getClassName());

        SQL sql = new SQL(app);
        assertTrue(sql.checkUser("mario@example.com", "s3cret!"));
        assertEquals("Casa", sql.getActiveSystem());
        // The number is stored as "39" followed by the typed "3331234567", with no plus sign.
        assertEquals("393331234567", sql.getNr());
        assertEquals("1234", sql.getChiave(app));
        // These are the same details GestionePredefinitaTest reads for "Combinatore 26G".
        assertEquals("[-1, 6, 2]", Arrays.toString(sql.getDetailsTC("393331234567")));
        // All 17 seeded panel types are present once the first registration completes.
        assertEquals(17, sql.getAllTC().size());
        // the registration's mail settings keep no plain password
        Cursor user = sql.getWritableDatabase("").rawQuery("SELECT password FROM utente", null);
        user.moveToFirst();
        // The "mail" preference must equal whatever the utente table holds in its password column.
        assertEquals(user.getString(0), app.getSharedPreferences("mail", 0).getString("pass", null));
        sql.close();
    }

    @Test
    public void theFormRefusesEmptyFieldsABadEmailAndUnequalPasswords() throws Exception {
        Activity form = launch();
        // With every field empty, name, e-mail and password each get their own error on one click.
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals(app.getString(R.string.empty_name), error(form, R.id.name));
        assertEquals(app.getString(R.string.empty_email), error(form, R.id.email));
        assertEquals(app.getString(R.string.empty_password), error(form, R.id.password));

        type(form, R.id.name, "Mario");
        // "mario@example" has no dot after the domain and is refused. The two passwords differ
        // only in the last character.
        type(form, R.id.email, "mario@example");
        type(form, R.id.password, "s3cret!");
        type(form, R.id.passwordR, "s3cret?");
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals(app.getString(R.string.notvalid_email), error(form, R.id.email));
        assertEquals(app.getString(R.string.notmatch_password), error(form, R.id.passwordR));
        assertNull(next());
        // Refused attempts create no database.
        assertTrue(!new SQL(app).checkDataBase());
    }

    @Test
    public void firstRegistrationOfACloudPanelLinksTheCodePickedFromTheAccount() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        CloudStandIn.Account account = cloud.addAccount("mario.cloud@example.com", "cl0udpw");
        account.addPanel("CP0001", "Shop", "link8");
        CloudStandIn.Panel home = account.addPanel("CP0002", "Home", "link8");
        // The account has two panels. The picker shows them in order, so "CP0002 Home" is at index
        // 1, and only Home's permissions turn off enable_fogctrl_panel.
        home.permissions.addProperty("enable_fogctrl_panel", false);
        try {
            Intent cloudRegistration = registerUpTo("Link 8", "Casa", "3331234567", "1234");
            assertEquals(CloudRegistration.class.getName(), cloudRegistration.getComponent().getClassName());
            Activity cr = Robolectric.buildActivity(CloudRegistration.class, cloudRegistration).setup().get();
            type(cr, R.id.user_id_cloud_etxt, "mario.cloud@example.com");
            type(cr, R.id.pass_cloud_etext, "cl0udpw");
            cr.findViewById(R.id.cloud_login_button).performClick();
            // await waits until the latest dialog is a MaterialDialog, the code picker shown after
            // a login that finds two panels.
            MaterialDialog codes = await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog ? dialog() : null);
            NumberPicker picker = codes.getCustomView().findViewById(R.id.cloudcodepicker);
            assertEquals("CP0002 Home", picker.getDisplayedValues()[1]);
            // Index 1 selects CP0002, the panel added second.
            picker.setValue(1);
            press(DialogAction.POSITIVE);
            Intent gestione = await(Fixtures::next);
            assertEquals(GestionePredefinita.class.getName(), gestione.getComponent().getClassName());
            Robolectric.buildActivity(GestionePredefinita.class, gestione).setup();
            assertEquals(Accesso.class.getName(), next().getComponent().getClassName());
        } finally {
            // The cloud stops even when an assertion fails. The checks below read only the local
            // database.
            cloud.stop();
        }
        SQL sql = new SQL(app);
        assertTrue(sql.checkUser("mario@example.com", "s3cret!"));
        assertEquals("CP0002", sql.getCloudCode());
        // The cloud e-mail is read by number and the cloud password by system name.
        assertEquals("mario.cloud@example.com", sql.getCloudEmail("393331234567"));
        assertEquals("cl0udpw", sql.getCloudPwd("Casa", app));
        // The panel's permissions are stored as JSON text, with the flag set to false on Home kept
        // false.
        assertTrue(!new JSONObject(sql.getCloudPerms("Casa")).getBoolean("enable_fogctrl_panel"));
        // appgetnots registered this phone's push token for this panel
        assertEquals(Collections.singleton(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken()), home.endpoints);
        sql.close();
    }
}
