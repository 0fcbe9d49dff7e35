/*
 * Tests the cloud step of a first Link 8 registration against a CloudStandIn cloud. The cloud
 * holds one account with one panel and is started before and stopped after every test.
 * cloudRegistration() opens CloudRegistration as InfoCentrale would, and login() types
 * credentials, clicks, and waits for the warning text. The tests cover refused logins, disabling
 * the cloud, the single-code path, the panel type the cloud reports, and the toHashMap helpers
 * four screens use for notification settings.
 */
package com.bravevik.linkcloud2.Registrazione;

import static com.bravevik.linkcloud2.Fixtures.await;
import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.Login.CloudAccess;
import com.bravevik.linkcloud2.Menu.CloudLogin;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.cloudinterface.AddCloudMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import cloudstandin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudRegistrationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start();
        // A single panel on the account lets login go on without the code picker.
        cloud.addAccount("mario@example.com", "cl0udpw").addPanel("CP0001", "Home", "link8");
    }

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
    }

    /** CloudRegistration as InfoCentrale opens it for a Link 8 on a first registration. */
    private Activity cloudRegistration() throws Exception {
        // Fixtures.registration builds the InfoCentrale-style intent. setClass sends it to
        // CloudRegistration, with app mode 2 and the "+39" prefix added.
        Intent intent = Fixtures.registration("Casa", "Link 8", "+393331234567", "1234")
                .setClass(app, CloudRegistration.class).putExtra("app_mode", 2).putExtra("prefix", "+39");
        return Robolectric.buildActivity(CloudRegistration.class, intent).setup().get();
    }

    private static String login(Activity cr, String email, String password) throws Exception {
        type(cr, R.id.user_id_cloud_etxt, email);
        type(cr, R.id.pass_cloud_etext, password);
        TextView warning = cr.findViewById(R.id.cloud_warning);
        // Clearing the warning first means the await sees only the text set by this click, not a
        // previous attempt's.
        warning.setText("");
        cr.findViewById(R.id.cloud_login_button).performClick();
        // await polls until the lambda returns non-null, which is the warning text once it is
        // non-empty.
        return await(() -> warning.getText().length() > 0 ? warning.getText().toString() : null);
    }

    @Test
    public void cloudLoginRefusesEmptyFieldsABadEmailAndAWrongPassword() throws Exception {
        Activity cr = cloudRegistration();
        // Each bad input gets its own message: an empty field, then an e-mail with nothing after
        // "@", then a wrong password.
        assertEquals(app.getString(R.string.login_fail), login(cr, "mario@example.com", ""));
        assertEquals(app.getString(R.string.notvalid_email), login(cr, "mario@", "cl0udpw"));
        assertEquals(app.getString(R.string.login_cloud_error), login(cr, "mario@example.com", "wrong"));
        // None of the refused attempts starts another screen.
        assertNull(next());
    }

    @Test
    public void disableCloudGoesOnWithoutCloudAndLeavesTheNextRegistrationItsCloud() throws Exception {
        Activity cr = cloudRegistration();
        ((Switch) cr.findViewById(R.id.switch_disable_cloud)).setChecked(true);
        // With the switch checked, the button goes on without any credentials typed.
        cr.findViewById(R.id.cloud_login_button).performClick();
        Intent gestione = next();
        assertEquals(GestionePredefinita.class.getName(), gestione.getComponent().getClassName());
        // The default of true means this passes only if the extra is present and false.
        assertFalse(gestione.getBooleanExtra("cloud_enabled", true));
        assertNull(gestione.getStringExtra("cloud_code"));

        // a single code on the account goes on without the picker
        cr = cloudRegistration();
        // Only the password is typed. username_cloud below shows the e-mail field was already
        // filled with the account's address.
        type(cr, R.id.pass_cloud_etext, "cl0udpw");
        cr.findViewById(R.id.cloud_login_button).performClick();
        // await is needed because the next screen starts only after the cloud answers.
        gestione = await(Fixtures::next);
        assertEquals("mario@example.com", gestione.getStringExtra("username_cloud"));
        assertTrue(gestione.getBooleanExtra("cloud_enabled", false));
        assertEquals("CP0001", gestione.getStringExtra("cloud_code"));
    }

    @Test
    public void theNextStepGetsThePanelTypeTheCloudReportsThoughItAnswersLast() throws Exception {
        // The panel is added again with type "superlink", and lastStatusDelay holds back the
        // cloud's last status answer by 500 ms.
        cloud.addAccount("mario@example.com", "cl0udpw").addPanel("CP0001", "Home", "superlink");
        cloud.lastStatusDelay = 500;
        Activity cr = cloudRegistration();
        type(cr, R.id.pass_cloud_etext, "cl0udpw");
        cr.findViewById(R.id.cloud_login_button).performClick();
        Intent gestione = await(Fixtures::next);
        // The extra reads "SuperLink" although registration began as "Link 8", so the late cloud
        // answer sets the type.
        assertEquals("SuperLink", gestione.getStringExtra("system"));
    }

    @Test
    public void theCloudScreensReadNotificationSettingsWithNestedArrays() throws Exception {
        // The settings hold a nested object with an array, the shape each toHashMap must take
        // apart.
        JSONObject nots = new JSONObject("{\"enable_alarm_apppush_notify\": true, \"quiet\": {\"hours\": [22, 7]}}");
        for (Map<String, Object> read : Arrays.asList(CloudRegistration.toHashMap(nots), CloudLogin.toHashMap(nots), CloudAccess.toHashMap(nots),
                AddCloudMode.toHashMap(nots))) {
            assertEquals(true, read.get("enable_alarm_apppush_notify"));
            // The nested object comes back as a Map. Its array prints as "[22,7]", the compact
            // org.json text form.
            assertEquals("[22,7]", ((Map<?, ?>) read.get("quiet")).get("hours").toString());
        }
    }
}
