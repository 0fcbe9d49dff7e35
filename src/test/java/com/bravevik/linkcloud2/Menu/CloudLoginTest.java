/*
 * Covers CloudLogin reached from the notification entry of the settings screen, against a
 * CloudStandIn panel. Before each test, startCloud registers the account, a cloud system holding
 * its code and e-mail, and a logged-in session. loginFromSettings walks from ImpostazioniActivity
 * to CloudLogin, checks the prefilled code and e-mail, and submits a password. With the right one,
 * Notifiche is expected to open showing the settings seeded on the panel; with a wrong one, a
 * warning appears.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.Preference;

import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniFragment;
import com.bravevik.linkcloud2.Impostazioni.Notifiche;
import com.bravevik.linkcloud2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cloudstandin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {

    private CloudStandIn cloud;
    private CloudStandIn.Panel panel;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start();
        panel = cloud.addAccount("mario@example.com", "cl0ud!").addPanel("CP0001", "Home", "Link8");
        Fixtures.cloudSystem("Casa", "Link 8", "+39333111", "1234", "CP0001", "mario@example.com", "cl0ud!", "");
        // Each test starts already logged in to the app.
        Fixtures.login();
    }

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
    }

    /** Settings -> notifications opens CloudLogin with the stored cloud code; the password is sent. */
    private CloudLogin loginFromSettings(String password) throws Exception {
        ImpostazioniActivity settings = Robolectric.buildActivity(ImpostazioniActivity.class).setup().get();
        // Clicking this preference is expected to start CloudLogin; the intent it started is used
        // to build the screen.
        Preference notifications = ((ImpostazioniFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).findPreference("second_preferencescreen");
        notifications.performClick();
        CloudLogin screen = Robolectric.buildActivity(CloudLogin.class, next(CloudLogin.class)).setup().get();
        assertEquals("CP0001", ((TextView) screen.findViewById(R.id.cloud_code_edittext)).getText().toString());
        assertEquals("mario@example.com", ((TextView) screen.findViewById(R.id.user_id_cloud_etxt)).getText().toString());
        ((TextView) screen.findViewById(R.id.pass_cloud_etext)).setText(password);
        screen.findViewById(R.id.cloud_login_button).performClick();
        return screen;
    }

    @Test
    public void theNotificationSettingsOpenWithTheAccountsSettings() throws Exception {
        // Alarm and SIM push kinds are enabled, flagnots is 1 and flagsound is left unset. The
        // test expects notifications on and sound off; among the kinds it expects alarm checked,
        // the SIM key showing as cloud_expiration_radio checked, and activation unchecked.
        panel.nots.addProperty("enable_alarm_apppush_notify", true);
        panel.nots.addProperty("enable_sim_apppush_notify", true);
        panel.flagnots = 1;
        loginFromSettings("cl0ud!");

        // A correct login leads to Notifiche, built from the intent CloudLogin started.
        Notifiche settings = Robolectric.buildActivity(Notifiche.class, next(Notifiche.class)).setup().get();
        assertTrue(((Switch) settings.findViewById(R.id.allow_notifi)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.allow_sound)).isChecked());
        settings.findViewById(R.id.btn_notifi_list).performClick();
        Dialog kinds = ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) kinds.findViewById(R.id.cloud_alarm_radio)).isChecked());
        assertTrue(((CheckBox) kinds.findViewById(R.id.cloud_expiration_radio)).isChecked());
        assertFalse(((CheckBox) kinds.findViewById(R.id.cloud_activation_radio)).isChecked());
    }

    @Test
    public void aWrongCloudPasswordIsRefused() throws Exception {
        final CloudLogin screen = loginFromSettings("wrong");
        final TextView warning = screen.findViewById(R.id.cloud_warning);
        // The warning appears only after the cloud replies, so it is polled.
        until(() -> warning.getText().toString().equals(screen.getString(R.string.login_cloud_error)));
    }
}
